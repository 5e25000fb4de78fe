/*
 * Constants for the meter_profile table and its demo counterpart demo_meter_profile, with the
 * column names listed once for both table names. Callers choose TABLE_NAME or DEMO_TABLE_NAME and
 * sort ascending by _ID.
 */
package com.velveria.tdlink.tesilife.db.schema;

import android.provider.BaseColumns;

public final class MeterProfileTable implements BaseColumns {

    private MeterProfileTable() {
    }

    public static final String TABLE_NAME = "meter_profile";

    public static final String DEMO_TABLE_NAME = "demo_meter_profile";

    public static final String DEVICE_MAC = "device_mac";

    public static final String DEVICE_ID = "device_id";

    public static final String DEVICE_TYPE = "device_type";

    public static final String LAST_IMPORT = "last_import";

    //--------- ORDER -------------
    public static final String DEFAULT_SORT_ORDER = BaseColumns._ID + " ASC";
}
