package com.velveria.tdlink.tesilife.service;

import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.tesilife.dao.Hba1cDao;
import com.velveria.tdlink.tesilife.model.Hba1c;
import com.velveria.tdlink.tesilife.util.DateUtils;

import java.util.Date;
import java.util.List;

public class Hba1cService {

    /**
     * The Hba1c DAO.
     */
    private Hba1cDao mDao;

    private static Hba1cService sService;
    /**
     * Only the first call builds the instance. Later calls return that same object and ignore
     * their database and isDemoMode arguments. The method is synchronized so that two threads
     * cannot both build one.
     */
    static public synchronized Hba1cService newInstance(SQLiteDatabase sqLiteDatabase, boolean isDemoMode) {
        if (sService == null){
            sService = new Hba1cService(sqLiteDatabase, isDemoMode);
        }
        return sService;
    }

    /**
     * Instantiates a new Hba1c service.
     *
     * @param sqLiteDatabase the sq lite database
     */
    public Hba1cService(SQLiteDatabase sqLiteDatabase, boolean isDemoMode) {
        mDao = new Hba1cDao(sqLiteDatabase);
    }

    /**
     * 尋找最新的紀錄
     *
     * @param isDemoMode 是否為展示模式
     * @return 達成條件的紀錄，其中只有一筆紀錄
     */
    public Hba1c findLastestRecord(boolean isDemoMode){
        List<Hba1c> records = mDao.findLastestRecord(isDemoMode);
        // Returns only the first row from the DAO, or null when it returns none.
        return records.size() > 0 ? records.get(0) : null;
    }

    /**
     * 依日期區間尋找最新的紀錄
     *
     * @param startDate 日期開始區間
     * @param endDate 日期結束區間
     * @param isDemoMode 是否為展示模式
     * @return 達成條件的紀錄
     */
    public List<Hba1c> findLastestRecord(Date startDate, Date endDate, boolean isDemoMode) {
        // Missing bounds become empty strings. A given date is widened to the start or end of its
        // day, so one date for both bounds covers that whole day.
        String measureStartDate = startDate == null ? "" : DateUtils.getDayBeginToStringObj(startDate);
        String measureEndDate = endDate == null ? "" : DateUtils.getDayEndToStringObj(endDate);
        List<Hba1c> medicalRecords = mDao.findLastestRecord(measureStartDate, measureEndDate, isDemoMode);
        return medicalRecords;
    }

    /**
     * 尋找紀錄
     *
     * @param isDemoMode 是否為展示模式
     * @return 達成條件的紀錄
     */
    public List<Hba1c> findRecord(boolean isDemoMode) {
        List<Hba1c> medicalRecords = mDao.findRecord(isDemoMode);
        return medicalRecords;
    }

    /**
     * 依日期區間尋找紀錄
     *
     * @param startDate 日期開始區間
     * @param endDate 日期結束區間
     * @param isDemoMode 是否為展示模式
     * @return 達成條件的紀錄
     */
    public List<Hba1c> findRecord(Date startDate, Date endDate, boolean isDemoMode) {
        String measureStartDate = startDate == null ? "" : DateUtils.getDayBeginToStringObj(startDate);
        String measureEndDate = endDate == null ? "" : DateUtils.getDayEndToStringObj(endDate);
        List<Hba1c> medicalRecords = mDao.findRecordByDate(measureStartDate, measureEndDate, isDemoMode);
        return medicalRecords;
    }

    /**
     * 依ID尋找紀錄
     *
     * @param medicalRecordId 紀錄ID
     * @param isDemoMode 是否為展示模式
     * @return the record by id
     */
    public Hba1c findRecordById(int medicalRecordId, boolean isDemoMode) {
        // The id reaches the DAO as a decimal string, and a missing row yields null.
        Hba1c medicalRecord = mDao.findRecordById(String.valueOf(medicalRecordId), isDemoMode);
        return medicalRecord == null ? null : medicalRecord;
    }

    /**
     * 紀錄總數
     *
     * @param isDemoMode 是否為展示模式
     * @return 紀錄總數
     */
    public int findRecordCount(boolean isDemoMode) {
        // Both bounds are sent as null here, whereas the dated overload sends empty strings for
        // missing dates.
        return mDao.findRecordCountByDate(null, null, isDemoMode);
    }

    /**
     * 紀錄總數
     *
     * @param startDate 日期開始區間
     * @param endDate 日期結束區間
     * @param isDemoMode 是否為展示模式
     * @return 紀錄總數
     */
    public int findRecordCount(Date startDate, Date endDate, boolean isDemoMode) {
        String measureStartDate = startDate == null ? "" : DateUtils.getDayBeginToStringObj(startDate);
        String measureEndDate = endDate == null ? "" : DateUtils.getDayEndToStringObj(endDate);
        return mDao.findRecordCountByDate(measureStartDate, measureEndDate, isDemoMode);
    }

    /**
     * 新增
     *
     * @param medicalRecord 紀錄
     */
    public void insertRecord(Hba1c medicalRecord) {
        mDao.insertRecord(medicalRecord);
    }

    /**
     * 修改
     *
     * @param medicalRecord 紀錄
     */
    public void updateRecordContent(Hba1c medicalRecord) {
        mDao.updateRecordContent(medicalRecord);
    }

    /**
     * 刪除
     *
     * @param medicalRecordId 紀錄ID
     */
    public void deleteRecord(int medicalRecordId) {
        mDao.deleteRecord(String.valueOf(medicalRecordId));
    }
}
