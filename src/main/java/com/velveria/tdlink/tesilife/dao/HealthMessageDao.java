/*
 * Reads and writes rows of the message table through the inherited AbstractDao helpers, mapping
 * the nine columns from setAllRecordColumns onto HealthMessage objects. Each finder builds SQL
 * from WHERE 1 = 1 plus optional AND clauses, collecting bound values in selectionArgs in
 * placeholder order. It runs the query with findByRawQuery and copies each cursor row field by
 * field. The shown and logic columns serve as the only non-date filters, chosen through the
 * private findRecords switch. Writes pass column-to-value maps to the inherited insert, update and
 * delete, and insertRecords groups inserts in one transaction on the shared mDb.
 */
package com.velveria.tdlink.tesilife.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velveria.tdlink.tesilife.model.HealthMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HealthMessageDao extends AbstractDao {

    public HealthMessageDao(SQLiteDatabase db) {
        super(db, "message");
    }

    /**
     * Returns the newest message overall, as a list of zero or one element.
     */
    public List<HealthMessage> findLastestRecord() {
        return findLastestRecord(null, null);
    }

    /**
     * Both m_datetime bounds are optional and inclusive, and each is skipped when null or empty.
     * ORDER BY m_datetime DESC with LIMIT 1 keeps only the newest match. For example, two null
     * bounds give just WHERE 1 = 1 with an empty argument list.
     */
    public List<HealthMessage> findLastestRecord(String measureStartDate, String measureEndDate) {
        // query
        List<String> selectionArgs = new ArrayList<String>();

        List<String> columns = setAllRecordColumns();
        String column = convertColumns(columns);
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + column);
        sql.append(" FROM message");
        // 1 = 1 is always true, so every optional filter can start with AND.
        sql.append(" WHERE 1 = 1 ");
        if(!TextUtils.isEmpty(measureStartDate)) {
            sql.append(" AND m_datetime >= ? ");
            selectionArgs.add(measureStartDate);
        }
        if(!TextUtils.isEmpty(measureEndDate)) {
            sql.append(" AND m_datetime <= ? ");
            selectionArgs.add(measureEndDate);
        }
        sql.append(" ORDER BY m_datetime DESC ");
        sql.append(" LIMIT 1 ");

        Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

        List<HealthMessage> healthMessages = new ArrayList<HealthMessage>();
        // Columns are read by name, so each one must appear in setAllRecordColumns or
        // getColumnIndexOrThrow throws. value and url are read as strings, m_datetime as a long
        // and the rest as ints.
        while (cursor.moveToNext()) {

            HealthMessage healthMessage=new HealthMessage();
            healthMessage.setId(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "_id"
            )));

            healthMessage.setDateTime(cursor.getLong(cursor.getColumnIndexOrThrow(
                    "m_datetime"
            )));

            healthMessage.setValue(cursor.getString(cursor.getColumnIndexOrThrow(
                    "value"
            )));

            healthMessage.setResId(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "res_id"
            )));

            healthMessage.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(
                    "url"
            )));

            healthMessage.setShown(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "shown"
            )));

            healthMessage.setViewed(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "viewed"
            )));

            healthMessage.setSender(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "sender"
            )));

            healthMessage.setLogic(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "logic"
            )));

            healthMessages.add(healthMessage);
        }
        cursor.close();

        return healthMessages;
    }

    /**
     * Returns messages whose shown column equals 1, newest first, whatever logic holds.
     */
    public List<HealthMessage> findShownRecords(){
        return findRecords(1,0);
    }

    /**
     * Returns messages whose logic column is anything but 0, newest first, whatever shown holds.
     */
    public List<HealthMessage> findLogicRecords(){
        return findRecords(0,1);
    }
    /**
     * Returns every message, newest first, with neither filter applied.
     */
    public List<HealthMessage> findRecords(){
        return findRecords(0,0);
    }


    /**
     * Each argument is a switch where only the value 1 adds a filter; any other value leaves that
     * column unfiltered, so shown 0 does not select rows with shown = 0. For example, (1, 1)
     * yields WHERE 1 = 1 AND shown = ? AND logic != 0 with args ["1"].
     */
    private List<HealthMessage> findRecords(int shown, int logic) {
        // query
        List<String> selectionArgs = new ArrayList<String>();

        List<String> columns = setAllRecordColumns();
        String column = convertColumns(columns);
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + column);
        sql.append(" FROM message");
        sql.append(" WHERE 1 = 1 ");

        if(shown==1) {
            sql.append(" AND shown = ? ");
            // Always bound as "1", since that is the only value that reaches this branch.
            selectionArgs.add(String.valueOf(shown));
        }

        // Adds no placeholder, so selectionArgs is unchanged. Rows with NULL logic also drop out,
        // because NULL != 0 is not true in SQL.
        if (logic==1)
            sql.append(" AND logic != 0 ");

        sql.append(" ORDER BY m_datetime DESC ");

        Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

        List<HealthMessage> healthMessages = new ArrayList<HealthMessage>();
        // The list keeps the cursor's order, so callers get the newest m_datetime first.
        while (cursor.moveToNext()) {
            HealthMessage healthMessage=new HealthMessage();
            healthMessage.setId(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "_id"
            )));

            healthMessage.setDateTime(cursor.getLong(cursor.getColumnIndexOrThrow(
                    "m_datetime"
            )));

            healthMessage.setValue(cursor.getString(cursor.getColumnIndexOrThrow(
                    "value"
            )));

            healthMessage.setResId(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "res_id"
            )));

            healthMessage.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(
                    "url"
            )));

            healthMessage.setShown(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "shown"
            )));

            healthMessage.setViewed(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "viewed"
            )));

            healthMessage.setSender(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "sender"
            )));

            healthMessage.setLogic(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "logic"
            )));

            healthMessages.add(healthMessage);
        }
        cursor.close();

        return healthMessages;
    }

    /**
     * Returns null when no row matches. With a null or empty id no _id filter is added and the
     * first row of the table is read.
     */
    public HealthMessage findRecordById(String id) {
        // query
        List<String> selectionArgs = new ArrayList<String>();

        List<String> columns = setAllRecordColumns();
        String column = convertColumns(columns);
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + column);
        sql.append(" FROM message");
        sql.append(" WHERE 1 = 1 ");

        if(!TextUtils.isEmpty(id)) {
            sql.append(" AND _id = ? ");
            selectionArgs.add(id);
        }

        Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);
        // An empty result closes the cursor and returns null. The query has no ORDER BY, so
        // without an id the row read is whichever SQLite returns first.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        HealthMessage healthMessage=new HealthMessage();
        healthMessage.setId(cursor.getInt(cursor.getColumnIndexOrThrow(
                "_id"
        )));

        healthMessage.setDateTime(cursor.getLong(cursor.getColumnIndexOrThrow(
                "m_datetime"
        )));

        healthMessage.setValue(cursor.getString(cursor.getColumnIndexOrThrow(
                "value"
        )));

        healthMessage.setResId(cursor.getInt(cursor.getColumnIndexOrThrow(
                "res_id"
        )));

        healthMessage.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(
                "url"
        )));

        healthMessage.setShown(cursor.getInt(cursor.getColumnIndexOrThrow(
                "shown"
        )));

        healthMessage.setViewed(cursor.getInt(cursor.getColumnIndexOrThrow(
                "viewed"
        )));

        healthMessage.setSender(cursor.getInt(cursor.getColumnIndexOrThrow(
                "sender"
        )));

        healthMessage.setLogic(cursor.getInt(cursor.getColumnIndexOrThrow(
                "logic"
        )));

        cursor.close();

        return healthMessage;
    }

    /**
     * Returns every message in the optional inclusive m_datetime range, ordered by _id descending
     * rather than by date. The order can therefore differ from the m_datetime order used by
     * findLastestRecord and findRecords.
     */
    public List<HealthMessage> findRecordByDate(String measureStartDate, String measureEndDate) {

        // query
        List<String> selectionArgs = new ArrayList<String>();

        List<String> columns = setAllRecordColumns();
        String column = convertColumns(columns);
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + column);
        sql.append(" FROM message");
        sql.append(" WHERE 1 = 1 ");
        if(!TextUtils.isEmpty(measureStartDate)) {
            sql.append(" AND m_datetime >= ? ");
            selectionArgs.add(measureStartDate);
        }
        if(!TextUtils.isEmpty(measureEndDate)) {
            sql.append(" AND m_datetime <= ? ");
            selectionArgs.add(measureEndDate);
        }
        sql.append(" ORDER BY _id DESC ");

        Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

        List<HealthMessage> healthMessages = new ArrayList<HealthMessage>();
        while (cursor.moveToNext()) {
            HealthMessage healthMessage=new HealthMessage();
            healthMessage.setId(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "_id"
            )));

            healthMessage.setDateTime(cursor.getLong(cursor.getColumnIndexOrThrow(
                    "m_datetime"
            )));

            healthMessage.setValue(cursor.getString(cursor.getColumnIndexOrThrow(
                    "value"
            )));

            healthMessage.setResId(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "res_id"
            )));

            healthMessage.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(
                    "url"
            )));

            healthMessage.setShown(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "shown"
            )));

            healthMessage.setViewed(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "viewed"
            )));

            healthMessage.setSender(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "sender"
            )));

            healthMessage.setLogic(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "logic"
            )));

            healthMessages.add(healthMessage);
        }
        cursor.close();

        return healthMessages;
    }

    /**
     * Counts messages in the optional inclusive m_datetime range, with the same null-or-empty
     * rules as findRecordByDate.
     */
    public int findRecordCountByDate(String startDate, String endDate) {

        // query
        List<String> selectionArgs = new ArrayList<String>();

        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT COUNT(*) AS _count");
        sql.append(" FROM message");
        sql.append(" WHERE 1 = 1 ");
        if(!TextUtils.isEmpty(startDate)) {
            sql.append(" AND m_datetime >= ? ");
            selectionArgs.add(startDate);
        }
        if(!TextUtils.isEmpty(endDate)) {
            sql.append(" AND m_datetime <= ? ");
            selectionArgs.add(endDate);
        }

        Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

        // COUNT(*) with no GROUP BY always yields one row, so moveToFirst succeeds even with no
        // matches and the count reads as 0.
        cursor.moveToFirst();
        int totalCount = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        cursor.close();
        return totalCount;
    }

    /**
     * Eight columns are written and _id is left out, so getId() has no effect on an insert.
     */
    public void insertRecord(HealthMessage healthMessage) {
        // execute
        HashMap<String, Object> fieldDataMap = new HashMap<String, Object>();
        fieldDataMap.put("m_datetime", healthMessage.getDateTime());
        fieldDataMap.put("value", healthMessage.getValue());
        fieldDataMap.put("res_id", healthMessage.getResId());
        fieldDataMap.put("url", healthMessage.getUrl());
        fieldDataMap.put("shown", healthMessage.getShown());
        fieldDataMap.put("viewed", healthMessage.getViewed());
        fieldDataMap.put("sender", healthMessage.getSender());
        fieldDataMap.put("logic", healthMessage.getLogic());

        insert(fieldDataMap);
    }

    /**
     * All inserts run in one transaction. A throw from any insertRecord skips
     * setTransactionSuccessful, and endTransaction in the finally rolls back every insert of this
     * call. An empty list commits nothing.
     */
    public void insertRecords(List<HealthMessage> healthMessages) {
        // execute
        try
        {
            mDb.beginTransaction();
            for(HealthMessage healthMessage : healthMessages) {
                insertRecord(healthMessage);
            }
            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }
    }

    /**
     * Rewrites all eight data columns from the object. A caller changing one field, such as
     * viewed, must pass an object that still holds the other current values, or they are
     * overwritten.
     */
    public void updateRecordContent(HealthMessage healthMessage) {
        // execute
        Map<String, Object> updatedFieldMap = new HashMap<String, Object>();
        updatedFieldMap.put("value", healthMessage.getValue());
        updatedFieldMap.put("res_id", healthMessage.getResId());
        updatedFieldMap.put("url", healthMessage.getUrl());
        updatedFieldMap.put("m_datetime", healthMessage.getDateTime());
        updatedFieldMap.put("shown", healthMessage.getShown());
        updatedFieldMap.put("viewed", healthMessage.getViewed());
        updatedFieldMap.put("sender", healthMessage.getSender());
        updatedFieldMap.put("logic", healthMessage.getLogic());

        Map<String, String> whereConditionMap = new HashMap<String, String>();
        // Only _id selects the row, so every column but _id can change in this call.
        whereConditionMap.put("_id", String.valueOf(healthMessage.getId()));

        update(updatedFieldMap, whereConditionMap);

    }

    /**
     * Builds the SELECT list shared by every finder; the mapping code reads these same names back.
     */
    private List<String> setAllRecordColumns() {
        List<String> columns = new ArrayList<String>();
        columns.add("_id");
        columns.add("m_datetime");
        columns.add("value");
        columns.add("res_id");
        columns.add("url");
        columns.add("shown");
        columns.add("viewed");
        columns.add("sender");
        columns.add("logic");
        return columns;
    }

    /**
     * Passes no conditions: it hands the whole message table to the inherited deleteAll.
     */
    public void deleteAllRecord() {
        deleteAll();
    }

    /**
     * Deletes by the given _id string alone, since no other condition is added.
     */
    public void deleteRecord(String id) {
        Map<String, String> whereConditionMap = new HashMap<String, String>();
        whereConditionMap.put("_id", id);
        delete(whereConditionMap);
    }
}
