/*
 * Serves medical measurement records and their notes to callers. It turns enum types and dates
 * into the string arguments the two DAOs take, then maps the DAO model objects into
 * measurement-specific value objects. Record reads go through MedicalRecordDao and then
 * convertToVO, which calls convertToMedicalRecordVO once per row and picks the value-object class
 * from the numeric measurement type. Note reads go through MedicalRecordNoteDao and come back
 * padded to at least four entries, which findMedicalRecordNoteToString relies on when joining
 * them. Both DAOs share one SQLiteDatabase, and each find and count method forwards its isDemoMode
 * flag to the DAO call.
 */
package com.velveria.tdlink.tesilife.service;

import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.dao.MedicalRecordDao;
import com.velveria.tdlink.tesilife.dao.MedicalRecordNoteDao;
import com.velveria.tdlink.tesilife.model.MedicalRecord;
import com.velveria.tdlink.tesilife.model.MedicalRecordNote;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.MedicalRecordUtils;
import com.velveria.tdlink.tesilife.vo.BGRecordVO;
import com.velveria.tdlink.tesilife.vo.BPRecordVO;
import com.velveria.tdlink.tesilife.vo.ExtraBGRecordVO;
import com.velveria.tdlink.tesilife.vo.MedicalRecordNoteVO;
import com.velveria.tdlink.tesilife.vo.MedicalRecordVO;
import com.velveria.tdlink.tesilife.vo.PORecordVO;
import com.velveria.tdlink.tesilife.vo.TMRecordVO;
import com.velveria.tdlink.tesilife.vo.WeightRecordVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DataService {

    /**
     * The Medical record DAO.
     */
    private MedicalRecordDao mMedicalRecordDao;

    /**
     * The Medical record note DAO.
     */
    private MedicalRecordNoteDao mMedicalRecordNoteDao;

    /**
     * Shared instance handed out by newInstance; it stays null until newInstance is first called.
     */
    private static DataService sDataService;
    /**
     * Creates the shared instance on the first call only; later calls return that same object and
     * ignore the database and flag they are given. Being synchronized keeps two threads from each
     * building an instance.
     */
    static public synchronized DataService newInstance(SQLiteDatabase sqLiteDatabase, boolean isDemoMode) {
        if (sDataService == null){
            sDataService = new DataService(sqLiteDatabase, isDemoMode);
        }
        return sDataService;
    }

    /**
     * Instantiates a new Data service.
     *
     * @param sqLiteDatabase the sq lite database
     */
    public DataService(SQLiteDatabase sqLiteDatabase, boolean isDemoMode) {
        // Both DAOs wrap the same database handle, so record and note operations run against one
        // database.
        mMedicalRecordDao = new MedicalRecordDao(sqLiteDatabase);
        mMedicalRecordNoteDao = new MedicalRecordNoteDao(sqLiteDatabase);
    }

    /**
     * 依測量類型尋找最新的紀錄
     *
     * @param mType 測量類型
     * @param isDemoMode 是否為展示模式
     * @return 達成條件的紀錄，其中只有一筆紀錄
     */
    public MedicalRecordVO findLastestMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType mType, boolean isDemoMode){
        // A non-null type becomes the text of its getValue() result, so a value of 2 is sent as
        // "2"; a null type reaches the DAO as null.
        String measureType = mType == null ? null : String.valueOf(mType.getValue());
        List<MedicalRecord> medicalRecords = mMedicalRecordDao.findLastestMedicalRecordByMeasureType(measureType, isDemoMode);
        List<MedicalRecordVO> medicalRecordVOs = convertToVO(medicalRecords);
        // Only the first converted record is returned; an empty DAO result gives null rather than
        // an exception.
        return medicalRecordVOs.size() > 0 ? medicalRecordVOs.get(0) : null;
    }

    /**
     * 依測量類型與日期區間尋找最新的紀錄
     *
     * @param mType 測量類型
     * @param startDate 日期開始區間
     * @param endDate 日期結束區間
     * @param isDemoMode 是否為展示模式
     * @return 達成條件的紀錄
     */
    public List<MedicalRecordVO> findLastestMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType mType, Date startDate, Date endDate, boolean isDemoMode) {
        String measureType = mType == null ? null : String.valueOf(mType.getValue());
        // Each date is turned into text by the DateUtils day-begin and day-end helpers; a null
        // date becomes an empty string rather than null.
        String measureStartDate = startDate == null ? "" : DateUtils.getDayBeginToStringObj(startDate);
        String measureEndDate = endDate == null ? "" : DateUtils.getDayEndToStringObj(endDate);
        // Uses the DAO overload that takes the two date strings as well as the type.
        List<MedicalRecord> medicalRecords = mMedicalRecordDao.findLastestMedicalRecordByMeasureType(measureType, measureStartDate, measureEndDate, isDemoMode);
        List<MedicalRecordVO> medicalRecordVOs = convertToVO(medicalRecords);
        return medicalRecordVOs;
    }

    /**
     * 依測量類型尋找紀錄
     *
     * @param mType 測量類型
     * @param isDemoMode 是否為展示模式
     * @return 達成條件的紀錄
     */
    public List<MedicalRecordVO> findMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType mType, boolean isDemoMode) {
        String measureType = mType == null ? null : String.valueOf(mType.getValue());
        List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMeasureType(measureType, isDemoMode);
        List<MedicalRecordVO> medicalRecordVOs = convertToVO(medicalRecords);
        return medicalRecordVOs;
    }

    /**
     * Filters by type and date range with the same conversions as the date overload above, but
     * reads through findMedicalRecordByMTypeAndStartDateAndEndDate.
     */
    public List<MedicalRecordVO> findMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType mType, Date startDate, Date endDate, boolean isDemoMode) {
        String measureType = mType == null ? null : String.valueOf(mType.getValue());
        String measureStartDate = startDate == null ? "" : DateUtils.getDayBeginToStringObj(startDate);
        String measureEndDate = endDate == null ? "" : DateUtils.getDayEndToStringObj(endDate);
        List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMTypeAndStartDateAndEndDate(measureType, measureStartDate, measureEndDate, isDemoMode);
        List<MedicalRecordVO> medicalRecordVOs = convertToVO(medicalRecords);
        return medicalRecordVOs;
    }

    /**
     * 依ID尋找紀錄
     *
     * @param medicalRecordId 紀錄ID
     * @param isDemoMode 是否為展示模式
     * @return the medical record by medical record id
     */
    public MedicalRecordVO findMedicalRecordVOByMedicalRecordId(int medicalRecordId, boolean isDemoMode) {
        // The id is sent to the DAO as text; a missing row gives null, and only a found row goes
        // through convertToMedicalRecordVO.
        MedicalRecord medicalRecord = mMedicalRecordDao.findMedicalRecordByMedicalRecordId(String.valueOf(medicalRecordId), isDemoMode);
        return medicalRecord == null ? null : convertToMedicalRecordVO(medicalRecord);
    }

    /**
     * 依ID尋找紀錄
     *
     * @param medicalRecordId 紀錄ID
     * @param isDemoMode 是否為展示模式
     * @return the medical record by medical record id
     */
    public MedicalRecord findMedicalRecordByMedicalRecordId(int medicalRecordId, boolean isDemoMode) {
        // Returns the DAO model object itself with no value-object conversion; null when no row
        // matches.
        MedicalRecord medicalRecord = mMedicalRecordDao.findMedicalRecordByMedicalRecordId(String.valueOf(medicalRecordId), isDemoMode);
        return medicalRecord == null ? null : medicalRecord;
    }

    /**
     * 紀錄總數
     *
     * @param isDemoMode 是否為展示模式
     * @return 紀錄總數
     */
    public int findMedicalRecordCount(boolean isDemoMode) {
        // Passes null for the type and both dates, whereas the date overloads pass empty strings
        // for missing dates.
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(null, null, null, isDemoMode);
    }

    /**
     * 測量類型的紀錄總數
     *
     * @param mType 測量類型
     * @param isDemoMode 是否為展示模式
     * @return 測量類型的紀錄總數
     */
    public int findMedicalRecordCountByMeasureType(PCLinkLibraryEnum.MeasurementType mType, boolean isDemoMode) {
        // Only the type is given; both date arguments are null.
        String measureType = mType == null ? null : String.valueOf(mType.getValue());
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(measureType, null, null, isDemoMode);
    }

    /**
     * 尋找紀錄註解
     *
     * @param medicalRecordId the medical record id
     * @param isDemoMode 是否為展示模式
     * @return the list
     */
    public List<MedicalRecordNoteVO> findMedicalRecordNote(int medicalRecordId, boolean isDemoMode) {
        // Notes are read for one record id, sent as text.
        List<MedicalRecordNote> medicalRecordNotes = mMedicalRecordNoteDao.findMedicalRecordNoteByMedicalRecordId(String.valueOf(medicalRecordId), isDemoMode);
        List<MedicalRecordNoteVO> medicalRecordNoteVOs = new ArrayList<>();
        for (MedicalRecordNote medicalRecordNote : medicalRecordNotes) {
            MedicalRecordNoteVO medicalRecordNoteVo = new MedicalRecordNoteVO();
            medicalRecordNoteVo.setMedicalRecordNoteId(medicalRecordNote.getId());
            // Category codes 1 to 4 map to fixed enum constants; any other code, such as 0 or 7,
            // falls to Other.
            switch (medicalRecordNote.getCategory()) {
                case 1:
                    medicalRecordNoteVo.setNoteCategory(TDLinkEnum.NoteCategory.Diet);
                    break;
                case 2:
                    medicalRecordNoteVo.setNoteCategory(TDLinkEnum.NoteCategory.Exercise);
                    break;
                case 3:
                    medicalRecordNoteVo.setNoteCategory(TDLinkEnum.NoteCategory.InsulinAndPill);
                    break;
                case 4:
                    medicalRecordNoteVo.setNoteCategory(TDLinkEnum.NoteCategory.Medication);
                    break;
                default:
                    medicalRecordNoteVo.setNoteCategory(TDLinkEnum.NoteCategory.Other);
                    break;
            }
            medicalRecordNoteVo.setContent(medicalRecordNote.getContent());
            medicalRecordNoteVOs.add(medicalRecordNoteVo);
        }
        //不足4筆的部分補null
        int emptyNoteCount = 4 - medicalRecordNoteVOs.size();
        // Pads to at least four entries: one stored note gives that note plus three nulls. Five or
        // more notes make the count negative, so nothing is added. Callers must check each entry
        // for null.
        for(int i=0;i<emptyNoteCount;i++)
            medicalRecordNoteVOs.add(null);
        return medicalRecordNoteVOs;
    }

    /**
     * Counts records of a type in a date range; here null dates become empty strings, while the
     * dateless count overload passes null.
     */
    public int findMedicalRecordCountByMeasureType(PCLinkLibraryEnum.MeasurementType mType, Date startDate, Date endDate, boolean isDemoMode) {
        String measureStartDate = startDate == null ? "" : DateUtils.getDayBeginToStringObj(startDate);
        String measureEndDate = endDate == null ? "" : DateUtils.getDayEndToStringObj(endDate);
        String measureType = mType == null ? null : String.valueOf(mType.getValue());
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(measureType, measureStartDate, measureEndDate, isDemoMode);
    }

    /**
     * Joins note contents with CRLF and stops at the first null entry; notes "a" and "b", padded
     * to [a, b, null, null], give "a\r\nb".
     */
    public String findMedicalRecordNoteToString(int medicalRecordId, boolean isDemoMode) {
        List<MedicalRecordNoteVO> medicalRecordNoteVOs = findMedicalRecordNote(medicalRecordId, isDemoMode);
        StringBuilder sb = new StringBuilder();
        if (!medicalRecordNoteVOs.isEmpty()) {
            Iterator<MedicalRecordNoteVO> iter = medicalRecordNoteVOs.iterator();
            MedicalRecordNoteVO vo = null;
            if(iter.hasNext()) {
                vo = iter.next();
                // A null first entry means the record has no notes, so the empty string is
                // returned.
                if (vo == null)
                    return sb.toString();
            }
            // vo is non-null here, because the list has entries and the first one passed the null
            // check.
            sb.append(vo.getContent());
            while (iter.hasNext()) {
                MedicalRecordNoteVO nextVo = iter.next();
                // Padding nulls sit only after the real notes, so the first null marks the end of
                // the content.
                if (nextVo == null)
                    return sb.toString();
                // The separator is written before each later note, so the result has no trailing
                // line break.
                sb.append("\r\n");
                sb.append(nextVo.getContent());
            }
        }
        return sb.toString();
    }

    /**
     * 註解總數
     *
     * @param medicalRecordId 紀錄ID
     * @param isDemoMode 是否為展示模式
     * @return 註解總數
     */
    public int findMedicalRecordNoteCount(int medicalRecordId, boolean isDemoMode) {
        return mMedicalRecordNoteDao.findMedicalRecordNoteCountByMedicalRecordId(String.valueOf(medicalRecordId), isDemoMode);
    }

    //update

    /**
     * 更新紀錄是否算入統計
     *
     * @param medicalRecord 紀錄
     * @param isDemoMode 是否為展示模式
     */
    public void updateMedicalRecordRecStatus(MedicalRecord medicalRecord, boolean isDemoMode) {
        // Forwards the record model unchanged; the service adds no check or conversion before the
        // DAO write.
        mMedicalRecordDao.updateMedicalRecordRecStatus(medicalRecord, isDemoMode);
    }

    /**
     * 更新紀錄註解
     *
     * @param medicalRecord 紀錄
     * @param isDemoMode 是否為展示模式
     */
    public void updateNote(MedicalRecord medicalRecord, boolean isDemoMode) {
        // Goes through MedicalRecordDao.updateMedicalRecordContent with the record model rather
        // than through the note DAO.
        mMedicalRecordDao.updateMedicalRecordContent(medicalRecord, isDemoMode);
    }

    //delete

    /**
     * 刪除紀錄註解
     *
     * @param medicalRecordNoteId 註解ID
     * @param isDemoMode 是否為展示模式
     */
    public void deleteMedicalRecordNote(int medicalRecordNoteId, boolean isDemoMode) {
        // The note id, not the record id, is sent to the DAO as text.
        mMedicalRecordNoteDao.deleteMedicalRecordNote(String.valueOf(medicalRecordNoteId), isDemoMode);
    }

    /**
     * 刪除紀錄
     *
     * @param medicalRecordId 紀錄ID
     * @param isDemoMode 是否為展示模式
     */
    public void deleteMedicalRecord(int medicalRecordId, boolean isDemoMode) {
        // This record delete goes through the note DAO, which receives the record id as text.
        mMedicalRecordNoteDao.deleteMedicalRecord(String.valueOf(medicalRecordId), isDemoMode);
    }

    //insert
    public void insertNote(int medicalRecordId, TDLinkEnum.NoteCategory noteCategory, String st, boolean isDemoMode) {
        // Builds a new note model for the given record id; noteCategory must be non-null because
        // its getValue() is read.
        MedicalRecordNote medicalRecordNote = new MedicalRecordNote();
        medicalRecordNote.setMedicalRecordId(medicalRecordId);
        medicalRecordNote.setCategory(noteCategory.getValue());
        medicalRecordNote.setContent(st);
        mMedicalRecordNoteDao.insertMedicalRecordNote(medicalRecordNote);
    }

    /**
     * Maps one row to a value object chosen by its measurement type. Types not listed in the
     * switch leave the result null, and convertToVO then adds that null to its list.
     */
    private MedicalRecordVO convertToMedicalRecordVO(MedicalRecord medicalRecord) {
        MedicalRecordVO medicalRecordVO = null;
        // Every branch copies the same six common fields (id, measure date, status, data system
        // id, extension id, content) before setting type-specific values.
        switch (medicalRecord.getMeasurementType()) {
            case 1:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
                // Types 1 and 90 to 95 share this case. Only type 1 builds a BGRecordVO and breaks
                // out here, so the ExtraBGRecordVO code below runs only for 90 to 95.
                if(medicalRecord.getMeasurementType() == 1) {
                    medicalRecordVO = new BGRecordVO();
                    medicalRecordVO.setMedicalRecordId(medicalRecord.getId());
                    // The stored date-time is handed to Date's constructor, which reads it as
                    // milliseconds since the epoch.
                    medicalRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
                    medicalRecordVO.setRecStatus(medicalRecord.getRecStatus());
                    medicalRecordVO.setDataSysId(medicalRecord.getDataSysId());
                    medicalRecordVO.setExtensionId(medicalRecord.getExtensionId());
                    medicalRecordVO.setContent(medicalRecord.getContent());
                    ((BGRecordVO) medicalRecordVO).setGlucose(medicalRecord.getValue1());
                    ((BGRecordVO) medicalRecordVO).setSlot(MedicalRecordUtils.getBloodGlucoseType((int)medicalRecord.getValue4()));
                    ((BGRecordVO) medicalRecordVO).setMeasurementType(MedicalRecordUtils.getMType(medicalRecord.getMeasurementType()));
                    ((BGRecordVO) medicalRecordVO).setType1(MedicalRecordUtils.getBloodGlucoseType(medicalRecord.getType1()));
                    ((BGRecordVO) medicalRecordVO).setType2(MedicalRecordUtils.getBloodGlucoseType(medicalRecord.getType2()));
                    // Without this break, type 1 would fall through and be replaced by an
                    // ExtraBGRecordVO.
                    break;
                }

                // ExtraBGRecordVO takes value1, type1, low, high and valueState; unlike BGRecordVO
                // it sets no slot and no type2.
                medicalRecordVO = new ExtraBGRecordVO();
                medicalRecordVO.setMedicalRecordId(medicalRecord.getId());
                medicalRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
                medicalRecordVO.setRecStatus(medicalRecord.getRecStatus());
                medicalRecordVO.setDataSysId(medicalRecord.getDataSysId());
                medicalRecordVO.setExtensionId(medicalRecord.getExtensionId());
                medicalRecordVO.setContent(medicalRecord.getContent());
                ((ExtraBGRecordVO) medicalRecordVO).setValue(medicalRecord.getValue1());
                ((ExtraBGRecordVO) medicalRecordVO).setMeasurementType(MedicalRecordUtils.getMType(medicalRecord.getMeasurementType()));
                ((ExtraBGRecordVO) medicalRecordVO).setType1(MedicalRecordUtils.getBloodGlucoseType(medicalRecord.getType1()));
                ((ExtraBGRecordVO) medicalRecordVO).setLow(medicalRecord.getLow());
                ((ExtraBGRecordVO) medicalRecordVO).setHigh(medicalRecord.getHigh());
                ((ExtraBGRecordVO) medicalRecordVO).setValueState(medicalRecord.getValueState());
                break;
            // Blood pressure reads systolic, diastolic and pulse from value1 to value3 and IHB
            // from value4; avg is true only when value5 is above zero, so 0 gives false.
            case 2:
                medicalRecordVO = new BPRecordVO();
                medicalRecordVO.setMedicalRecordId(medicalRecord.getId());
                medicalRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
                medicalRecordVO.setRecStatus(medicalRecord.getRecStatus());
                medicalRecordVO.setDataSysId(medicalRecord.getDataSysId());
                medicalRecordVO.setExtensionId(medicalRecord.getExtensionId());
                medicalRecordVO.setContent(medicalRecord.getContent());
                ((BPRecordVO) medicalRecordVO).setSystolic(medicalRecord.getValue1());
                ((BPRecordVO) medicalRecordVO).setDiastolic(medicalRecord.getValue2());
                ((BPRecordVO) medicalRecordVO).setPulse(medicalRecord.getValue3());
                ((BPRecordVO) medicalRecordVO).setIHB(medicalRecord.getValue4());
                ((BPRecordVO) medicalRecordVO).setAvg(medicalRecord.getValue5() > 0);
                break;
            // Weight reads value1 as weight and value3 as BMI; value2 is not read.
            case 8:
                medicalRecordVO = new WeightRecordVO();
                medicalRecordVO.setMedicalRecordId(medicalRecord.getId());
                medicalRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
                medicalRecordVO.setRecStatus(medicalRecord.getRecStatus());
                medicalRecordVO.setDataSysId(medicalRecord.getDataSysId());
                medicalRecordVO.setExtensionId(medicalRecord.getExtensionId());
                medicalRecordVO.setContent(medicalRecord.getContent());
                ((WeightRecordVO) medicalRecordVO).setWeight(medicalRecord.getValue1());
                ((WeightRecordVO) medicalRecordVO).setBMI(medicalRecord.getValue3());
                break;
            // Types 60 and 61 both become a TMRecordVO holding value1.
            case 60:
            case 61:
                medicalRecordVO = new TMRecordVO();
                medicalRecordVO.setMedicalRecordId(medicalRecord.getId());
                medicalRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
                medicalRecordVO.setRecStatus(medicalRecord.getRecStatus());
                medicalRecordVO.setDataSysId(medicalRecord.getDataSysId());
                medicalRecordVO.setExtensionId(medicalRecord.getExtensionId());
                medicalRecordVO.setContent(medicalRecord.getContent());
                ((TMRecordVO) medicalRecordVO).setTM(medicalRecord.getValue1());
                break;
            // PO and pulse are cast to int from value1 and value2.
            case 7:
                medicalRecordVO = new PORecordVO();
                medicalRecordVO.setMedicalRecordId(medicalRecord.getId());
                medicalRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
                medicalRecordVO.setRecStatus(medicalRecord.getRecStatus());
                medicalRecordVO.setDataSysId(medicalRecord.getDataSysId());
                medicalRecordVO.setExtensionId(medicalRecord.getExtensionId());
                medicalRecordVO.setContent(medicalRecord.getContent());
                ((PORecordVO) medicalRecordVO).setPO((int) medicalRecord.getValue1());
                ((PORecordVO) medicalRecordVO).setPulse((int) medicalRecord.getValue2());
              break;
        }
        // Null when the type matched no case.
        return medicalRecordVO;
    }

    /**
     * Convert to MedicalRecordVO list.
     *
     * @param medicalRecords the medical records
     * @return the list
     */
    private List<MedicalRecordVO> convertToVO(List<MedicalRecord> medicalRecords) {
        // An empty input gives an empty list; otherwise there is one entry per row, in the order
        // the DAO returned them.
        List<MedicalRecordVO> medicalRecordVOs = new ArrayList<>();
        for (MedicalRecord medicalRecord : medicalRecords) {
            medicalRecordVOs.add(convertToMedicalRecordVO(medicalRecord));
        }
        return medicalRecordVOs;
    }
}
