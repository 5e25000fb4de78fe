/*
 * Names the setting table, whose rows are keyed by CONF_NAME. Each row has separate
 * CONF_INT_VALUE, CONF_STR_VALUE, CONF_FT_VALUE and CONF_BYTE_VALUE columns alongside
 * CONF_VALUE_TYPE. The default sort is ascending by _ID.
 */
package com.velveria.tdlink.tesilife.db.schema;

import android.provider.BaseColumns;

public final class SettingTable implements BaseColumns {

    private SettingTable() {
    }

    public static final String TABLE_NAME = "setting";

    public static final String CONF_NAME = "conf_name";

    public static final String CONF_INT_VALUE = "conf_int_value";

    public static final String CONF_STR_VALUE = "conf_str_value";

    public static final String CONF_FT_VALUE = "conf_ft_value";

    public static final String CONF_BYTE_VALUE = "conf_byte_value";

    public static final String CONF_VALUE_TYPE = "conf_value_type";

    public static final String DEFAULT_SORT_ORDER = BaseColumns._ID + " ASC";
}
