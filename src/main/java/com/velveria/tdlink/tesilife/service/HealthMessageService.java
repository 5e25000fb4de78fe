/*
 * Gives callers health-message rows from HealthMessageDao. It turns optional dates into the
 * strings the DAO expects and otherwise passes lists and models through unchanged. One shared
 * instance can be made with newInstance, and the single-row latest lookup returns null when the
 * DAO finds nothing.
 */
package com.velveria.tdlink.tesilife.service;

import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.tesilife.dao.HealthMessageDao;
import com.velveria.tdlink.tesilife.model.HealthMessage;
import com.velveria.tdlink.tesilife.util.DateUtils;

import java.util.Date;
import java.util.List;

public class HealthMessageService {
    private HealthMessageDao mDao;

    /**
     * Shared instance; null until newInstance first runs.
     */
    private static HealthMessageService sService;
    /**
     * The first call builds the instance over the given database; later calls return that instance
     * and ignore their argument.
     */
    static public synchronized HealthMessageService newInstance(SQLiteDatabase sqLiteDatabase) {
        if (sService == null){
            sService = new HealthMessageService(sqLiteDatabase);
        }
        return sService;
    }

    /**
     * Instantiates a new Health message service.
     *
     * @param sqLiteDatabase the sq lite database
     */
    public HealthMessageService(SQLiteDatabase sqLiteDatabase) {
        // The DAO is bound to the constructor's database for the life of this service.
        mDao = new HealthMessageDao(sqLiteDatabase);
    }

    /**
     * 尋找最新的紀錄
     *
     * @return 達成條件的紀錄，其中只有一筆紀錄
     */
    public HealthMessage findLastestRecord(){
        List<HealthMessage> records = mDao.findLastestRecord();
        // Only the first row of the DAO result is returned; an empty list gives null.
        return records.size() > 0 ? records.get(0) : null;
    }

    /**
     * 依日期區間尋找最新的紀錄
     *
     * @param startDate 日期開始區間
     * @param endDate 日期結束區間
     * @return 達成條件的紀錄
     */
    public List<HealthMessage> findLastestRecord(Date startDate, Date endDate) {
        // Null dates become empty strings; other dates go through the DateUtils day-begin and
        // day-end helpers before the DAO call.
        String measureStartDate = startDate == null ? "" : DateUtils.getDayBeginToStringObj(startDate);
        String measureEndDate = endDate == null ? "" : DateUtils.getDayEndToStringObj(endDate);
        List<HealthMessage> medicalRecords = mDao.findLastestRecord(measureStartDate, measureEndDate);
        return medicalRecords;
    }

    /**
     * 尋找紀錄(有顯示的)
     *
     * @return 達成條件的紀錄
     */
    public List<HealthMessage> findShownRecords() {
        // This and the next two list methods return the DAO list as is, each from a different DAO
        // query.
        List<HealthMessage> medicalRecords = mDao.findShownRecords();
        return medicalRecords;
    }

    /**
     * 尋找紀錄(要通知的)
     *
     * @return 達成條件的紀錄
     */
    public List<HealthMessage> findLogicRecords() {
        List<HealthMessage> medicalRecords = mDao.findLogicRecords();
        return medicalRecords;
    }

    /**
     * 尋找紀錄(所有的紀錄)
     *
     * @return 達成條件的紀錄
     */
    public List<HealthMessage> findRecords() {
        List<HealthMessage> medicalRecords = mDao.findRecords();
        return medicalRecords;
    }

    /**
     * 依日期區間尋找紀錄
     *
     * @param startDate 日期開始區間
     * @param endDate 日期結束區間
     * @return 達成條件的紀錄
     */
    public List<HealthMessage> findRecord(Date startDate, Date endDate) {
        // Same date handling as the latest-record overload, but reads through findRecordByDate.
        String measureStartDate = startDate == null ? "" : DateUtils.getDayBeginToStringObj(startDate);
        String measureEndDate = endDate == null ? "" : DateUtils.getDayEndToStringObj(endDate);
        List<HealthMessage> medicalRecords = mDao.findRecordByDate(measureStartDate, measureEndDate);
        return medicalRecords;
    }

    /**
     * 依ID尋找紀錄
     *
     * @param medicalRecordId 紀錄ID
     * @param isDemoMode 是否為展示模式
     * @return the record by id
     */
    public HealthMessage findRecordById(int medicalRecordId, boolean isDemoMode) {
        // The id is sent to the DAO as text, and a missing row gives null.
        HealthMessage medicalRecord = mDao.findRecordById(String.valueOf(medicalRecordId));
        return medicalRecord == null ? null : medicalRecord;
    }

    /**
     * 紀錄總數
     *
     * @return 紀錄總數
     */
    public int findRecordCount() {
        // Passes null for both dates, while the date overload passes empty strings for missing
        // ones.
        return mDao.findRecordCountByDate(null, null);
    }

    /**
     * 紀錄總數
     *
     * @param startDate 日期開始區間
     * @param endDate 日期結束區間
     * @return 紀錄總數
     */
    public int findRecordCount(Date startDate, Date endDate) {
        String measureStartDate = startDate == null ? "" : DateUtils.getDayBeginToStringObj(startDate);
        String measureEndDate = endDate == null ? "" : DateUtils.getDayEndToStringObj(endDate);
        // Counts rows within the date strings built above.
        return mDao.findRecordCountByDate(measureStartDate, measureEndDate);
    }

    /**
     * 新增
     *
     * @param medicalRecord 紀錄
     */
    public void insertRecord(HealthMessage medicalRecord) {
        // Forwards the model to the DAO with no check or conversion.
        mDao.insertRecord(medicalRecord);
    }

    /**
     * 修改
     *
     * @param medicalRecord 紀錄
     */
    public void updateRecordContent(HealthMessage medicalRecord) {
        mDao.updateRecordContent(medicalRecord);
    }

    /**
     * 刪除
     *
     * @param medicalRecordId 紀錄ID
     */
    public void deleteRecord(int medicalRecordId) {
        // The id is sent to the DAO as text.
        mDao.deleteRecord(String.valueOf(medicalRecordId));
    }
}
