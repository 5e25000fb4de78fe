/*
 * Base for table DAOs, holding an open SQLiteDatabase and one fixed table name. Subclasses call
 * the protected insert, update and delete helpers, which turn Maps into ContentValues or into a "1
 * = 1 AND col = ?" clause with positional arguments. The helpers then run against mTableName. The
 * class never opens or closes the database; whoever passes in db owns it.
 */
package com.velveria.tdlink.tesilife.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

/**
 * 一個資料表的Dao的基底，所有的Dao皆需繼承本類別
 *
 */
public abstract class AbstractDao {
	
	/** 資料表的名字 */
	protected final String mTableName;
	
	/** 已開啟的SQLiteDatabase */
	protected SQLiteDatabase mDb;

	public AbstractDao(SQLiteDatabase db, String tableName) {
		mDb = db;
		mTableName = tableName;

	}
	/** 刪除資料表中所有的資料 */
	public void deleteAll() {
		// A null where clause with no arguments removes every row of mTableName.
		mDb.delete(mTableName, null, null);
	}

	/** 刪除指定資料表中所有的資料 */
	public void deleteAll(String tableName) {
		// Acts on the named table, not on mTableName.
		mDb.delete(tableName, null, null);
	}

	/**
	 * Map資料結構 轉換為 ContentValues 資料結構
	 */
	private ContentValues convertFieldValueToContentValues(Map<String, Object>fielValueMap) {
		ContentValues newRecord = new ContentValues();

		for (String fieldName : fielValueMap.keySet()) {
			Object fieldValue = fielValueMap.get(fieldName);
			// A null value becomes SQL NULL, which is not the same as leaving the column out.
			// Values of a type not listed here, such as a Date, are skipped silently, so that
			// column is absent from the insert or update.
			if (fieldValue == null) {
				newRecord.putNull(fieldName);
			} else if (fieldValue instanceof Integer) {
				newRecord.put(fieldName, (Integer) fieldValue);
			} else if (fieldValue instanceof Long) {
				newRecord.put(fieldName, (Long) fieldValue);
			} else if (fieldValue instanceof String) {
				newRecord.put(fieldName, (String) fieldValue);
			} else if (fieldValue instanceof Float) {
				newRecord.put(fieldName, (Float) fieldValue);
			} else if (fieldValue instanceof byte[]) {
				newRecord.put(fieldName, (byte[]) fieldValue);
			} else if (fieldValue instanceof Short) {
				newRecord.put(fieldName, (Short) fieldValue);
			} else if (fieldValue instanceof Byte) {
				newRecord.put(fieldName, (Byte) fieldValue);
			} else if (fieldValue instanceof Boolean) {
				newRecord.put(fieldName, (Boolean) fieldValue);
			} else if (fieldValue instanceof Double) {
				newRecord.put(fieldName, (Double) fieldValue);
			}
		}
		return newRecord;
	}


	/**
	 * 將 Map資料結構  轉換為  where 條件，例如:field1 = ?
	 */
	private String[] convertToWhereClauseAndWhereArgs(Map<String, String>whereConditionMap, StringBuilder whereClause) {

		String[] whereArgs = new String[whereConditionMap.size()];
		int index = 0;

		// Starting with "1 = 1" lets every condition add " AND". An empty map therefore yields a
		// clause that matches every row, so delete or update with an empty map affects the whole
		// table. Example: {ID:"5", NAME:"a"} gives " 1 = 1  AND ID = ?  AND NAME = ? " with args
		// ["5","a"], in the map's iteration order. Field names go into the SQL as written, while
		// values are bound.
		whereClause.append(" 1 = 1 ");

		for (String fieldName : whereConditionMap.keySet()) {
			String fieldValue = whereConditionMap.get(fieldName);
			whereClause.append(" AND " + fieldName + " = ? ");
			whereArgs[index] = fieldValue;
			index++;
		}

		return whereArgs;
	}
	
	/**
	 * 將傳入欄位參數轉換成 "ID, NAME, ..." 這類型格式
	 */
	protected String convertColumns(List<String> columns) {
		String columnsStr = "";

		int index = 0;
		int columnsCount = columns.size();

		for (String c : columns) {
			columnsStr += c;

			// ["ID","NAME","AGE"] becomes "ID, NAME, AGE"; an empty list gives "".
			if (index < columnsCount - 1) {
				columnsStr += ", ";
			}

			index++;
		}
		return columnsStr;
	}


	protected int delete(Map<String, String>whereConditionMap) {
		StringBuilder whereClause = new StringBuilder();
		String[] whereArgs = convertToWhereClauseAndWhereArgs(whereConditionMap, whereClause);
		return mDb.delete(mTableName, whereClause.toString(), whereArgs);
	}

	protected int delete(String whereClause, String[] whereArgs) {
		// Unlike deleteAll, this needs a non-null clause, because toString on null throws
		// NullPointerException.
		return mDb.delete(mTableName, whereClause.toString(), whereArgs);
	}

	protected Cursor findByRawQuery(String sql, List<String> selectionArgs) {
		// A null list sends no arguments, so the SQL must contain no "?" placeholders.
		return mDb.rawQuery(sql, selectionArgs == null ? null : selectionArgs.toArray(new String[0]));
	}

	protected long insert(Map<String, Object>fieldDataMap) {

		ContentValues newRecord = convertFieldValueToContentValues(fieldDataMap);

		// insertOrThrow throws SQLException on failure, such as a constraint violation, instead of
		// returning -1. On success it returns the new row id.
		return mDb.insertOrThrow(mTableName, null, newRecord);
	}

	protected int update(Map<String, Object>updatedFieldMap, Map<String, String>whereConditionMap) {
		ContentValues dataSet = convertFieldValueToContentValues(updatedFieldMap);
		StringBuilder whereClause = new StringBuilder();

		String[] whereArgs = convertToWhereClauseAndWhereArgs(whereConditionMap, whereClause);

		// Returns the number of rows changed; 0 means no row matched.
		return mDb.update(mTableName, dataSet, whereClause.toString(), whereArgs);
	}

	
}
