/*
 * Reads, writes and checks keys in one private preferences file shared across the app. Both
 * reading and writing choose the typed call by instanceof in the order Integer, Float, Boolean,
 * Long, and fall back to text.
 */
package com.velveria.tdlink.tesilife.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences. A read picks the getter by the default's type, a write stores by
 * the value's type, and a null value removes the key.
 */
public class SharePreferencesUtils {

    private static final String PREFERENCES_NAME = "tdlink_preferences";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static Object getValueFromSharedPreferences(Context context, String key, Object defaultValue) {
        SharedPreferences preferences = getPreferences(context);
        // A key stored under a different type than the default's makes the typed getter throw
        // ClassCastException, e.g. a value written as Long 5 and read with Integer 0 as the
        // default.
        if (defaultValue instanceof Integer) {
            return preferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Float) {
            return preferences.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Long) {
            return preferences.getLong(key, (Long) defaultValue);
        }
        // Any other default, such as a Double or a String, reads the key as text; a null default
        // returns null when the key is absent.
        return preferences.getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    public static void setValueToSharedPreferences(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Types outside the four are saved as their toString text, e.g. Double 1.5 becomes
            // "1.5", so they read back only as a String.
            editor.putString(key, value.toString());
        }
        // commit writes before it returns, so a read straight after sees the new value.
        editor.commit();
    }

    public static boolean checkSharedPreferencesKey(Context context, String key) {
        return getPreferences(context).contains(key);
    }
}
