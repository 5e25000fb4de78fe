/*
 * Reads stored medical records through MedicalRecordDao, turns them into view objects and builds
 * per-slot and per-measurement chart statistics from them. findGlucoseMedicalRecords is the shared
 * source for both statistics methods: it loads every record in a date range and wraps BG readings
 * as BGRecordVO and all other types as ExtraBGRecordVO. Each statistics method feeds accepted
 * readings into defineTargetRange, which keeps highest, lowest and low/normal/high/total counts on
 * a BGStatisticsChartVO, and finishes with calAvg averages. Target limits are read from shared
 * preferences, with defaults when none are stored. The remaining finders convert records through
 * convertToMedicalRecordVO.
 */
package com.velveria.tdlink.tesilife.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.tesilife.constant.PreferenceDefaultValue;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum.SlotType;
import com.velveria.tdlink.tesilife.dao.MedicalRecordDao;
import com.velveria.tdlink.tesilife.model.MedicalRecord;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.MedicalRecordUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.vo.BGRecordVO;
import com.velveria.tdlink.tesilife.vo.BGStatisticsChartVO;
import com.velveria.tdlink.tesilife.vo.ExtraBGRecordVO;
import com.velveria.tdlink.tesilife.vo.MedicalRecordVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AnalysisService {
	/**
	 * Holds the instance created by the first newInstance call; later calls return it regardless
	 * of the database or demo flag they pass.
	 */
	private static AnalysisService sAnalysisService;
	private MedicalRecordDao mMedicalRecordDao;
	private DataService mDataService;

	/**
	 * Synchronized so that two threads making the first call at the same time still create only
	 * one instance. The constructor is public as well, so code can also build separate instances
	 * that bypass this one.
	 */
	public static synchronized AnalysisService newInstance(SQLiteDatabase db, boolean isDemo) {
		if (sAnalysisService == null) {
			sAnalysisService = new AnalysisService(db, isDemo);
		}
		return sAnalysisService;
	}

	public AnalysisService(SQLiteDatabase db, boolean isDemo) {
		mMedicalRecordDao = new MedicalRecordDao(db);
		mDataService=new DataService(db,isDemo);
	}

	/**
	 * A null start or end date becomes an empty string for that bound; otherwise the dates are
	 * formatted by the DateUtils day-begin and day-end helpers. The DAO gets an empty type filter,
	 * and the loop then splits the records by measurement type, so every record type in the range
	 * appears in the result.
	 */
	public List<MedicalRecordVO> findGlucoseMedicalRecords(Date startDate, Date endDate,boolean isDemo) {
		String measureStartDate;
		if (startDate == null) {
			measureStartDate = "";
		} else {
			measureStartDate = DateUtils.getDayBeginToStringObj(startDate);
		}
		String measureEndDate;
		if (endDate == null) {
			measureEndDate = "";
		} else {
			measureEndDate = DateUtils.getDayEndToStringObj(endDate);
		}
		List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMTypeAndStartDateAndEndDate("", measureStartDate, measureEndDate,isDemo);
		List<MedicalRecordVO> recordVOs = new ArrayList<MedicalRecordVO>();
		MedicalRecordVO vo;
		for (MedicalRecord medicalRecord : medicalRecords) {
			// BG records keep value1 as the glucose reading and value4, cast to int, as the slot
			// code.
			if (medicalRecord.getMeasurementType() == PCLinkLibraryEnum.MeasurementType.BG.getValue()) {
				vo = new BGRecordVO();
				vo.setMedicalRecordId(medicalRecord.getId());
				vo.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
				((BGRecordVO) vo).setGlucose(medicalRecord.getValue1());
				((BGRecordVO) vo).setSlot(MedicalRecordUtils.getBloodGlucoseType((int) medicalRecord.getValue4()));
				((BGRecordVO) vo).setMeasurementType(MedicalRecordUtils.getMType(medicalRecord.getMeasurementType()));
				((BGRecordVO) vo).setType1(MedicalRecordUtils.getBloodGlucoseType(medicalRecord.getType1()));
				((BGRecordVO) vo).setType2(MedicalRecordUtils.getBloodGlucoseType(medicalRecord.getType2()));
				recordVOs.add(vo);
			} else {
				// Any non-BG record keeps value1 plus its own low/high limits and value state,
				// which findElseBgInfo later uses to filter readings.
				vo = new ExtraBGRecordVO();
				vo.setMedicalRecordId(medicalRecord.getId());
				vo.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
				((ExtraBGRecordVO) vo).setValue(medicalRecord.getValue1());
				((ExtraBGRecordVO) vo).setMeasurementType(MedicalRecordUtils.getMType(medicalRecord.getMeasurementType()));
				((ExtraBGRecordVO) vo).setType1(MedicalRecordUtils.getBloodGlucoseType(medicalRecord.getType1()));
				((ExtraBGRecordVO) vo).setLow(medicalRecord.getLow());
				((ExtraBGRecordVO) vo).setHigh(medicalRecord.getHigh());
				((ExtraBGRecordVO) vo).setValueState(medicalRecord.getValueState());
				recordVOs.add(vo);
			}
		}
		return recordVOs;
	}


	/**
	 * Returns null when the range holds no records of any type. Otherwise it returns a map with
	 * exactly four keys, AC, PC, Gen and All, each holding counts, extremes and a one-decimal
	 * average for accepted BG readings.
	 */
	public HashMap<SlotType, BGStatisticsChartVO> findBGStatisticsChartInformation(Date startDate, Date endDate, Context context,boolean isDemo) {
		BGStatisticsChartVO acBGBgStatisticsChartVO, pcBGBgStatisticsChartVO, genBGBgStatisticsChartVO, allBGBgStatisticsChartVO;
		List<MedicalRecordVO> vos = findGlucoseMedicalRecords(startDate, endDate,isDemo);
		if (vos.size() != 0) {
			// Each limit is cast to Integer, so a preference stored under one of these keys as
			// another type throws ClassCastException here.
			int acLow = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(context, "AC_TARGET_LOW", PreferenceDefaultValue.AC_TARGET_LOW);
			int acHigh = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(context, "AC_TARGET_HIGH",
					PreferenceDefaultValue.AC_TARGET_HIGH);
			int pcLow = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(context, "PC_TARGET_LOW", PreferenceDefaultValue.PC_TARGET_LOW);
			int pcHigh = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(context, "PC_TARGET_HIGH", PreferenceDefaultValue.PC_TARGET_HIGH);
			int genLow = (Integer) SharePreferencesUtils
					.getValueFromSharedPreferences(context, "GEN_TARGET_LOW", PreferenceDefaultValue.GEN_TARGET_LOW);
			int genHigh = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(context, "GEN_TARGET_HIGH",
					PreferenceDefaultValue.GEN_TARGET_HIGH);

			allBGBgStatisticsChartVO = new BGStatisticsChartVO();
			genBGBgStatisticsChartVO = new BGStatisticsChartVO();
			acBGBgStatisticsChartVO = new BGStatisticsChartVO();
			pcBGBgStatisticsChartVO = new BGStatisticsChartVO();

			double acTotalValue = 0, pcTotalValue = 0, genTotalValue = 0, allTotalValue = 0;
			PCLinkLibraryEnum.MeasurementType voType;
			// The VO class decides where the measurement type is read from; only BG readings pass
			// the check below, so the BGRecordVO casts inside it hold.
			for (MedicalRecordVO vo : vos) {
				if (vo instanceof BGRecordVO){
					voType = ((BGRecordVO)vo).getMeasurementType();
				} else {
					voType = ((ExtraBGRecordVO)vo).getMeasurementType();
				}
				//這裡只紀錄「血糖」
				if(voType == PCLinkLibraryEnum.MeasurementType.BG){
					// Readings under 20 or over 600 are dropped from every bucket and from the All
					// total. For example, 15 is skipped while 20 and 600 are kept.
					if (((BGRecordVO) vo).getGlucose() < 20 || ((BGRecordVO) vo).getGlucose() > 600)
						continue;
					allTotalValue+=((BGRecordVO) vo).getGlucose();
					// A reading whose slot matches none of these three cases has already been
					// added to allTotalValue but is counted in no slot. Because the All count is
					// summed from the slots, such readings still raise the All average.
					switch (((BGRecordVO) vo).getSlot()) {
						case General:
							genTotalValue += ((BGRecordVO) vo).getGlucose();
							defineTargetRange(genLow, genHigh, ((BGRecordVO) vo).getGlucose(), genBGBgStatisticsChartVO);
							break;
						case AC:
							acTotalValue += ((BGRecordVO) vo).getGlucose();
							defineTargetRange(acLow, acHigh, ((BGRecordVO) vo).getGlucose(), acBGBgStatisticsChartVO);
							break;
						case PC:
							pcTotalValue += ((BGRecordVO) vo).getGlucose();
							defineTargetRange(pcLow, pcHigh, ((BGRecordVO) vo).getGlucose(), pcBGBgStatisticsChartVO);
							break;
					}
				}
			}

			// All counts are rebuilt from the three slot objects rather than tallied in the loop,
			// so All always equals AC + PC + General.
			int allTotalCount = (int) (acBGBgStatisticsChartVO.getTotalCount() + pcBGBgStatisticsChartVO.getTotalCount() + genBGBgStatisticsChartVO.getTotalCount());
			int allLowCount = (int) (acBGBgStatisticsChartVO.getLowCount() + pcBGBgStatisticsChartVO.getLowCount() + genBGBgStatisticsChartVO.getLowCount());
			int allNormalCount = (int) (acBGBgStatisticsChartVO.getNormalCount() + pcBGBgStatisticsChartVO.getNormalCount() + genBGBgStatisticsChartVO.getNormalCount());
			int allHighCount = (int) (acBGBgStatisticsChartVO.getHighCount() + pcBGBgStatisticsChartVO.getHighCount() + genBGBgStatisticsChartVO.getHighCount());
			allBGBgStatisticsChartVO.setTotalCount(allTotalCount);
			allBGBgStatisticsChartVO.setLowCount(allLowCount);
			allBGBgStatisticsChartVO.setNormalCount(allNormalCount);
			allBGBgStatisticsChartVO.setHighCount(allHighCount);

			// Slots with no readings get an average of 0 instead of dividing by zero. For example,
			// AC readings of 100, 110 and 121 give a total of 331 over 3, which rounds to 110.3.
			acBGBgStatisticsChartVO.setAvg(acBGBgStatisticsChartVO.getTotalCount() > 0 ? calAvg(acTotalValue, acBGBgStatisticsChartVO.getTotalCount(), 1) : 0);
			pcBGBgStatisticsChartVO.setAvg(pcBGBgStatisticsChartVO.getTotalCount() > 0 ? calAvg(pcTotalValue, pcBGBgStatisticsChartVO.getTotalCount(), 1) : 0);
			genBGBgStatisticsChartVO.setAvg(genBGBgStatisticsChartVO.getTotalCount() > 0 ? calAvg(genTotalValue, genBGBgStatisticsChartVO.getTotalCount(), 1) : 0);
			allBGBgStatisticsChartVO.setAvg(allTotalCount > 0 ? calAvg(allTotalValue, allTotalCount, 1) : 0);

			HashMap<SlotType, BGStatisticsChartVO> statisticsMap = new HashMap<SlotType, BGStatisticsChartVO>();
			statisticsMap.put(SlotType.AC, acBGBgStatisticsChartVO);
			statisticsMap.put(SlotType.PC, pcBGBgStatisticsChartVO);
			statisticsMap.put(SlotType.Gen, genBGBgStatisticsChartVO);
			statisticsMap.put(SlotType.All, allBGBgStatisticsChartVO);

			return statisticsMap;
		} else {
			return null;
		}
	}

	/**
	 * Returns null when the range holds no records. Otherwise it returns six entries, one each for
	 * hematocrit, ketone, haemoglobin, lactate, uric acid and cholesterol. BG readings are
	 * ignored, and any other non-BG type falls through the switch without effect.
	 */
	public HashMap<MeasurementType, BGStatisticsChartVO> findElseBgInfo(Date startDate, Date endDate, Context context,boolean isDemo) {
		BGStatisticsChartVO hctVo, ktVo, hbVo, lactateVo, uaVo, cholVo;
		List<MedicalRecordVO> vos = findGlucoseMedicalRecords(startDate, endDate,isDemo);
		if (vos.size() != 0) {
			float hba1cHigh = (Float) SharePreferencesUtils.getValueFromSharedPreferences(context, "HBA1C_HIGH", PreferenceDefaultValue.HBA1C_HIGH);
			hctVo = new BGStatisticsChartVO();
			ktVo = new BGStatisticsChartVO();
			hbVo = new BGStatisticsChartVO();
			lactateVo = new BGStatisticsChartVO();
			uaVo = new BGStatisticsChartVO();
			cholVo = new BGStatisticsChartVO();
			double hctTotal = 0, ktTotal = 0, hbTotal = 0, lactateTotal = 0, uaTotal = 0, cholTotal = 0;
			for (MedicalRecordVO vo : vos) {
				if (!(vo instanceof BGRecordVO)) {
					MeasurementType mType;
					mType = ((ExtraBGRecordVO) vo).getMeasurementType();
					switch (mType) {
						case HEMATOCRIT:
							//Hct無法量測就不顯示
							if (((ExtraBGRecordVO) vo).getValueState() == PCLinkLibraryEnum.ValueState.Invalid) {
								break;
							}
							// A lowest value of 0 is treated as "not yet set", so the first valid
							// reading seeds both extremes. defineTargetRange below applies the
							// same highest/lowest update again.
							if (hctVo.getLowest() == 0) {
								hctVo.setHighest(((ExtraBGRecordVO) vo).getValue());
								hctVo.setLowest(((ExtraBGRecordVO) vo).getValue());
							} else if (((ExtraBGRecordVO) vo).getValue() > hctVo.getHighest()) {
								hctVo.setHighest(((ExtraBGRecordVO) vo).getValue());
							} else if (((ExtraBGRecordVO) vo).getValue() < hctVo.getLowest()) {
								hctVo.setLowest(((ExtraBGRecordVO) vo).getValue());
							}
							hctTotal += ((ExtraBGRecordVO) vo).getValue();
							// Passing -1 for both limits disables the low and high checks, so
							// every accepted hematocrit reading is counted as normal.
							defineTargetRange(-1, -1, ((ExtraBGRecordVO) vo).getValue(), hctVo);
							break;
						case KT:
							//詳細內容「酮」數據顯示小於0.1mmol/L或大於8.0mmol/L的我這邊拿掉
							double value2 = MedicalRecordUtils.convertKetoneMgdlToMmol(((ExtraBGRecordVO) vo).getValue());
							// Converted readings below 0.1 or above 8.0 mmol/L are dropped; both
							// limits themselves are kept.
							if (value2 < 0.1f || value2 > 8.0f) {
								break;
							}
							ktTotal += value2;
							float ktHigh = (Float) SharePreferencesUtils.getValueFromSharedPreferences(context, "KT_HIGH", PreferenceDefaultValue.KT_HIGH);
							// With no low limit, a ketone reading is high only when it is strictly
							// above ktHigh, and normal otherwise.
							defineTargetRange(-1, ktHigh, value2, ktVo);
							break;
						case HB:
							//大於0都需要顯示
							if (!(((ExtraBGRecordVO) vo).getValue() > 0)) {
								break;
							}
							hbTotal += ((ExtraBGRecordVO) vo).getValue();
							float hbLow = (Float) SharePreferencesUtils.getValueFromSharedPreferences(context, "HB_LOW", PreferenceDefaultValue.HB_LOW);
							float hbHigh = (Float) SharePreferencesUtils.getValueFromSharedPreferences(context, "HB_HIGH", PreferenceDefaultValue.HB_HIGH);
							// Haemoglobin is the only extra type checked against both a low and a
							// high limit. The limits are read from preferences again for each
							// reading.
							defineTargetRange(hbLow, hbHigh, ((ExtraBGRecordVO) vo).getValue(), hbVo);
							break;
						case LACTATE:
							//大於0都需要顯示
							if (!(((ExtraBGRecordVO) vo).getValue() > 0)) {
								break;
							}
							lactateTotal += ((ExtraBGRecordVO) vo).getValue();
							float lactateHigh = (Float) SharePreferencesUtils.getValueFromSharedPreferences(context, "LACTATE_HIGH",
									PreferenceDefaultValue.LACTATE_HIGH);
							defineTargetRange(-1, lactateHigh, ((ExtraBGRecordVO) vo).getValue(), lactateVo);
							break;
						case UA:
							//尿酸
							double value3 = ((ExtraBGRecordVO) vo).getValue();
							// Uric acid readings are accepted only from 3 to 20 inclusive. For
							// example, 2.9 and 20.1 are skipped.
							if (value3 < 3 || value3 > 20) {
								break;
							}
							if (!(((ExtraBGRecordVO) vo).getValue() > 0)) {
								break;
							}
							uaTotal += value3;
							float uaHigh = (Float) SharePreferencesUtils.getValueFromSharedPreferences(context, "UA_HIGH", PreferenceDefaultValue.UA_HIGH);
							defineTargetRange(-1, uaHigh, ((ExtraBGRecordVO) vo).getValue(), uaVo);
							break;
						case CHOL:
							//大於0都需要顯示
							if (!(((ExtraBGRecordVO) vo).getValue() > 0)) {
								break;
							}
							cholTotal += ((ExtraBGRecordVO) vo).getValue();
							float cholHigh = (Float) SharePreferencesUtils.getValueFromSharedPreferences(context, "CHOL_HIGH", PreferenceDefaultValue.CHOL_HIGH);
							defineTargetRange(-1, cholHigh, ((ExtraBGRecordVO) vo).getValue(), cholVo);
							break;
					}
				}
			}
			// As in the BG statistics, an empty bucket gets an average of 0. Otherwise the sum is
			// divided by the count and rounded to one decimal place.
			hctVo.setAvg(hctVo.getTotalCount() > 0 ? calAvg(hctTotal, hctVo.getTotalCount(), 1) : 0);
			ktVo.setAvg(ktVo.getTotalCount() > 0 ? calAvg(ktTotal, ktVo.getTotalCount(), 1) : 0);
			hbVo.setAvg(hbVo.getTotalCount() > 0 ? calAvg(hbTotal, hbVo.getTotalCount(), 1) : 0);
			lactateVo.setAvg(lactateVo.getTotalCount() > 0 ? calAvg(lactateTotal, lactateVo.getTotalCount(), 1) : 0);
			uaVo.setAvg(uaVo.getTotalCount() > 0 ? calAvg(uaTotal, uaVo.getTotalCount(), 1) : 0);
			cholVo.setAvg(cholVo.getTotalCount() > 0 ? calAvg(cholTotal, cholVo.getTotalCount(), 1) : 0);

			HashMap<MeasurementType, BGStatisticsChartVO> maps = new HashMap<MeasurementType, BGStatisticsChartVO>();

			maps.put(MeasurementType.HEMATOCRIT, hctVo);
			maps.put(MeasurementType.KT, ktVo);
			maps.put(MeasurementType.HB, hbVo);
			maps.put(MeasurementType.LACTATE, lactateVo);
			maps.put(MeasurementType.UA, uaVo);
			maps.put(MeasurementType.CHOL, cholVo);

			return maps;
		} else {
			return null;
		}
	}

	/**
	 * Divides num1 by num2 and, when digit is positive, scales by digit * 10, rounds and scales
	 * back. Every caller passes 1, which gives one decimal place; for example, 331 / 3 = 110.333
	 * becomes 1103.33, rounds to 1103 and returns 110.3. A digit of 0 or less rounds to a whole
	 * number. Callers check that num2 is above zero first.
	 */
	private double calAvg(double num1, double num2, int digit) {
		double rtnValue;
		rtnValue = num1 / num2;
		if (digit > 0) {
			rtnValue = (double) Math.round(rtnValue * (digit * 10));
			rtnValue = (double) rtnValue / (digit * 10);
		} else {
			rtnValue = (double) Math.round(rtnValue);
		}
		return rtnValue;
	}

	/**
	 * Updates the extremes and classifies one value into exactly one of the low, normal or high
	 * counts, then increments the total. A highest or lowest of 0 counts as unset and is always
	 * overwritten. A limit of -1 turns that check off. Comparisons are strict and done in float:
	 * with limits 70 and 130, 65 is low, 70 and 130 are normal, and 131 is high. The low check
	 * runs first, so a value under the low limit is never counted high.
	 */
	private void defineTargetRange(double lowValue, double highValue, double value, BGStatisticsChartVO bgStatisticsChartVO) {
		if (bgStatisticsChartVO.getHighest() == 0 || (float) value > (float) bgStatisticsChartVO.getHighest()) {
			bgStatisticsChartVO.setHighest((float) value);
		}
		if (bgStatisticsChartVO.getLowest() == 0 || (float) value < (float) bgStatisticsChartVO.getLowest()) {
			bgStatisticsChartVO.setLowest((float) value);
		}
		if (lowValue != -1 && (float) value < (float) lowValue) {
			bgStatisticsChartVO.setLowCount(bgStatisticsChartVO.getLowCount() + 1);
		} else if (highValue != -1 && (float) value > (float) highValue) {
			bgStatisticsChartVO.setHighCount(bgStatisticsChartVO.getHighCount() + 1);
		} else {
			bgStatisticsChartVO.setNormalCount(bgStatisticsChartVO.getNormalCount() + 1);
		}
		bgStatisticsChartVO.setTotalCount(bgStatisticsChartVO.getTotalCount() + 1);
	}

	/**
	 * 取得最後一筆測量類型資料
	 *
	 * @param type
	 *        測量類型
	 */
	public List<MedicalRecordVO> findLastestMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType type,boolean isDemo) {
		// A null type is passed to the DAO as a null filter instead of throwing.
		String s = (type == null) ? null : String.valueOf(type.getValue());
		List<MedicalRecord> medicalRecords = mMedicalRecordDao.findLastestMedicalRecordByMeasureType(s,isDemo);
		// The converted list may hold null entries, because convertToMedicalRecordVO only builds
		// objects for measurement type code 1.
		List<MedicalRecordVO> medicalRecordVOs = convertToVO(medicalRecords);
		return medicalRecordVOs;
	}

	/**
	 * 依測量類型取得醫療紀錄資料
	 *
	 * @param type
	 *        測量類型
	 */
	public List<MedicalRecordVO> findMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType type,boolean isDemo) {
		String s = (type == null) ? null : String.valueOf(type.getValue());
		List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMeasureType(s,isDemo);
		List<MedicalRecordVO> medicalRecordVOs = convertToVO(medicalRecords);
		return medicalRecordVOs;
	}

	/**
	 * 依測量紀錄ID取得醫療紀錄資料
	 *
	 * @param id
	 *        測量紀錄ID
	 */
	public MedicalRecordVO findMedicalRecordByMedicalRecordId(int id,boolean isDemo) {
		// The numeric id is passed to the DAO as its decimal string. The single record is then
		// converted, so a record whose type code is not 1 yields null.
		MedicalRecord medicalRecord = mMedicalRecordDao.findMedicalRecordByMedicalRecordId(String.valueOf(id),isDemo);
		return convertToMedicalRecordVO(medicalRecord);
	}

	/**
	 * 取得所有醫療資料數量
	 */
	public int findMedicalRecordCount(boolean isDemo) {
		// Null type, start and end filters ask the DAO to count records with no filtering on those
		// fields.
		return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(null, null, null,isDemo);
	}

	/**
	 * 取得特定測量類型醫療資料數量
	 *
	 * @param type
	 *        測量類型
	 */
	public int findMedicalRecordCountByMeasureType(PCLinkLibraryEnum.MeasurementType type,boolean isDemo) {
		String s = (type == null) ? null : String.valueOf(type.getValue());
		return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(s, null, null,isDemo);
	}

	/**
	 * Maps slot codes 0 to 3 to General, AC, PC and QC. Any other code falls back to General, the
	 * initial value. Only the converters below use it; findGlucoseMedicalRecords maps slots with
	 * MedicalRecordUtils instead.
	 */
	private PCLinkLibraryEnum.BloodGlucoseType convertBGSlot(int slotValue) {
		PCLinkLibraryEnum.BloodGlucoseType slot = PCLinkLibraryEnum.BloodGlucoseType.General;
		switch (slotValue) {
			case 0:
				slot = PCLinkLibraryEnum.BloodGlucoseType.General;
				break;
			case 1:
				slot = PCLinkLibraryEnum.BloodGlucoseType.AC;
				break;
			case 2:
				slot = PCLinkLibraryEnum.BloodGlucoseType.PC;
				break;
			case 3:
				slot = PCLinkLibraryEnum.BloodGlucoseType.QC;
				break;
		}
		return slot;
	}

	/**
	 * Builds a BGRecordVO only for type code 1, copying status, system id, extension id and
	 * content in addition to glucose and slot. Every other code returns null. A null record
	 * argument throws NullPointerException at the switch.
	 */
	private MedicalRecordVO convertToMedicalRecordVO(MedicalRecord medicalRecord) {
		MedicalRecordVO medicalRecordVO = null;
		switch (medicalRecord.getMeasurementType()) {
			case 1:
				medicalRecordVO = new BGRecordVO();
				medicalRecordVO.setMedicalRecordId(medicalRecord.getId());
				medicalRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
				medicalRecordVO.setRecStatus(medicalRecord.getRecStatus());
				medicalRecordVO.setDataSysId(medicalRecord.getDataSysId());
				medicalRecordVO.setExtensionId(medicalRecord.getExtensionId());
				medicalRecordVO.setContent(medicalRecord.getContent());
				((BGRecordVO) medicalRecordVO).setGlucose(medicalRecord.getValue1());
				((BGRecordVO) medicalRecordVO).setSlot(convertBGSlot((int) medicalRecord.getValue4()));
				break;
		}
		return medicalRecordVO;
	}

	/**
	 * Keeps the DAO's order and adds one entry per record, including nulls for records that
	 * convertToMedicalRecordVO does not convert.
	 */
	private List<MedicalRecordVO> convertToVO(List<MedicalRecord> medicalRecords) {
		List<MedicalRecordVO> medicalRecordVOs = new ArrayList<MedicalRecordVO>();
		for (MedicalRecord medicalRecord : medicalRecords) {
			medicalRecordVOs.add(convertToMedicalRecordVO(medicalRecord));
		}
		return medicalRecordVOs;
	}
}
