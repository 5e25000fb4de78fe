/*
 * Maps rows of the medical_record SQLite table to and from MedicalRecord objects and Object[]
 * upload rows, and every SELECT here separates demo data from real data through the isdemo column.
 * The list finders build SQL on a 1 = 1 base with optional type and date filters, bind each
 * argument as its clause is added, run the query through the inherited findByRawQuery, copy every
 * column into a new MedicalRecord and then close the cursor. The upload finders join a meter
 * profile table for device details and return rows whose status is not yet 1. The rec_status
 * update methods set that status, which takes the row out of those queries. One date-range finder
 * keeps the demo rows it loads in an instance field and answers later demo calls from that list in
 * memory. Writes go through the inherited insert, update and delete helpers, and a single
 * transaction wraps each batch insert.
 */
package com.velveria.tdlink.tesilife.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.tesilife.model.MedicalRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each finder writes its own SQL against medical_record and reads the cursor by column name. A
 * column renamed in the table must therefore also be renamed in the SQL strings, in both column
 * lists and in every mapper below.
 */
public class MedicalRecordDao extends AbstractDao {

	/**
	 * Demo rows loaded by findMedicalRecordByMTypeAndStartDateAndEndDate, held per DAO instance.
	 * It is filled only by a demo call that finds it empty. While it holds at least one record,
	 * every later demo call of that method filters it in memory instead of querying, so that
	 * method on this instance does not see demo rows inserted afterwards.
	 */
	private List<MedicalRecord> vitrualMedicalRecords = new ArrayList<MedicalRecord>();

	public MedicalRecordDao(SQLiteDatabase db) {
		// Hands the database and the table name to the base class. The raw SQL in this class
		// repeats the name medical_record literally, so the two must stay in step.
		super(db, "medical_record");
	}

	/**
	 * Get newest measurement data by measurement type.
	 *
	 * @param measureType
	 *            The measurement type.
	 * @param isDemo
	 *            TRUE is demo mode.
	 * @return List of of medical record object.
	 */
	public List<MedicalRecord> findLastestMedicalRecordByMeasureType(String measureType, boolean isDemo) {
		// Passing null for both dates makes the overload skip both m_datetime conditions. The
		// result is every matching record of the type, newest first, not a single latest record.
		return findLastestMedicalRecordByMeasureType(measureType, null, null, isDemo);
	}

	/**
	 * Get newest measurement data by measurement type and measurement date.
	 *
	 * @param measureType
	 *            The measurement type.
	 * @param startDateTime
	 *            The star time of measurement date range.
	 * @param endDateTime
	 *            The end time of measurement date range.
	 * @param isDemo
	 *            TRUE is demo mode.
	 * @return List of of medical record object.
	 */
	public List<MedicalRecord> findLastestMedicalRecordByMeasureType(String measureType, String startDateTime, String endDateTime, boolean isDemo) {

		// Each argument is added right after the clause that holds its placeholder, so the list
		// stays aligned with the ? marks whichever optional filters are present. The first entry
		// is always the isdemo flag.
		List<String> selectionArgs = new ArrayList<String>();
		List<String> columns = setAllMedicalRecordColumns();
		String column = convertColumns(columns);

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM medical_record");
		// The always-true base lets every following condition begin with AND, whichever optional
		// filters end up included.
		sql.append(" WHERE 1 = 1 ");
		sql.append(" AND isdemo = ? ");
		// Demo mode is stored as the integers 1 and 0 in isdemo and is bound here as their string
		// forms.
		selectionArgs.add(isDemo ? "1" : "0");

		// TextUtils.isEmpty is true for both null and the empty string, so either value drops this
		// filter and adds no argument.
		if (!TextUtils.isEmpty(measureType)) {
			sql.append(" AND m_type = ? ");
			selectionArgs.add(measureType);
		}

		if (!TextUtils.isEmpty(startDateTime)) {
			sql.append(" AND m_datetime >= ? ");
			selectionArgs.add(startDateTime);
		}

		if (!TextUtils.isEmpty(endDateTime)) {
			sql.append(" AND m_datetime <= ? ");
			selectionArgs.add(endDateTime);
		}

		// Rows whose value_4 equals 3 are left out. This condition has no placeholder, so nothing
		// is added to selectionArgs.
		sql.append(" AND value_4 != 3 ");

		// Newest m_datetime comes first, and records with the same time come in descending _id.
		// For example, ids 7 and 9 at the same time give 9, then 7.
		sql.append(" ORDER BY m_datetime DESC, _id DESC ");

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);
		cursor.getCount();

		List<MedicalRecord> medicalRecords = new ArrayList<MedicalRecord>();
		// Each column is looked up by name with getColumnIndexOrThrow, so a name missing from the
		// select list throws IllegalArgumentException here instead of giving a default. When no
		// row matches, the loop is skipped and an empty list is returned, never null.
		while (cursor.moveToNext()) {
			MedicalRecord medicalRecord = new MedicalRecord();

			medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
			medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
			medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
			medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
			medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
			medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
			medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
			medicalRecord.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
			// low and high mirror value_6 and value_7, and the value state mirrors value_8.
			// insertMedicalRecord writes low, high and the state's value back into those same
			// columns, so a record read here and inserted again keeps them.
			medicalRecord.setLow(medicalRecord.getValue6());
			medicalRecord.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
			medicalRecord.setHigh(medicalRecord.getValue7());
			medicalRecord.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
			// value_8 is read as an int, and the getter's result is cast back to int for
			// setValueState.
			medicalRecord.setValueState((int)medicalRecord.getValue8());

			medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
			medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
			medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));

			medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
			medicalRecord.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));

			medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
			medicalRecord.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
			medicalRecord.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));

			medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
			medicalRecord.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
			medicalRecord.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));

			medicalRecord.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
			medicalRecord.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));
			medicalRecords.add(medicalRecord);
		}
		// The cursor is closed only after the last row is copied, because each record takes its
		// values from the cursor's current row.
		cursor.close();

		return medicalRecords;
	}

	/**
	 * Get measurement data by measurement type.
	 *
	 * @param measureType
	 *            The measurement type.
	 * @param isDemo
	 *            TRUE is demo mode.
	 * @return List of of medical record object.
	 */
	public List<MedicalRecord> findMedicalRecordByMeasureType(String measureType, boolean isDemo) {

		List<String> selectionArgs = new ArrayList<String>();
		List<String> columns = setAllMedicalRecordColumns();
		String column = convertColumns(columns);

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM medical_record");
		sql.append(" WHERE 1 = 1 ");
		sql.append(" AND isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");

		if (!TextUtils.isEmpty(measureType)) {
			sql.append(" AND m_type = ? ");
			selectionArgs.add(measureType);
		}

		sql.append(" AND value_4 != 3 ");

		// Sorted by _id alone, so records come in order of insertion, newest first, regardless of
		// m_datetime. A reading with an earlier measurement time that was inserted last still
		// appears first.
		sql.append(" ORDER BY _id DESC ");

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);
		List<MedicalRecord> medicalRecords = new ArrayList<MedicalRecord>();

		while (cursor.moveToNext()) {
			MedicalRecord medicalRecord = new MedicalRecord();

			medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
			medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
			medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
			medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
			medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
			medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
			medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
			medicalRecord.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
			medicalRecord.setLow(medicalRecord.getValue6());
			medicalRecord.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
			medicalRecord.setHigh(medicalRecord.getValue7());
			medicalRecord.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
			medicalRecord.setValueState((int)medicalRecord.getValue8());

			medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
			medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
			medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));

			medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
			medicalRecord.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));

			medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
			medicalRecord.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
			medicalRecord.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));

			medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
			medicalRecord.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
			medicalRecord.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));

			medicalRecord.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
			medicalRecord.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));
			medicalRecords.add(medicalRecord);
		}
		cursor.close();

		return medicalRecords;
	}


	/**
	 * Get measurement data by medical record id.
	 *
	 * @param medicalRecordId
	 *            The medical record id.
	 * @param isDemo
	 *            TRUE is demo mode.
	 * @return The medical record object, or null if none is found.
	 */
	public MedicalRecord findMedicalRecordByMedicalRecordId(String medicalRecordId, boolean isDemo) {

		List<String> selectionArgs = new ArrayList<String>();
		List<String> columns = setAllMedicalRecordColumns();
		String column = convertColumns(columns);

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM medical_record");
		sql.append(" WHERE 1 = 1 ");
		sql.append(" AND isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");

		// An empty id adds no _id condition. The query then spans every row of the chosen mode,
		// and the first row it returns is mapped. No value_4 condition is applied in this finder.
		if (!TextUtils.isEmpty(medicalRecordId)) {
			sql.append(" AND _id = ? ");
			selectionArgs.add(medicalRecordId);
		}

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

		MedicalRecord medicalRecord = null;
		// Only the first row is mapped. With no match the method returns null rather than an empty
		// record.
		if (cursor.getCount() > 0) {

			cursor.moveToFirst();

			medicalRecord = new MedicalRecord();

			medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
			medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
			medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
			medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
			medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
			medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
			medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
			medicalRecord.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
			medicalRecord.setLow(medicalRecord.getValue6());
			medicalRecord.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
			medicalRecord.setHigh(medicalRecord.getValue7());
			medicalRecord.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
			medicalRecord.setValueState((int)medicalRecord.getValue8());

			medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
			medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
			medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));

			medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
			medicalRecord.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));

			medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
			medicalRecord.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
			medicalRecord.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));

			medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
			medicalRecord.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
			medicalRecord.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));

			medicalRecord.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
			medicalRecord.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));
		}
		cursor.close();

		return medicalRecord;
	}

	/**
	 * Get measurement data by measurement time range.
	 *
	 * @param measureType
	 *            The measurement type.
	 * @param startDateTime
	 *            The star time of measurement date range.
	 * @param endDateTime
	 *            The end time of measurement date range.
	 * @param isDemo
	 *            TRUE is demo mode.
	 * @return List of of medical record object.
	 */
	public List<MedicalRecord> findMedicalRecordByMTypeAndStartDateAndEndDate(String measureType, String startDateTime, String endDateTime, boolean isDemo) {

		List<String> selectionArgs = new ArrayList<String>();
		List<String> columns = setAllMedicalRecordColumns();
		String column = convertColumns(columns);

		List<MedicalRecord> medicalRecords;

		// In demo mode, filter the cached demo records in memory
		if (isDemo && vitrualMedicalRecords.size() != 0) {
			// This is the cache path, which builds a fresh list on each call from the cached
			// records that pass every given filter. An empty or null argument leaves its test
			// passing.
			medicalRecords = new ArrayList<MedicalRecord>();
			for (int i = 0; i < vitrualMedicalRecords.size(); i++) {
				boolean ismeasureType = true;
				boolean ismeasureStartDate = true;
				boolean ismeasureEndDate = true;
				MedicalRecord v = vitrualMedicalRecords.get(i);
				// On this path measureType must parse as an int and the dates as longs. A
				// non-numeric value throws NumberFormatException, whereas the SQL path binds the
				// same strings as text.
				if (!TextUtils.isEmpty(measureType) && v.getMeasurementType() != Integer.valueOf(measureType).intValue()) {
					ismeasureType = false;
				}

				// Both bounds are inclusive, matching >= and <= in the SQL. With start 100 and end
				// 200, records at 100 and 200 are kept and a record at 201 is not.
				if (!TextUtils.isEmpty(startDateTime) && v.getMeasureDateTime() < Long.valueOf(startDateTime)) {
					ismeasureStartDate = false;
				}
				if (!TextUtils.isEmpty(endDateTime) && v.getMeasureDateTime() > Long.valueOf(endDateTime)) {
					ismeasureEndDate = false;
				}
				if (ismeasureType && ismeasureStartDate && ismeasureEndDate) {
					// The cached MedicalRecord objects themselves are added, not copies, so
					// changing a returned record also changes the cache. Results keep the cache's
					// order, newest m_datetime first.
					medicalRecords.add(v);
				}
			}
			return medicalRecords;
		} else {
			StringBuilder sql = new StringBuilder();
			// Real-mode query, which applies the type, date and value_4 conditions in SQL.
			if (!isDemo) {
				sql.append(" SELECT " + column);
				sql.append(" FROM medical_record");
				sql.append(" WHERE 1 = 1 ");

				sql.append(" AND isdemo = ? ");
				selectionArgs.add(isDemo ? "1" : "0");

				if (!TextUtils.isEmpty(measureType)) {
					sql.append(" AND m_type = ? ");
					selectionArgs.add(measureType);
				}

				if (!TextUtils.isEmpty(startDateTime)) {
					sql.append(" AND m_datetime >= ? ");
					selectionArgs.add(startDateTime);
				}

				if (!TextUtils.isEmpty(endDateTime)) {
					sql.append(" AND m_datetime <= ? ");
					selectionArgs.add(endDateTime);
				}

				sql.append(" AND value_4 != 3 ");

			} else {
				// Demo-mode query, reached only while the cache is empty. It loads every demo row
				// with only the isdemo condition, and that list becomes the cache below.
				sql.append(" SELECT " + column);
				sql.append(" FROM medical_record");
				sql.append(" WHERE 1 = 1 ");

				sql.append(" AND isdemo = ? ");
				selectionArgs.add(isDemo ? "1" : "0");
			}

			// Used by both branches. Rows that tie on m_datetime get no further ordering here.
			sql.append(" ORDER BY m_datetime DESC ");

			Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);
			medicalRecords = new ArrayList<MedicalRecord>();
			while (cursor.moveToNext()) {
				MedicalRecord medicalRecord = new MedicalRecord();

				medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
				medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
				medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
				medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
				medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
				medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
				medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
				medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
				medicalRecord.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
				medicalRecord.setLow(medicalRecord.getValue6());
				medicalRecord.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
				medicalRecord.setHigh(medicalRecord.getValue7());
				medicalRecord.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
				medicalRecord.setValueState((int)medicalRecord.getValue8());

				medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
				medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
				medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));

				medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
				medicalRecord.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));

				medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
				medicalRecord.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
				medicalRecord.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));

				medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
				medicalRecord.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
				medicalRecord.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));

				medicalRecord.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
				medicalRecord.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));
				medicalRecords.add(medicalRecord);
			}
			cursor.close();

			if (isDemo) {
				// The same list instance is both returned and cached, so a caller that adds to or
				// removes from it also alters the cache. If the demo query found no rows, the
				// cache stays empty and the next demo call queries again.
				vitrualMedicalRecords = medicalRecords;
			}
			return medicalRecords;

		}

	}

	/**
	 * Get measurement data by measurement time range. Newer date are at the first of list.
	 *
	 * @param measureType
	 *            The measurement type.
	 * @param startDateTime
	 *            The star time of measurement date range.
	 * @param endDateTime
	 *            The end time of measurement date range.
	 * @param isDemo
	 *            TRUE is demo mode.
	 * @return List of of medical record object.
	 */
	public List<MedicalRecord> findMedicalRecordByMTypeAndStartDateAndEndDateOrderByDate(String measureType, String startDateTime, String endDateTime, boolean isDemo) {

		// Applies the same type and date filters as the real-mode branch above, but with no
		// value_4 condition and no demo cache. Demo calls here always query the database.
		List<String> selectionArgs = new ArrayList<String>();
		List<String> columns = setAllMedicalRecordColumns();
		String column = convertColumns(columns);

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM medical_record");
		sql.append(" WHERE 1 = 1 ");

		sql.append(" AND isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");

		if (!TextUtils.isEmpty(measureType)) {
			sql.append(" AND m_type = ? ");
			selectionArgs.add(measureType);
		}

		if (!TextUtils.isEmpty(startDateTime)) {
			sql.append(" AND m_datetime >= ? ");
			selectionArgs.add(startDateTime);
		}

		if (!TextUtils.isEmpty(endDateTime)) {
			sql.append(" AND m_datetime <= ? ");
			selectionArgs.add(endDateTime);
		}

		// Rows that tie on m_datetime are ordered by the higher _id first.
		sql.append(" ORDER BY m_datetime DESC ,_id DESC ");

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);
		List<MedicalRecord> medicalRecords = new ArrayList<MedicalRecord>();
		while (cursor.moveToNext()) {
			MedicalRecord medicalRecord = new MedicalRecord();

			medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
			medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
			medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
			medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
			medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
			medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
			medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
			medicalRecord.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
			medicalRecord.setLow(medicalRecord.getValue6());
			medicalRecord.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
			medicalRecord.setHigh(medicalRecord.getValue7());
			medicalRecord.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
			medicalRecord.setValueState((int)medicalRecord.getValue8());

			medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
			medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
			medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));

			medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
			medicalRecord.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));

			medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
			medicalRecord.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
			medicalRecord.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));

			medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
			medicalRecord.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
			medicalRecord.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));

			medicalRecord.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
			medicalRecord.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));
			medicalRecords.add(medicalRecord);
		}
		cursor.close();

		return medicalRecords;
	}

	/**
	 * Get the number of measurement data in certain measurement time range.
	 *
	 * @param measureType
	 *            The measurement type.
	 * @param startDateTime
	 *            The star time of measurement date range.
	 * @param endDateTime
	 *            The end time of measurement date range.
	 * @param isDemo
	 *            TRUE is demo mode.
	 * @return The number of measurement data.
	 */
	public int findMedicalRecordCountByMTypeAndStartDateAndEndDate(String measureType, String startDateTime, String endDateTime, boolean isDemo) {

		List<String> selectionArgs = new ArrayList<String>();

		StringBuilder sql = new StringBuilder();
		// COUNT(*) is aliased so it can be read by name below. No value_4 condition is applied, so
		// the count can include rows that the list finders leave out.
		sql.append(" SELECT COUNT(*) AS _count");
		sql.append(" FROM medical_record");
		sql.append(" WHERE 1 = 1 ");

		sql.append(" AND isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");

		if (!TextUtils.isEmpty(measureType)) {
			sql.append(" AND m_type = ? ");
			selectionArgs.add(measureType);
		}

		if (!TextUtils.isEmpty(startDateTime)) {
			sql.append(" AND m_datetime >= ? ");
			selectionArgs.add(startDateTime);
		}

		if (!TextUtils.isEmpty(endDateTime)) {
			sql.append(" AND m_datetime <= ? ");
			selectionArgs.add(endDateTime);
		}

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);
		// An aggregate without GROUP BY yields exactly one row even when nothing matches.
		// moveToFirst therefore lands on that row, and 0 is returned when nothing matches.
		cursor.moveToFirst();

		int totalCount = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
		cursor.close();

		return totalCount;
	}

	/**
	 * Get data for upload if record had not upload yet.
	 *
	 * @param isDemo
	 *            TRUE is demo mode.
	 * @return The query result.
	 */
	public List<Object[]> findNotUploadedMedicalRecord(boolean isDemo) {

		List<String> selectionArgs = new ArrayList<String>();
		// Uses the table-qualified upload column list, which also picks device_type and device_id
		// from the joined profile table.
		List<String> columns = setUploadRecordColumns(isDemo);
		String column = convertColumns(columns);

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM medical_record");
		// The profile table is chosen by mode and must match the table named in
		// setUploadRecordColumns, otherwise the two device columns cannot be resolved. The LEFT
		// JOIN keeps records that have no matching profile, and their device columns are NULL.
		sql.append(" LEFT JOIN " + (isDemo ? "demo_meter_profile" : "meter_profile"));
		sql.append(" ON medical_record.meter_profile_id = "
				+ (isDemo ? "demo_meter_profile" : "meter_profile") + "._id");
		sql.append(" WHERE 1 = 1 ");

		// Measurement value < 1000
		sql.append(" AND isdemo = ? ");
		sql.append(" AND value_1 < 1000 ");
		// The isdemo argument is added after the value_1 clause, which has no placeholder, so it
		// still pairs with the only ? in this query.
		selectionArgs.add(isDemo ? "1" : "0");

		// Measurement record had not upload yet
		sql.append(" AND medical_record.rec_status != 1 ");
		// updateMedicalRecordRecStatus(int, ...) sets rec_status to 1, so this condition leaves
		// out rows already marked. The columns are table-qualified because both joined tables are
		// in scope and the profile table has its own _id.
		sql.append(" AND medical_record.value_4 != 3 ");

		// Order by measurement id
		sql.append(" ORDER BY medical_record._id DESC ");

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

		// setUploadRecords closes the cursor and folds each hematocrit row into the row before it.
		// The order set by the ORDER BY above therefore decides which record each hematocrit row
		// is merged into.
		List<Object[]> medicalRecords = setUploadRecords(cursor);
		return medicalRecords;
	}

	/**
	 * Get data for SHealth upload if record had not upload yet.
	 *
	 * @param isDemo
	 *            TRUE is demo mode.
	 * @return The query result.
	 */
	public List<Object[]> findNotUploadedSHealthMedicalRecord(boolean isDemo) {

		// Same join and value_1 filter as findNotUploadedMedicalRecord, except that a row counts
		// as pending when rec_status2 != 1, the status updateSHealthMedicalRecordRecStatus sets.
		// There is no value_4 condition and no ORDER BY, so setUploadRecords pairs rows in
		// whatever order SQLite returns them.
		List<String> selectionArgs = new ArrayList<String>();
		List<String> columns = setUploadRecordColumns(isDemo);
		String column = convertColumns(columns);

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM medical_record");
		sql.append(" LEFT JOIN " + (isDemo ? "demo_meter_profile" : "meter_profile"));
		sql.append(" ON medical_record.meter_profile_id = "
				+ (isDemo ? "demo_meter_profile" : "meter_profile") + "._id");
		sql.append(" WHERE 1 = 1 ");

		// Measurement value < 1000
		sql.append(" AND isdemo = ? ");
		sql.append(" AND value_1 < 1000 ");
		selectionArgs.add(isDemo ? "1" : "0");

		// Measurement record had not upload yet
		sql.append(" AND medical_record.rec_status2 != 1 ");

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

		List<Object[]> medicalRecords = setUploadRecords(cursor);
		return medicalRecords;
	}

	/**
	 * Insert measurement record.
	 *
	 * @param medicalRecord
	 *            Measurement record.
	 */
	public void insertMedicalRecord(MedicalRecord medicalRecord) {

		// No _id is put into the map. Every other column that the finders read is written from the
		// record.
		HashMap<String, Object> fieldDataMap = new HashMap<String, Object>();

		fieldDataMap.put("m_type", medicalRecord.getMeasurementType());
		fieldDataMap.put("m_datetime", medicalRecord.getMeasureDateTime());
		fieldDataMap.put("value_1", medicalRecord.getValue1());
		fieldDataMap.put("value_2", medicalRecord.getValue2());
		fieldDataMap.put("value_3", medicalRecord.getValue3());
		fieldDataMap.put("value_4", medicalRecord.getValue4());
		fieldDataMap.put("value_5", medicalRecord.getValue5());
		// value_6 and value_7 take getLow and getHigh, not getValue6 and getValue7. low and high
		// must be set on the record for these columns to hold anything.
		fieldDataMap.put("value_6", medicalRecord.getLow());
		fieldDataMap.put("value_7", medicalRecord.getHigh());
		// If the record's value state is null, this call throws NullPointerException before
		// anything is inserted.
		fieldDataMap.put("value_8", medicalRecord.getValueState().getValue());

		fieldDataMap.put("measure_slot", medicalRecord.getMeasureSlot());
		fieldDataMap.put("meter_profile_id", medicalRecord.getMeterProfileId());
		fieldDataMap.put("raw_data", medicalRecord.getRawData());

		fieldDataMap.put("rec_status", medicalRecord.getRecStatus());
		fieldDataMap.put("rec_status2", medicalRecord.getRecStatus2());

		fieldDataMap.put("data_sys_id", medicalRecord.getDataSysId());
		fieldDataMap.put("gid", medicalRecord.getGId());
		fieldDataMap.put("pid", medicalRecord.getPId());

		// The demo flag comes from the record itself. A record stored with the wrong isdemo value
		// cannot be found by finders called with the intended mode.
		fieldDataMap.put("isdemo", medicalRecord.getIsDemo());
		fieldDataMap.put("extension_id", medicalRecord.getExtensionId());
		fieldDataMap.put("content", medicalRecord.getContent());

		fieldDataMap.put("type1", medicalRecord.getType1());
		fieldDataMap.put("type2", medicalRecord.getType2());
		insert(fieldDataMap);
	}

	/**
	 * Insert more than one measurement record.
	 *
	 * @param medicalRecords
	 *            List of measurement record.
	 */
	public void insertMedicalRecords(List<MedicalRecord> medicalRecords) {
		try {
			// One transaction wraps the whole batch. If any single insert throws,
			// setTransactionSuccessful is never reached and the whole batch is rolled back. An
			// empty list commits an empty transaction.
			mDb.beginTransaction();

			for (MedicalRecord medicalRecord : medicalRecords) {
				insertMedicalRecord(medicalRecord);
			}

			mDb.setTransactionSuccessful();

		} finally {
			// endTransaction runs in finally, so the transaction ends on both success and
			// exception. It commits only when it was marked successful.
			mDb.endTransaction();
		}
	}

	/**
	 * Update upload status.
	 *
	 * @param medicalRecordId
	 *            The medical record id.
	 * @param dataSysId
	 *            data sys id.
	 * @param gId
	 *            gid.
	 * @param pId
	 *            pid.
	 */
	public void updateMedicalRecordRecStatus(int medicalRecordId, String dataSysId, String gId, String pId) {

		HashMap<String, Object> updatedFieldMap = new HashMap<String, Object>();
		// Setting rec_status to 1 takes the row out of findNotUploadedMedicalRecord. The
		// server-side ids are stored in the same update.
		updatedFieldMap.put("rec_status", 1);
		updatedFieldMap.put("data_sys_id", dataSysId);
		updatedFieldMap.put("gid", gId);
		updatedFieldMap.put("pid", pId);

		HashMap<String, String> whereConditionMap = new HashMap<String, String>();
		// The row is matched by _id alone, with no isdemo condition.
		whereConditionMap.put("_id", String.valueOf(medicalRecordId));

		update(updatedFieldMap, whereConditionMap);
	}

	/**
	 * Update SHeath upload status.
	 *
	 * @param medicalRecordId
	 *            The medical record id.
	 */
	public void updateSHealthMedicalRecordRecStatus(int medicalRecordId) {

		HashMap<String, Object> updatedFieldMap = new HashMap<String, Object>();
		// Setting rec_status2 to 1 takes the row out of findNotUploadedSHealthMedicalRecord and
		// leaves rec_status untouched.
		updatedFieldMap.put("rec_status2", 1);

		HashMap<String, String> whereConditionMap = new HashMap<String, String>();
		whereConditionMap.put("_id", String.valueOf(medicalRecordId));

		update(updatedFieldMap, whereConditionMap);
	}

	/**
	 * Update upload status.
	 *
	 * @param medicalRecord
	 *            Measurement record.
	 * @param isDemo
	 *            TRUE is demo mode.
	 */
	public void updateMedicalRecordRecStatus(MedicalRecord medicalRecord, boolean isDemo) {

		Map<String, Object> updatedFieldMap = new HashMap<String, Object>();
		// Both statuses are copied from the record as they are. Passing a value other than 1 puts
		// the row back into the matching not-uploaded query.
		updatedFieldMap.put("rec_status", medicalRecord.getRecStatus());
		updatedFieldMap.put("rec_status2", medicalRecord.getRecStatus2());

		Map<String, String> whereConditionMap = new HashMap<String, String>();
		whereConditionMap.put("_id", String.valueOf(medicalRecord.getId()));
		// Unlike updateMedicalRecordRecStatus(int, ...) and updateMedicalRecordValue3, this update
		// includes isdemo in its where map.
		whereConditionMap.put("isdemo", isDemo ? "1" : "0");

		update(updatedFieldMap, whereConditionMap);
	}

	/**
	 * Update measurement record content.
	 *
	 * @param medicalRecord
	 *            Measurement record.
	 * @param isDemo
	 *            TRUE is demo mode.
	 */
	public void updateMedicalRecordContent(MedicalRecord medicalRecord, boolean isDemo) {

		Map<String, Object> updatedFieldMap = new HashMap<String, Object>();
		// Only content changes and the upload statuses are left alone, so this update does not put
		// an already uploaded record back into the pending queries.
		updatedFieldMap.put("content", medicalRecord.getContent());

		Map<String, String> whereConditionMap = new HashMap<String, String>();
		whereConditionMap.put("_id", String.valueOf(medicalRecord.getId()));
		whereConditionMap.put("isdemo", isDemo ? "1" : "0");

		update(updatedFieldMap, whereConditionMap);
	}

	/**
	 * Update measurement record value 3 and upload statuses.
	 *
	 * @param medicalRecord
	 *            Measurement record.
	 */
	public void updateMedicalRecordValue3(MedicalRecord medicalRecord) {

		HashMap<String, Object> updatedFieldMap = new HashMap<String, Object>();
		// value_3 is written together with both statuses from the record. This lets the caller
		// queue the record for upload again in the same update by resetting a status.
		updatedFieldMap.put("value_3", medicalRecord.getValue3());
		updatedFieldMap.put("rec_status", medicalRecord.getRecStatus());
		updatedFieldMap.put("rec_status2", medicalRecord.getRecStatus2());

		HashMap<String, String> whereConditionMap = new HashMap<String, String>();
		whereConditionMap.put("_id", String.valueOf(medicalRecord.getId()));

		update(updatedFieldMap, whereConditionMap);
	}


	/**
	 * The field of data for upload if record had not upload yet.
	 *
	 * @param isDemo
	 *            TRUE is demo mode.
	 * @return The field of data for upload.
	 */
	private List<String> setUploadRecordColumns(boolean isDemo) {
		// setUploadRecords fills its Object[] by name lookups, so the order of this list does not
		// decide array positions. Those positions are fixed in setUploadRecords.
		List<String> columns = new ArrayList<String>();

		columns.add("medical_record._id");
		columns.add("medical_record.m_type");
		columns.add("medical_record.m_datetime");
		columns.add("medical_record.value_1");
		columns.add("medical_record.value_2");
		columns.add("medical_record.value_3");
		columns.add("medical_record.value_4");
		columns.add("medical_record.value_5");
		columns.add("medical_record.measure_slot");

		// The device columns come from the profile table chosen by mode. The name must match the
		// table joined in the upload finders.
		columns.add((isDemo ? "demo_meter_profile" : "meter_profile") + ".device_type");
		columns.add((isDemo ? "demo_meter_profile" : "meter_profile") + ".device_id");

		columns.add("medical_record.rec_status");
		columns.add("medical_record.rec_status2");
		columns.add("medical_record.data_sys_id");
		columns.add("medical_record.gid");
		columns.add("medical_record.pid");

		columns.add("medical_record.extension_id");
		columns.add("medical_record.content");

		columns.add("medical_record.value_6");
		columns.add("medical_record.value_7");
		columns.add("medical_record.value_8");
		columns.add("medical_record.type2");


		return columns;
	}


	/**
	 * The entity mappers read every name here back with getColumnIndexOrThrow, so removing one
	 * makes every mapper throw.
	 */
	private List<String> setAllMedicalRecordColumns() {
		List<String> columns = new ArrayList<String>();

		columns.add("_id");
		columns.add("m_type");
		columns.add("m_datetime");
		columns.add("value_1");
		columns.add("value_2");
		columns.add("value_3");
		columns.add("value_4");
		columns.add("value_5");
		columns.add("value_6");
		columns.add("value_7");
		columns.add("value_8");
		columns.add("measure_slot");
		columns.add("meter_profile_id");
		columns.add("raw_data");

		columns.add("rec_status");
		columns.add("rec_status2");
		columns.add("data_sys_id");
		columns.add("gid");
		columns.add("pid");

		columns.add("isdemo");
		columns.add("extension_id");
		columns.add("content");

		columns.add("type1");
		columns.add("type2");

		return columns;
	}

	/**
	 * Convert measurement record entity.
	 *
	 * @param cursor
	 *            Cursor object.
	 * @return List of measurement data object.
	 */
	private List<Object[]> setUploadRecords(Cursor cursor) {
		// The cursor is first drained into arrays and closed, and then a second pass rewrites the
		// list.
		List<Object[]> medicalRecords = new ArrayList<Object[]>();

		while (cursor.moveToNext()) {
			// Positions are fixed: 0 _id, 1 m_type, 2 m_datetime, 3 value_1, 4 value_2, 5 value_3,
			// 6 value_4, 7 value_5, 8 measure_slot, 9 device_type, 10 device_id, 11 rec_status, 12
			// rec_status2, 13 data_sys_id, 14 gid, 15 pid, 16 extension_id, 17 content, 18
			// value_6, 19 value_7, 20 value_8, 21 type2. value_4 and value_5 are read as int here,
			// while the entity mappers read them as double.
			Object[] objects = new Object[]{

					cursor.getInt(cursor.getColumnIndexOrThrow("_id")),

					cursor.getInt(cursor.getColumnIndexOrThrow("m_type")),
					cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")),

					cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")),
					cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")),
					cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")),
					cursor.getInt(cursor.getColumnIndexOrThrow("value_4")),
					cursor.getInt(cursor.getColumnIndexOrThrow("value_5")),
					cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")),

					cursor.getString(cursor.getColumnIndexOrThrow("device_type")),
					cursor.getString(cursor.getColumnIndexOrThrow("device_id")),


					cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")),
					cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")),
					cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")),
					cursor.getString(cursor.getColumnIndexOrThrow("gid")),
					cursor.getString(cursor.getColumnIndexOrThrow("pid")),

					cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")),
					cursor.getString(cursor.getColumnIndexOrThrow("content")),

					cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")),
					cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")),
					cursor.getInt(cursor.getColumnIndexOrThrow("value_8")),
					cursor.getInt(cursor.getColumnIndexOrThrow("type2"))

			};

			medicalRecords.add(objects);
		}
		cursor.close();

		// Remove hematocrit records, merging a valid value into the preceding BG record
		for (int i = 0; i < medicalRecords.size(); i++) {
			Object[] objects = medicalRecords.get(i);

			// objects[1] holds m_type as an Integer. Its string form is parsed back to compare it
			// with the enum value.
			int type = Integer.valueOf(objects[1].toString());
			if (type == PCLinkLibraryEnum.MeasurementType.HEMATOCRIT.getValue()) {

				// A hematocrit row at the start of the list has no row before it and is dropped
				// without merging.
				if (i - 1 < 0) {
					medicalRecords.remove(i--);
					continue;
				}

				Object[] prevObjects = medicalRecords.get(i - 1);
				int prevType = Integer.valueOf(prevObjects[1].toString());

				// Only a BG row directly before it can receive the value. Otherwise the hematocrit
				// row is simply dropped.
				if (prevType != PCLinkLibraryEnum.MeasurementType.BG.getValue()) {
					medicalRecords.remove(i--);
					continue;
				}

				// objects[20] is the hematocrit row's value_8. Unless it equals the Invalid state,
				// its value_1 (objects[3]) is truncated to int and stored in the BG row's value_5
				// slot (objects[7]), so 42.7 becomes 42. An invalid hematocrit row leaves the BG
				// row unchanged.
				if (Float.valueOf(objects[20].toString()).intValue() != PCLinkLibraryEnum.ValueState.Invalid.getValue()) {
					prevObjects[7] = Float.valueOf(objects[3].toString()).intValue();
					medicalRecords.set(i - 1, prevObjects);
				}

				// remove(i--) steps i back, so the loop's i++ lands on the element that moved into
				// this index. For [BG a, HCT b, HCT c], b merges into a and is removed. c is then
				// directly after a and merges into a as well, so the last valid hematocrit value
				// wins.
				medicalRecords.remove(i--);
			}
		}

		return medicalRecords;
	}


	/**
	 * Delete all demo mode data.
	 */
	public void deleteAllDemoRecord() {
		final Map<String, String> whereConditionMap = new HashMap<>();
		// Removes demo rows only, under the same condition as deleteAllRecord(true). Real rows are
		// untouched.
		whereConditionMap.put("isdemo", "1");
		delete(whereConditionMap);
	}

	/**
	 * Delete all demo or real mode data.
	 *
	 * @param isDemo
	 *            TRUE is demo mode.
	 */
	public void deleteAllRecord(boolean isDemo) {
		final Map<String, String> whereConditionMap = new HashMap<>();
		// Removes every row of the given mode, including rows not yet uploaded.
		whereConditionMap.put("isdemo", isDemo ? "1" : "0");
		delete(whereConditionMap);
	}
}
