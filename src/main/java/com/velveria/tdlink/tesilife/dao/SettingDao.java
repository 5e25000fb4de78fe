/*
 * Reads and writes named configuration entries in the setting table. Each entry has a
 * conf_value_type and four value columns: bytes, float, int and string. The read method fills all
 * four columns, insert writes all four, and update writes only the column that matches the entry's
 * type, matched by conf_name. The batch insert and batch update each run inside one SQLiteDatabase
 * transaction.
 */
package com.velveria.tdlink.tesilife.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.tesilife.model.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * SettingDao
 *
 */
public class SettingDao extends AbstractDao {

    /**
     * Dao
     *
     * @param sdb 資料庫物件
     */
    public SettingDao(SQLiteDatabase sdb) {
        super(sdb, "setting");
    }

    /**
     * Returns every row with all four value columns filled, whatever the row's type; the null args
     * mean no values are bound.
     */
    public List<Setting> findAllSetting() {
        // 1.預先準備變數
        List<String> targetColumns = new ArrayList<>();
        targetColumns.add("conf_name");
        targetColumns.add("conf_value_type");
        targetColumns.add("conf_byte_value");
        targetColumns.add("conf_ft_value");
        targetColumns.add("conf_int_value");
        targetColumns.add("conf_str_value");

        // 2.封裝要查詢的結果
        String columns = convertColumns(
                targetColumns
        );

        // 3.產生SQL指令
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + columns);
        sql.append(" FROM setting");
        sql.append(" WHERE 1 = 1 ");

        // 3.執行查詢
        Cursor c = findByRawQuery(sql.toString(), null);

        // 4.解析查詢結果
        List<Setting> result = new ArrayList<>();
        Setting obj;
        while (c.moveToNext()) {
            obj = new Setting();
            obj.setConfName(c.getString(c.getColumnIndexOrThrow("conf_name")));
            obj.setConfValueType(c.getInt(c.getColumnIndexOrThrow("conf_value_type")));
            obj.setConfByteValue(c.getBlob(c.getColumnIndexOrThrow("conf_byte_value")));
            obj.setConfIntValue(c.getInt(c.getColumnIndexOrThrow("conf_int_value")));
            obj.setConfFtValue(c.getFloat(c.getColumnIndexOrThrow("conf_ft_value")));
            obj.setConfStrValue(c.getString(c.getColumnIndexOrThrow("conf_str_value")));
            result.add(obj);
        }

        // 5.結束，釋放資源
        c.close();

        // 6.回應結果
        return result;
    }

    /**
     * 新增資料
     *
     * @param list List<Setting>
     */
    public void insertSettingRecords(List<Setting> list) {
        // All inserts share one transaction. setTransactionSuccessful is reached only if every
        // insert returns, and endTransaction in finally then commits, or it rolls the whole batch
        // back if an exception escapes.
        try {
            // 開啟Transaction
            mDb.beginTransaction();

            HashMap<String, Object> fieldDataMap;
            for (Setting obj : list) {
                // 1.封裝要新增的資料
                fieldDataMap = new HashMap<>();
                // Every value column is written for each entry, whatever its type, so the stored
                // row holds the same fields that findAllSetting reads back.
                fieldDataMap.put("conf_byte_value", obj.getConfByteValue());
                fieldDataMap.put("conf_ft_value", obj.getConfFtValue());
                fieldDataMap.put("conf_int_value", obj.getConfIntValue());
                fieldDataMap.put("conf_name", obj.getConfName());
                fieldDataMap.put("conf_str_value", obj.getConfStrValue());
                fieldDataMap.put("conf_value_type", obj.getConfValueType());

                // 2.執行新增資料
                insert(fieldDataMap);
            }

            // 執行Transaction
            mDb.setTransactionSuccessful();
        } finally {
            // 結束Transaction
            mDb.endTransaction();
        }
    }

    /**
     * 更新資料
     *
     * @param list List<Setting>
     */
    public void updateSetting(List<Setting> list) {
        try {
            // 開啟Transaction
            mDb.beginTransaction();

            for (Setting obj : list) {
                // 1.封裝要更新的資料，依值型態只更新對應欄位
                HashMap<String, Object> fieldDataMap = new HashMap<>();
                // The type selects the single column to update: 0 int, 1 string, 2 float, 3 bytes.
                // For a type-2 entry only conf_ft_value changes and the other value columns keep
                // their stored values.
                switch (obj.getConfValueType()) {
                    case 3:
                        fieldDataMap.put("conf_byte_value", obj.getConfByteValue());
                        break;
                    case 2:
                        fieldDataMap.put("conf_ft_value", obj.getConfFtValue());
                        break;
                    case 0:
                        fieldDataMap.put("conf_int_value", obj.getConfIntValue());
                        break;
                    case 1:
                        fieldDataMap.put("conf_str_value", obj.getConfStrValue());
                        break;
                }

                // 2.封裝要查詢的資料
                HashMap<String, String> conditionMap = new HashMap<>();
                // conf_name is the only match key, so every row with that name receives the new
                // value.
                conditionMap.put("conf_name", obj.getConfName());

                // 3.執行更新
                update(fieldDataMap, conditionMap);
            }

            // 執行Transaction
            mDb.setTransactionSuccessful();
        } finally {
            // 結束Transaction
            mDb.endTransaction();
        }
    }
}
