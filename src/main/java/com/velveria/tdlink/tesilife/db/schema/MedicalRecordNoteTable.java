/*
 * Constants naming the medical_record_note table and its columns. Unlike the medical_record table,
 * its default sort is ascending by _ID, so rows come back in insertion order.
 */
package com.velveria.tdlink.tesilife.db.schema;

import android.provider.BaseColumns;

public final class MedicalRecordNoteTable implements BaseColumns {

    private MedicalRecordNoteTable() {
    }

    public static final String TABLE_NAME = "medical_record_note";

    public static final String MEDICAL_RECORD_ID = "medical_record_id";

    public static final String CONTENT = "content";

    public static final String CATEGORY = "category";

    public static final String ISDEMO = "isdemo";

    //--------- ORDER -------------
    public static final String DEFAULT_SORT_ORDER = BaseColumns._ID + " ASC";
}
