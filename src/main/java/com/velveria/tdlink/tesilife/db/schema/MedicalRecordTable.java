/*
 * Defines the medical_record table name and its columns as constants, with _ID from BaseColumns.
 * DEFAULT_SORT_ORDER sorts by _ID descending, so callers that use it get the most recently
 * inserted rows first. The trailing space in that string lets more SQL text be appended without a
 * missing separator.
 */
package com.velveria.tdlink.tesilife.db.schema;

import android.provider.BaseColumns;

public final class MedicalRecordTable implements BaseColumns {

    private MedicalRecordTable() {
    }

    public static final String TABLE_NAME = "medical_record";

    public static final String GID = "gid";

    public static final String DATA_SYS_ID = "data_sys_id";

    public static final String PID = "pid";

    public static final String TYPE1 = "type1";

    public static final String TYPE2 = "type2";

    public static final String M_TYPE = "m_type";

    public static final String M_DATETIME = "m_datetime";

    public static final String REC_STATUS = "rec_status";

    public static final String REC_STATUS2 = "rec_status2";

    public static final String MEASURE_SLOT = "measure_slot";

    public static final String EXTENSION_ID = "extension_id";

    /**
     * VALUE_1 through VALUE_8 are eight generic value columns; this class fixes only their names,
     * not what each one stores.
     */
    public static final String VALUE_1 = "value_1";

    public static final String VALUE_2 = "value_2";

    public static final String VALUE_3 = "value_3";

    public static final String VALUE_4 = "value_4";

    public static final String VALUE_5 = "value_5";

    public static final String VALUE_6 = "value_6";

    public static final String VALUE_7 = "value_7";

    public static final String VALUE_8 = "value_8";

    public static final String METER_PROFILE_ID = "meter_profile_id";

    public static final String RAW_DATA = "raw_data";

    public static final String CONTENT = "content";

    public static final String ISDEMO = "isdemo";

    //--------- ORDER -------------
    // Default Setting: Descending
    public static final String DEFAULT_SORT_ORDER = BaseColumns._ID + " DESC ";
}
