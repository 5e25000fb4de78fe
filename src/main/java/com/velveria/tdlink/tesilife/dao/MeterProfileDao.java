/*
 * Stores and looks up meter devices by MAC address in one of two tables, demo_meter_profile or
 * meter_profile, chosen by the demo flag given to the constructor. Queries build their SQL on
 * WHERE 1 = 1 with an optional device_mac filter and read through findByRawQuery. Inserts write a
 * whole profile, while updates rewrite only last_import, matched by _id.
 */
package com.velveria.tdlink.tesilife.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velveria.tdlink.tesilife.model.MeterProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 裝置資料存取物件
 *
 */
public class MeterProfileDao extends AbstractDao {
    /**
     * Set once in the constructor, this flag picks the table named in every query, so it always
     * agrees with the table given to the base class.
     */
    private boolean mIsDemo;

    /**
     * 裝置資料存取物件
     *
     * @param sdb    資料庫物件
     * @param isDemo 是否使用Demo資料表
     */
    public MeterProfileDao(SQLiteDatabase sdb, final boolean isDemo) {
        super(sdb, isDemo ? "demo_meter_profile" : "meter_profile");
        mIsDemo = isDemo;
    }

    /**
     * 刪除所有指定資料表資料
     */
    public void deleteAll(final boolean isDemo) {
        // Uses its own argument, not mIsDemo, so a DAO built for one table can still clear the
        // other.
        deleteAll(isDemo ? "demo_meter_profile" : "meter_profile");
    }

    /**
     * 透過裝置MAC查詢資料
     *
     * @param deviceMac 裝置MAC，為空則取最後一筆
     * @return MeterProfile，查無資料則為null
     */
    public MeterProfile findMeterProfileByDeviceMac(String deviceMac) {
        // 1.預先準備變數
        List<String> args = new ArrayList<>();
        List<String> targetColumns = new ArrayList<>();
        targetColumns.add("_id");
        targetColumns.add("device_id");
        targetColumns.add("device_mac");
        targetColumns.add("device_type");
        targetColumns.add("last_import");

        // 2.封裝要查詢的結果
        String columns = convertColumns(
                targetColumns
        );

        // 3.產生SQL指令
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + columns);
        sql.append(" FROM " + (mIsDemo ? "demo_meter_profile" : "meter_profile"));
        sql.append(" WHERE 1 = 1 ");

        // 裝置MAC
        if (!TextUtils.isEmpty(deviceMac)) {
            sql.append(" AND device_mac = ? ");
            args.add(deviceMac);
        }

        // 3.執行查詢
        Cursor c = findByRawQuery(sql.toString(), args);
        // With a MAC the first matching row is used. Without one the query matches every row and
        // the cursor's last row is taken, so one profile is still returned.
        if (!TextUtils.isEmpty(deviceMac)) {
            c.moveToFirst();
        } else {
            c.moveToLast();
        }

        // 4.解析查詢結果
        MeterProfile meter = null;
        // On an empty cursor the move calls above leave no current row. Checking getCount keeps
        // the reads from running and leaves null as the result.
        if (c.getCount() > 0) {
            meter = new MeterProfile();
            meter.setId(c.getInt(c.getColumnIndexOrThrow("_id")));
            meter.setDeviceId(c.getString(c.getColumnIndexOrThrow("device_id")));
            meter.setDeviceMac(c.getString(c.getColumnIndexOrThrow("device_mac")));
            meter.setDeviceType(c.getString(c.getColumnIndexOrThrow("device_type")));
            // last_import is read as raw bytes and written back unchanged by updateMeterProfile.
            meter.setLastImport(c.getBlob(c.getColumnIndexOrThrow("last_import")));
        }

        // 5.結束，釋放資源
        c.close();

        // 6.回應結果
        return meter;
    }

    /**
     * 透過裝置MAC查詢資料筆數
     *
     * @param macAddress 裝置MAC，為空則不做查詢條件
     * @return 資料筆數
     */
    public int findMeterProfileCountByDeviceMac(final String macAddress) {
        // 1.預先準備變數
        List<String> args = new ArrayList<>();
        List<String> targetColumns = new ArrayList<>();
        // The COUNT expression goes through convertColumns like a column name; the _count alias is
        // what the read below looks up.
        targetColumns.add(" COUNT(*) AS _count");

        // 2.封裝要查詢的結果
        String columns = convertColumns(
                targetColumns
        );

        // 3.產生SQL指令
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + columns);
        sql.append(" FROM " + (mIsDemo ? "demo_meter_profile" : "meter_profile"));
        sql.append(" WHERE 1 = 1 ");

        // 裝置MAC
        if (!TextUtils.isEmpty(macAddress)) {
            sql.append(" AND device_mac = ? ");
            args.add(macAddress);
        }

        // 3.執行查詢
        Cursor c = findByRawQuery(sql.toString(), args);
        c.moveToFirst();

        // 4.解析查詢結果
        int count = 0;
        // COUNT(*) returns one row even for no matches, so this guard only keeps count at 0 if the
        // cursor is somehow empty.
        if (c.getCount() > 0) {
            count = c.getInt(c.getColumnIndexOrThrow("_count"));
        }

        // 5.結束，釋放資源
        c.close();

        // 6.回應結果
        return count;
    }

    /**
     * 新增裝置資料
     *
     * @param device MeterProfile
     */
    public void insertMeterProfile(final MeterProfile device) {
        // 1.封裝要新增的資料
        HashMap<String, Object> fieldDataMap = new HashMap<>();
        fieldDataMap.put("device_id", device.getDeviceId());
        fieldDataMap.put("device_mac", device.getDeviceMac());
        fieldDataMap.put("device_type", device.getDeviceType());
        // _id is not put in the map, so the profile's own id is not written on insert.
        fieldDataMap.put("last_import", device.getLastImport());

        // 2.執行新增資料
        insert(fieldDataMap);
    }

    /**
     * 修改裝置上次取得量測資料時間
     *
     * @param device MeterProfile
     */
    public void updateMeterProfile(final MeterProfile device) {
        // 1.封裝要修改的資料
        HashMap<String, Object> fieldDataMap = new HashMap<>();
        // Only last_import changes. The row is matched on device.getId() alone, so the profile
        // must carry an _id read from an earlier query.
        fieldDataMap.put("last_import", device.getLastImport());

        // 2.封裝要查詢的資料
        HashMap<String, String> conditionMap = new HashMap<>();
        conditionMap.put("_id", String.valueOf(device.getId()));

        // 3.執行修改資料
        update(fieldDataMap, conditionMap);
    }
}
