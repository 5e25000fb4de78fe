/*
 * Column constants for the tele_health_system_url table: a site name, a URL and two encryption
 * fields per row. The default sort is ascending by _ID.
 */
package com.velveria.tdlink.tesilife.db.schema;

import android.provider.BaseColumns;

public final class TeleHealthSystemUrlTable implements BaseColumns {
    private TeleHealthSystemUrlTable() {}

    public static final String TABLE_NAME = "tele_health_system_url";

    public static final String SITE_NAME = "site_name";

    public static final String URL = "url";

    public static final String ENCRYPTION = "encryption";

    public static final String ENCRYPTION_KEY = "encryption_key";

    /**
     * TeleHealthSystemUrlTable._ID is the _ID inherited from BaseColumns.
     */
    public static final String DEFAULT_SORT_ORDER = TeleHealthSystemUrlTable._ID + " ASC";
}
