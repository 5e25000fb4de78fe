/*
 * Reads, counts, inserts and deletes notes in the medical_record_note table, where every row
 * carries an isdemo value of 1 or 0 that keeps demo notes apart from real ones. Each delete method
 * builds a column-to-value condition map and passes it to the inherited delete. Each query builds
 * SQL that begins with WHERE 1 = 1, appends optional filters with AND, collects bound values in
 * the same order as their placeholders, and reads rows back through findByRawQuery.
 */
package com.velveria.tdlink.tesilife.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velveria.tdlink.tesilife.model.MedicalRecordNote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 醫療紀錄記事資料存取物件
 *
 */
public class MedicalRecordNoteDao extends AbstractDao {
    public MedicalRecordNoteDao(SQLiteDatabase sdb) {
        // Gives the inherited insert and delete helpers the medical_record_note table to act on.
        super(sdb, "medical_record_note");
    }

    /**
     * 刪除指定編號的醫療紀錄記事資料
     *
     * @param medicalRecordNoteId 醫療紀錄記事編號，為空則不刪除
     * @param isDemo              Demo資料註記
     */
    public void deleteMedicalRecordNote(String medicalRecordNoteId, boolean isDemo) {
        // 1.封裝刪除條件
        HashMap<String, String> conditionMap = new HashMap<>();

        // Demo資料註記
        conditionMap.put("isdemo", isDemo ? "1" : "0");

        // 醫療紀錄記事ID
        if (!TextUtils.isEmpty(medicalRecordNoteId)) {
            // The isdemo entry is put in the map first, but delete runs only inside this branch,
            // so a null or empty id deletes nothing instead of wiping every note with that demo
            // flag.
            conditionMap.put("_id", medicalRecordNoteId);
            // 2.執行刪除資料
            delete(conditionMap);
        }
    }

    /**
     * 刪除指定醫療紀錄編號的紀錄資料
     *
     * @param medicalRecordId 醫療紀錄編號，為空則不刪除
     * @param isDemo          Demo資料註記
     */
    public void deleteMedicalRecord(String medicalRecordId, boolean isDemo) {
        // 1.封裝刪除條件
        HashMap<String, String> conditionMap = new HashMap<>();

        // Demo資料註記
        conditionMap.put("isdemo", isDemo ? "1" : "0");

        // 醫療紀錄ID
        if (!TextUtils.isEmpty(medicalRecordId)) {
            // Clears all notes belonging to one medical record. As with the note delete, an empty
            // record id skips the call instead of matching every note of that demo flag.
            conditionMap.put("medical_record_id", medicalRecordId);
            // 2.執行刪除資料
            delete(conditionMap);
        }
    }

    /**
     * 刪除所有示範用記錄
     */
    public void deleteAllDemoRecord() {
        // 1.封裝刪除條件
        HashMap<String, String> conditionMap = new HashMap<>();
        conditionMap.put("isdemo", "1");

        // 2.執行刪除資料
        delete(conditionMap);
    }

    /**
     * 刪除所有紀錄
     *
     * @param isDemo 是否為Demo記錄
     */
    public void deleteAllRecord(boolean isDemo) {
        // 1.封裝刪除條件
        HashMap<String, String> conditionMap = new HashMap<>();
        // With false this matches isdemo = 0, so every real note is removed and demo notes stay;
        // with true it does the same as deleteAllDemoRecord.
        conditionMap.put("isdemo", isDemo ? "1" : "0");

        // 2.執行刪除資料
        delete(conditionMap);
    }

    /**
     * 透過醫療紀錄ID查詢資料
     *
     * @param medicalRecordId 醫療紀錄ID，為空則不做查詢條件
     * @param isDemo          Demo資料註記
     * @return 醫療紀錄記事清單
     */
    public List<MedicalRecordNote> findMedicalRecordNoteByMedicalRecordId(String medicalRecordId, boolean isDemo) {
        // 1.預先準備變數
        List<String> args = new ArrayList<>();
        // These names must also appear in the getColumnIndexOrThrow lookups below; a lookup for a
        // column missing from the SELECT throws IllegalArgumentException.
        List<String> targetColumns = new ArrayList<>();
        targetColumns.add("_id");
        targetColumns.add("medical_record_id");
        targetColumns.add("category");
        targetColumns.add("content");
        targetColumns.add("isdemo");

        // 2.封裝要查詢的結果
        String columns = convertColumns(
                targetColumns
        );

        // 3.產生SQL指令
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + columns);
        sql.append(" FROM medical_record_note");
        // WHERE 1 = 1 lets every later filter start with AND, whether or not an earlier filter was
        // added.
        sql.append(" WHERE 1 = 1 ");

        // 醫療紀錄ID
        if (!TextUtils.isEmpty(medicalRecordId)) {
            sql.append(" AND medical_record_id = ? ");
            args.add(medicalRecordId);
        }

        // Demo資料註記
        sql.append(" AND isdemo = ? ");
        // Arguments follow placeholder order. For record id "7" with demo false, args is ["7",
        // "0"]. With an empty id, args is only ["0"] and the query returns the notes of every
        // record.
        args.add(isDemo ? "1" : "0");

        // 3.執行查詢
        Cursor c = findByRawQuery(sql.toString(), args);

        // 4.解析查詢結果
        List<MedicalRecordNote> result = new ArrayList<>();
        MedicalRecordNote obj;
        // The cursor starts before its first row, so moveToNext visits each row once, and an empty
        // result returns an empty list.
        while (c.moveToNext()) {
            obj = new MedicalRecordNote();
            obj.setId(c.getInt(c.getColumnIndexOrThrow("_id")));
            obj.setMedicalRecordId(c.getInt(c.getColumnIndexOrThrow("medical_record_id")));
            obj.setCategory(c.getInt(c.getColumnIndexOrThrow("category")));
            obj.setContent(c.getString(c.getColumnIndexOrThrow("content")));
            obj.setIsDemo(c.getInt(c.getColumnIndexOrThrow("isdemo")));
            result.add(obj);
        }

        // 5.結束，釋放資源
        c.close();

        // 6.回應結果
        return result;
    }

    /**
     * 透過醫療紀錄ID查詢資料筆數
     *
     * @param medicalRecordId 醫療紀錄ID，為空則不做查詢條件
     * @param isDemo          Demo資料註記
     * @return 資料筆數
     */
    public int findMedicalRecordNoteCountByMedicalRecordId(final String medicalRecordId, final boolean isDemo) {
        // 1.預先準備變數
        List<String> args = new ArrayList<>();

        // 2.產生SQL指令
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT COUNT(*) AS _count");
        sql.append(" FROM medical_record_note");
        sql.append(" WHERE 1 = 1 ");

        // 醫療紀錄ID
        if (!TextUtils.isEmpty(medicalRecordId)) {
            sql.append(" AND medical_record_id = ? ");
            args.add(medicalRecordId);
        }

        // Demo資料註記
        sql.append(" AND isdemo = ? ");
        args.add(isDemo ? "1" : "0");

        // 3.執行查詢
        Cursor c = findByRawQuery(sql.toString(), args);
        // COUNT(*) always yields exactly one row, even when nothing matches, so moveToFirst lands
        // on it and the method returns 0 for no matches.
        c.moveToFirst();

        // 4.解析查詢結果
        int _count = c.getInt(c.getColumnIndexOrThrow("_count"));

        // 5.結束，釋放資源
        c.close();

        // 6.回應結果
        return _count;
    }

    /**
     * 新增醫療紀錄記事
     *
     * @param note MedicalRecordNote
     */
    public void insertMedicalRecordNote(final MedicalRecordNote note) {
        // 1.封裝要新增的資料
        HashMap<String, Object> fieldDataMap = new HashMap<>();
        // _id is left out of the map, so the note's own id is never written; isdemo is taken from
        // the note itself rather than from a parameter.
        fieldDataMap.put("medical_record_id", note.getMedicalRecordId());
        fieldDataMap.put("category", note.getCategory());
        fieldDataMap.put("content", note.getContent());
        fieldDataMap.put("isdemo", note.getIsDemo());

        // 2.執行新增資料
        insert(fieldDataMap);
    }
}
