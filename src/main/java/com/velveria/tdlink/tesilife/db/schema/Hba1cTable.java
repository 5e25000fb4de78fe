/*
 * Holds the hba1c table name and its column names as string constants, with _ID inherited from
 * BaseColumns; the private constructor blocks instantiation.
 */
package com.velveria.tdlink.tesilife.db.schema;

import android.provider.BaseColumns;

public final class Hba1cTable implements BaseColumns {

    private Hba1cTable() {
    }

    public static final String TABLE_NAME = "hba1c";

    public static final String M_DATETIME = "m_datetime";

    public static final String VALUE = "value";

    public static final String ISDEMO = "isdemo";

    //--------- ORDER -------------
    // Default Setting: Descending
    public static final String DEFAULT_SORT_ORDER = BaseColumns._ID + " DESC ";
}
