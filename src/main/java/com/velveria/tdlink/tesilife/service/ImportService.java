/*
 * Turns readings from the meter library into MedicalRecord rows and stores them, and keeps
 * MeterProfile rows keyed by device MAC. The constructor builds both DAOs on one SQLiteDatabase,
 * so profile and record writes go to the same database. A profile returned by the lookup methods
 * can be handed to importMedicalRecord or importMedicalRecords, which pass each reading through
 * convertToMedicalRecord, stamp the demo flag and extension id, and insert it linked to that
 * profile's id. convertToMedicalRecord picks its field mapping by the reading's concrete class;
 * for glucose it also derives a time slot from the stored eat time and the biological clock map.
 */
package com.velveria.tdlink.tesilife.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.CHOLRecord;
import com.velveria.pclinklibrary.meter.record.HBRecord;
import com.velveria.pclinklibrary.meter.record.HCTRecord;
import com.velveria.pclinklibrary.meter.record.KTRecord;
import com.velveria.pclinklibrary.meter.record.LACRecord;
import com.velveria.pclinklibrary.meter.record.UARecord;
import com.velveria.tdlink.tesilife.constant.PreferenceDefaultValue;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.dao.MedicalRecordDao;
import com.velveria.tdlink.tesilife.dao.MeterProfileDao;
import com.velveria.tdlink.tesilife.model.MedicalRecord;
import com.velveria.tdlink.tesilife.model.MeterProfile;
import com.velveria.tdlink.tesilife.util.MedicalRecordUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

import java.util.List;
import java.util.Map;

public class ImportService {

    private MeterProfileDao mMeterProfileDao;

    private MedicalRecordDao mMedicalRecordDao;

    private Context mContext;

    /**
     * Only the profile DAO receives isDemo; the record DAO gets just the database, and demo status
     * for records is set on each record by the import methods instead.
     */
    public ImportService(SQLiteDatabase db, boolean isDemo, Context context) {
        mMeterProfileDao = new MeterProfileDao(db, isDemo);
        mMedicalRecordDao = new MedicalRecordDao(db);
        mContext = context;
    }

    public MeterProfile findImportMeterProfile(String serialId) {
        MeterProfile meterProfile = null;

        // A null or empty serial skips the DAO query and returns null, so callers must handle a
        // null profile.
        if (!TextUtils.isEmpty(serialId)) {
            // 檢查是否有同樣serial ID的資料
            meterProfile = mMeterProfileDao.findMeterProfileByDeviceMac(serialId);
        }

        return meterProfile;
    }

    /**
     * Passes serialId straight to the DAO with no empty check; insertMeterProfile relies on a
     * result of 0 to decide whether to insert.
     */
    public int findMeterProfileCount(String serialId) {
        return mMeterProfileDao.findMeterProfileCountByDeviceMac(serialId);
    }

    public MeterProfile getLastMeterProfile() {
        // Uses the same DAO lookup as findImportMeterProfile but with an empty MAC, a value that
        // findImportMeterProfile's own guard never lets through.
        return mMeterProfileDao.findMeterProfileByDeviceMac("");
    }

    /**
     * Converts and inserts one reading; slot must be non-null whenever meterRecord is non-null,
     * because its value is read. A null meterRecord inserts nothing, yet the method still returns
     * ImportSuccess, so the result is never NoNeedImport.
     */
    public TDLinkEnum.ImportStatus importMedicalRecord(Context context, AbstractRecord meterRecord,
                                            PCLinkLibraryEnum.BloodGlucoseType slot, MeterProfile meterProfile,
                                            Map<String, String> biologicalClockTime, boolean isDemo, int extensionId) {
        // 匯入資料狀態
        TDLinkEnum.ImportStatus status = TDLinkEnum.ImportStatus.NoNeedImport;        // 不用匯入
        if (meterRecord != null) {

            MedicalRecord medicalRecord = convertToMedicalRecord(context, meterProfile, meterRecord, biologicalClockTime);
            // Runs after conversion, so the caller's slot replaces the slot convertToMedicalRecord
            // derived for glucose readings, while Value5 keeps the AC/PC/AM/PM value worked out
            // from that derived slot.
            medicalRecord.setMeasureSlot(slot.getValue());   //血糖新增測量時段

            // 測試狀態
            medicalRecord.setIsDemo(isDemo? 1 : 0);
            medicalRecord.setExtensionId(extensionId);

            mMedicalRecordDao.insertMedicalRecord(medicalRecord);
        }
        status = TDLinkEnum.ImportStatus.ImportSuccess;        // 匯入成功
        return status;
    }

    /**
     * Unlike importMedicalRecord, this does not override the measure slot, so glucose records keep
     * the slot computed during conversion. A null list throws on size(); an empty list inserts
     * nothing and still returns ImportSuccess.
     */
    public TDLinkEnum.ImportStatus importMedicalRecords(Context context, List<AbstractRecord> meterRecordList, MeterProfile meterProfile,
                                             Map<String, String> biologicalClockTime, boolean isDemo, int extensionId) {

        // 匯入資料狀態
        TDLinkEnum.ImportStatus status = TDLinkEnum.ImportStatus.NoNeedImport;        // 不用匯入

        // Walks the list from last to first, so rows are inserted in reverse list order: for a
        // list [a, b, c] the inserts are c, then b, then a. Null entries are skipped without
        // ending the loop.
        for (int i=meterRecordList.size()-1; i>=0; i--) {

            AbstractRecord meterRecord = meterRecordList.get(i);

            if (meterRecord != null) {
                MedicalRecord medicalRecord = convertToMedicalRecord(context,meterProfile, meterRecord, biologicalClockTime);

                    // 測試狀態
                    medicalRecord.setIsDemo(isDemo? 1 : 0);
                    medicalRecord.setExtensionId(extensionId);

                    mMedicalRecordDao.insertMedicalRecord(medicalRecord);

            }
        }

        status = TDLinkEnum.ImportStatus.ImportSuccess;        // 匯入成功
        return status;
    }

    /**
     * 建立MeterProfile
     *
     * @param mac device MAC address
     */
    public void insertMeterProfile(String mac, String deviceType, String unitCodeCurrent) {

        MeterProfile meterProfile = null;
        // Inserts only when the DAO counts no profile for this MAC, so a repeat call with the same
        // MAC adds no further row and leaves the existing type and id values unchanged.
        int meterProfileCount = findMeterProfileCount(mac);

        if (meterProfileCount == 0) {
            meterProfile = new MeterProfile();
            meterProfile.setDeviceMac(mac);
            meterProfile.setDeviceType(deviceType);
            // The device id column receives unitCodeCurrent, not a separate identifier.
            meterProfile.setDeviceId(unitCodeCurrent);

            mMeterProfileDao.insertMeterProfile(meterProfile);
        }
    }

    public void updateMeterProfile(MeterProfile meterProfile) {
        // Skips null profiles and profiles with no last-import value, so a profile is written back
        // only after its last import has been set.
        if(meterProfile != null && meterProfile.getLastImport() != null) {
            mMeterProfileDao.updateMeterProfile(meterProfile);
        }
    }

    /**
     * AbstractRecord轉MedicalRecord
     */
    private MedicalRecord convertToMedicalRecord(Context context, MeterProfile meterProfile, AbstractRecord abstractRecord, Map<String, String> BiologicalClockTime) {
        // Fields not set here keep MedicalRecord's defaults; a reading whose class matches none of
        // the branches below comes back with only the profile id, raw data and status filled in.
        MedicalRecord medicalRecord = new MedicalRecord();

        // Without a profile the record carries no meter profile id.
        if(meterProfile != null) {
            medicalRecord.setMeterProfileId(meterProfile.getId());
        }
        // 從 rawRxCmdList 移除頭尾固定字串
        if (abstractRecord.getRawRxCmdList().size() > 0) {
            // Raw data is stored only when received command frames exist; with an empty list the
            // raw data field is left unset.
            String stringTrimedRawData = abstractRecord.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString();
            medicalRecord.setRawData(stringTrimedRawData);
        }

        medicalRecord.setRecStatus(0);

        if (abstractRecord instanceof BloodGlucoseRecord) {
            BloodGlucoseRecord record = (BloodGlucoseRecord) abstractRecord;

            medicalRecord.setMeasureDateTime(record.getMeasureTime().getTime());
            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.BG.getValue());
            medicalRecord.setType1(record.getType().getValue());
            medicalRecord.setType2(record.getType2().getValue());
            medicalRecord.setValue1(record.getGlucoseValue());
            // Value4 repeats the glucose type already stored in Type1.
            medicalRecord.setValue4(record.getType().getValue());
            medicalRecord.setLow(record.getLow());
            medicalRecord.setHigh(record.getHigh());
            medicalRecord.setValueState(record.getValueState());

            // The preference value is cast to Float, so it must be stored as a float; it passes
            // through MedicalRecordUtils.getEatTime before calGlucoseTimeRange uses it.
            Float eatTime = (Float) SharePreferencesUtils.getValueFromSharedPreferences(context, "EAT_TIME", PreferenceDefaultValue.EAT_TIME);
            int[] timeRange = MedicalRecordUtils.calGlucoseTimeRange(((BloodGlucoseRecord) abstractRecord).getType(), medicalRecord.getMeasureDateTime(), BiologicalClockTime, MedicalRecordUtils.getEatTime(eatTime));
            // timeRange[0] is only a fallback for Value5: the switch below overwrites it whenever
            // the derived slot lies zero to seven steps above BeforeBreakfast.
            medicalRecord.setValue5(timeRange[0]);
            medicalRecord.setMeasureSlot(timeRange[1] );

            // 依測量時段設定 Glucose Time Slot (AC/PC/AM/PM)
            switch (timeRange[1] - TDLinkEnum.MeasureSlot.BeforeBreakfast.getValue()){
                // The offset of the slot from BeforeBreakfast picks the class: offsets 0, 2 and 4
                // give AC, 1, 3 and 5 give PC, 6 gives AM and 7 gives PM. For example a slot equal
                // to BeforeBreakfast plus 3 gives offset 3, so Value5 becomes PC; any offset
                // outside 0 to 7 keeps timeRange[0].
                case 0:
                case 2:
                case 4:
                    medicalRecord.setValue5(TDLinkEnum.GlucoseTimeSlot.AC.getValue());
                    break;

                case 1:
                case 3:
                case 5:
                    medicalRecord.setValue5(TDLinkEnum.GlucoseTimeSlot.PC.getValue());
                    break;

                case 6:
                    medicalRecord.setValue5(TDLinkEnum.GlucoseTimeSlot.AM.getValue());
                    break;

                case 7:
                    medicalRecord.setValue5(TDLinkEnum.GlucoseTimeSlot.PM.getValue());
                    break;

                default:
                    break;
            }

        } else if (abstractRecord instanceof HCTRecord) {
            // Non-glucose readings share one mapping of time, measurement type, Type1, Value1, low
            // and high limits and value state; they set no measure slot, Type2, Value4 or Value5.
            HCTRecord record = (HCTRecord) abstractRecord;

            medicalRecord.setMeasureDateTime(record.getMeasureTime().getTime());
            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.HEMATOCRIT.getValue());
            medicalRecord.setType1(record.getType().getValue());
            medicalRecord.setValue1(record.getValue());
            medicalRecord.setLow(record.getLow());
            medicalRecord.setHigh(record.getHigh());
            medicalRecord.setValueState(record.getValueState());

        } else if (abstractRecord instanceof KTRecord) {
            KTRecord record = (KTRecord) abstractRecord;

            medicalRecord.setMeasureDateTime(record.getMeasureTime().getTime());
            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.KT.getValue());
            medicalRecord.setType1(record.getType().getValue());
            medicalRecord.setValue1(record.getValue());
            medicalRecord.setLow(record.getLow());
            medicalRecord.setHigh(record.getHigh());
            medicalRecord.setValueState(record.getValueState());

        } else if (abstractRecord instanceof HBRecord) {
            HBRecord record = (HBRecord) abstractRecord;

            medicalRecord.setMeasureDateTime(record.getMeasureTime().getTime());
            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.HB.getValue());
            medicalRecord.setType1(record.getType().getValue());
            medicalRecord.setValue1(record.getValue());
            medicalRecord.setLow(record.getLow());
            medicalRecord.setHigh(record.getHigh());
            medicalRecord.setValueState(record.getValueState());

        } else if (abstractRecord instanceof LACRecord) {
            LACRecord record = (LACRecord) abstractRecord;

            medicalRecord.setMeasureDateTime(record.getMeasureTime().getTime());
            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.LACTATE.getValue());
            medicalRecord.setType1(record.getType().getValue());
            medicalRecord.setValue1(record.getValue());
            medicalRecord.setLow(record.getLow());
            medicalRecord.setHigh(record.getHigh());
            medicalRecord.setValueState(record.getValueState());

        } else if (abstractRecord instanceof UARecord) {
            UARecord record = (UARecord) abstractRecord;

            medicalRecord.setMeasureDateTime(record.getMeasureTime().getTime());
            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.UA.getValue());
            medicalRecord.setType1(record.getType().getValue());
            medicalRecord.setValue1(record.getValue());
            medicalRecord.setLow(record.getLow());
            medicalRecord.setHigh(record.getHigh());
            medicalRecord.setValueState(record.getValueState());

        } else if (abstractRecord instanceof CHOLRecord) {
            // Same mapping as the other non-glucose branches, differing only in the measurement
            // type constant.
            CHOLRecord record = (CHOLRecord) abstractRecord;

            medicalRecord.setMeasureDateTime(record.getMeasureTime().getTime());
            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.CHOL.getValue());
            medicalRecord.setType1(record.getType().getValue());
            medicalRecord.setValue1(record.getValue());
            medicalRecord.setLow(record.getLow());
            medicalRecord.setHigh(record.getHigh());
            medicalRecord.setValueState(record.getValueState());

        }

        // Returned unsaved; both import methods stamp the demo flag and extension id on it before
        // inserting.
        return medicalRecord;
    }
}
