/*
 * Reads and writes rows of the hba1c table through the inherited AbstractDao helpers. Every finder
 * filters on the isdemo flag, so demo and real readings come back separately. Each finder starts
 * its SQL with WHERE 1 = 1, appends optional AND clauses, and pushes the bound values into a
 * selectionArgs list in placeholder order. It runs the query with findByRawQuery and copies each
 * cursor row into an Hba1c using the four columns from setAllRecordColumns. Writes pass
 * column-to-value maps to the inherited insert, update and delete, and insertRecords groups many
 * insertRecord calls in one transaction on the shared mDb.
 */
package com.velveria.tdlink.tesilife.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velveria.tdlink.tesilife.model.Hba1c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Hba1cDao extends AbstractDao {
    public Hba1cDao(SQLiteDatabase db) {
        super(db, "hba1c");
    }

    /**
     * Same as the three-argument form with no date bounds, so it yields the single newest reading
     * for the flag, or an empty list when there is none.
     */
    public List<Hba1c> findLastestRecord(boolean isDemo) {
        return findLastestRecord(null, null, isDemo);
    }

    /**
     * Returns a list of at most one Hba1c: the row with the largest m_datetime inside an optional
     * inclusive range. A null or empty bound drops that side of the range. For example, start
     * "1000" and end null with isDemo false gives WHERE 1 = 1 AND isdemo = ? AND m_datetime >= ?
     * with args ["0", "1000"].
     */
    public List<Hba1c> findLastestRecord(String measureStartDate, String measureEndDate, boolean isDemo) {
        // query
        List<String> selectionArgs = new ArrayList<String>();

        List<String> columns = setAllRecordColumns();
        String column = convertColumns(columns);
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + column);
        sql.append(" FROM hba1c");
        // The always-true 1 = 1 lets every later filter begin with AND, with no need to track
        // which clause comes first.
        sql.append(" WHERE 1 = 1 ");
        sql.append(" AND isdemo = ? ");
        // The flag is bound as "1" or "0". Values bind to the ? placeholders by position, so each
        // add to selectionArgs must follow the same order as its placeholder.
        selectionArgs.add(isDemo ? "1" : "0");
        if(!TextUtils.isEmpty(measureStartDate)) {
            sql.append(" AND m_datetime >= ? ");
            selectionArgs.add(measureStartDate);
        }
        if(!TextUtils.isEmpty(measureEndDate)) {
            sql.append(" AND m_datetime <= ? ");
            selectionArgs.add(measureEndDate);
        }
        // Sorts newest measurement first, so the LIMIT 1 below keeps only that row.
        sql.append(" ORDER BY m_datetime DESC ");
        sql.append(" LIMIT 1 ");

        Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

        List<Hba1c> listWeight = new ArrayList<Hba1c>();
        // Columns are read by name, and getColumnIndexOrThrow throws if the SELECT list from
        // setAllRecordColumns lacks one, so the two must change together.
        while (cursor.moveToNext()) {
            Hba1c hba1c = new Hba1c();
            hba1c.setId(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "_id"))
            );
            hba1c.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow(
                    "m_datetime"))
            );
            hba1c.setValue(cursor.getDouble(cursor.getColumnIndexOrThrow(
                    "value"))
            );
            hba1c.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "isdemo"))
            );

            listWeight.add(hba1c);
        }
        cursor.close();

        return listWeight;
    }

    /**
     * Returns every reading for the flag, newest m_datetime first, with no date filter or limit,
     * or an empty list when none exist.
     */
    public List<Hba1c> findRecord(boolean isDemo) {
        // query
        List<String> selectionArgs = new ArrayList<String>();

        List<String> columns = setAllRecordColumns();
        String column = convertColumns(columns);
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + column);
        sql.append(" FROM hba1c");
        sql.append(" WHERE 1 = 1 ");
        sql.append(" AND isdemo = ? ");
        selectionArgs.add(isDemo ? "1" : "0");
        sql.append(" ORDER BY m_datetime DESC ");


        Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

        List<Hba1c> listWeight = new ArrayList<Hba1c>();
        while (cursor.moveToNext()) {
            Hba1c hba1c = new Hba1c();
            hba1c.setId(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "_id"))
            );
            hba1c.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow(
                    "m_datetime"))
            );
            hba1c.setValue(cursor.getDouble(cursor.getColumnIndexOrThrow(
                    "value"))
            );
            hba1c.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "isdemo"))
            );

            listWeight.add(hba1c);
        }
        cursor.close();

        return listWeight;
    }

    /**
     * Returns null when no row matches. With a null or empty id the _id filter is left out and the first row for the
     * demo flag is read.
     */
    public Hba1c findRecordById(String id, boolean isDemo) {
        // query
        List<String> selectionArgs = new ArrayList<String>();

        List<String> columns = setAllRecordColumns();
        String column = convertColumns(columns);
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + column);
        sql.append(" FROM hba1c");
        sql.append(" WHERE 1 = 1 ");
        sql.append(" AND isdemo = ? ");
        selectionArgs.add(isDemo ? "1" : "0");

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
        Hba1c hba1c = new Hba1c();

        hba1c.setId(cursor.getInt(cursor.getColumnIndexOrThrow(
                "_id"))
        );
        hba1c.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow(
                "m_datetime"))
        );
        hba1c.setValue(cursor.getDouble(cursor.getColumnIndexOrThrow(
                "value"))
        );
        hba1c.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow(
                "isdemo"))
        );
        cursor.close();

        return hba1c;
    }

    /**
     * Returns every matching row under the same optional inclusive bounds as findLastestRecord,
     * but ordered by _id descending rather than by m_datetime. A row with a higher _id but an
     * older date is therefore listed first.
     */
    public List<Hba1c> findRecordByDate(String measureStartDate, String measureEndDate, boolean isDemo) {

        // query
        List<String> selectionArgs = new ArrayList<String>();

        List<String> columns = setAllRecordColumns();
        String column = convertColumns(columns);
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + column);
        sql.append(" FROM hba1c");
        sql.append(" WHERE 1 = 1 ");
        sql.append(" AND isdemo = ? ");
        selectionArgs.add(isDemo ? "1" : "0");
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

        List<Hba1c> listWeight = new ArrayList<Hba1c>();
        while (cursor.moveToNext()) {
            Hba1c hba1c = new Hba1c();
            hba1c.setId(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "_id"))
            );
            hba1c.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow(
                    "m_datetime"))
            );
            hba1c.setValue(cursor.getDouble(cursor.getColumnIndexOrThrow(
                    "value"))
            );
            hba1c.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "isdemo"))
            );

            listWeight.add(hba1c);
        }
        cursor.close();

        return listWeight;
    }

    /**
     * Counts readings for the flag in the optional inclusive m_datetime range, with the same
     * null-or-empty rules as findRecordByDate.
     */
    public int findRecordCountByDate(String startDate, String endDate, boolean isDemo) {

        // query
        List<String> selectionArgs = new ArrayList<String>();

        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT COUNT(*) AS _count");
        sql.append(" FROM hba1c");
        sql.append(" WHERE 1 = 1 ");
        sql.append(" AND isdemo = ? ");
        selectionArgs.add(isDemo ? "1" : "0");
        if(!TextUtils.isEmpty(startDate)) {
            sql.append(" AND m_datetime >= ? ");
            selectionArgs.add(startDate);
        }
        if(!TextUtils.isEmpty(endDate)) {
            sql.append(" AND m_datetime <= ? ");
            selectionArgs.add(endDate);
        }

        Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

        // COUNT(*) without GROUP BY always returns exactly one row, so moveToFirst lands on it and
        // no matches reads as 0.
        cursor.moveToFirst();
        int totalCount = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        cursor.close();
        return totalCount;
    }

    /**
     * _id is left out of the map, so hba1c.getId() plays no part in an insert.
     */
    public void insertRecord(Hba1c hba1c) {
       // execute
        HashMap<String, Object> fieldDataMap = new HashMap<String, Object>();
        fieldDataMap.put("m_datetime", hba1c.getMeasureDateTime());
        fieldDataMap.put("value", hba1c.getValue());
        fieldDataMap.put("isdemo", hba1c.getIsDemo());

        insert(fieldDataMap);

    }

    /**
     * Runs all inserts in one transaction on mDb. If any insertRecord throws,
     * setTransactionSuccessful is skipped and endTransaction in the finally rolls back every
     * insert of this call. An empty list commits nothing.
     */
    public void insertRecords(List<Hba1c> hba1cs) {
        // execute
        try
        {
            mDb.beginTransaction();
            for(Hba1c hba1c : hba1cs) {
                insertRecord(hba1c);
            }
            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }
    }

    /**
     * Only the value column is written; m_datetime is left as stored. Both _id and isdemo are
     * passed as conditions, for example id 7 with isdemo 1 becomes _id "7" and isdemo "1".
     */
    public void updateRecordContent(Hba1c hba1c) {
        // execute
        Map<String, Object> updatedFieldMap = new HashMap<String, Object>();
        updatedFieldMap.put("value", hba1c.getValue());

        Map<String, String> whereConditionMap = new HashMap<String, String>();
        whereConditionMap.put("_id", String.valueOf(hba1c.getId()));
        whereConditionMap.put("isdemo", String.valueOf(hba1c.getIsDemo()));

        update(updatedFieldMap, whereConditionMap);

    }



    /**
     * Builds the column list used by every finder's SELECT, read back by name when filling each
     * Hba1c.
     */
    private List<String> setAllRecordColumns() {
        List<String> columns = new ArrayList<String>();
        columns.add("_id");
        columns.add("m_datetime");
        columns.add("value");
        columns.add("isdemo");

        return columns;
    }


    /**
     * Uses the same condition as deleteAllRecord(true): rows whose isdemo is "1".
     */
    public void deleteAllDemoRecord() {
        Map<String, String> whereConditionMap = new HashMap<String, String>();
        whereConditionMap.put("isdemo", "1");
        delete(whereConditionMap);
    }


    /**
     * Removes only the rows for the chosen flag; the other set is kept.
     */
    public void deleteAllRecord(boolean isDemo) {
        Map<String, String> whereConditionMap = new HashMap<String, String>();
        whereConditionMap.put("isdemo", isDemo ? "1" : "0");
        delete(whereConditionMap);
    }


    /**
     * Deletes by _id alone with no isdemo condition, so the id is matched across demo and real
     * rows.
     */
    public void deleteRecord(String id) {
        Map<String, String> whereConditionMap = new HashMap<String, String>();
        whereConditionMap.put("_id", id);
        delete(whereConditionMap);


    }
}
