/*
 * Loads every row of tele_health_system_url (id, site name, URL, encryption flag and encryption
 * key) into a list of TeleHealthSystemUrl objects. It uses one unfiltered query with no bound
 * arguments and closes the cursor once every row is read.
 */
package com.velveria.tdlink.tesilife.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.tesilife.model.TeleHealthSystemUrl;

import java.util.ArrayList;
import java.util.List;

/**
 * TeleHealthSystemURL Dao
 *
 */
public class TeleHealthSystemURLDao extends AbstractDao {

    /**
     * Dao
     *
     * @param sdb 資料庫物件
     */
    public TeleHealthSystemURLDao(SQLiteDatabase sdb) {
        super(sdb, "tele_health_system_url");
    }

    public List<TeleHealthSystemUrl> findTeleHealthInfo() {
        // 1.預先準備變數
        List<String> targetColumns = new ArrayList<>();
        targetColumns.add("_id");
        targetColumns.add("site_name");
        targetColumns.add("url");
        targetColumns.add("encryption");
        targetColumns.add("encryption_key");

        // 2.封裝要查詢的結果
        String columns = convertColumns(
                targetColumns
        );

        // 3.產生SQL指令
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + columns);
        sql.append(" FROM tele_health_system_url");
        sql.append(" WHERE 1 = 1 ");

        // 3.執行查詢
        Cursor c = findByRawQuery(sql.toString(), null);

        // 4.解析查詢結果
        List<TeleHealthSystemUrl> result = new ArrayList<>();
        TeleHealthSystemUrl obj;
        // The cursor starts before its first row, so an empty table gives an empty list.
        while (c.moveToNext()) {
            obj = new TeleHealthSystemUrl();
            obj.setId(c.getInt(c.getColumnIndexOrThrow("_id")));
            obj.setSiteName(c.getString(c.getColumnIndexOrThrow("site_name")));
            obj.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
            int encryption = c.getInt(c.getColumnIndexOrThrow("encryption"));
            // The stored integer becomes a boolean: only 1 yields true, and 0 or any other number
            // yields false.
            obj.setEncryption((encryption == 1) ? true : false);
            // The key is copied as raw bytes with no conversion.
            obj.setEncryptionKey(c.getBlob(c.getColumnIndexOrThrow("encryption_key")));
            result.add(obj);
        }

        // 5.結束，釋放資源
        c.close();

        // 6.回應結果
        return result;
    }
}
