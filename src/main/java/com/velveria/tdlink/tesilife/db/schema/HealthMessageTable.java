/*
 * Names the message table and its columns as string constants for building queries, inheriting _ID
 * from BaseColumns. The private constructor makes it a pure constant holder.
 */
package com.velveria.tdlink.tesilife.db.schema;

import android.provider.BaseColumns;

public final class HealthMessageTable implements BaseColumns {

    private HealthMessageTable() {
    }

    /**
     * The table name differs from the class name, so SQL built from this class should use this
     * constant.
     */
    public static final String TABLE_NAME = "message";

    public static final String M_DATETIME = "m_datetime";

    public static final String VALUE = "value";

    public static final String SENDER = "sender";

    public static final String RES_ID = "res_id";

    public static final String LOGIC = "logic";

    public static final String URL = "url";

    public static final String VIEWED = "viewed";

    public static final String SHOWN = "shown";

    //--------- ORDER -------------
    // Default Setting: Descending
    public static final String DEFAULT_SORT_ORDER = BaseColumns._ID + " DESC ";
}
