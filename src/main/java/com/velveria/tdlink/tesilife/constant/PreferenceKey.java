/*
 * String keys, each holding exactly its own name as its value, so code that reads or writes a
 * setting refers to it by constant rather than by literal text. Every value is distinct, so no two
 * constants name the same entry. The class holds only these constants and no logic. Lookups match
 * on the string, so changing a value means any entry already stored under the old text is no
 * longer reached through that constant.
 */
package com.velveria.tdlink.tesilife.constant;

/**
 * Only static constants are reached through this class; instances carry no state.
 */
public class PreferenceKey {
	public static final String SERIAL_NO = "SERIAL_NO";
	
	public static final String ANALYSIS_TYPE = "ANALYSIS_TYPE";
	public static final String ANALYSIS_DAY = "ANALYSIS_DAY";
	
	public static final String EXPORT_SAVE_TYPE = "EXPORT_SAVE_TYPE";
	public static final String LAST_UPLOAD_TIME = "LAST_UPLOAD_TIME";
	
	/**
	 * The INIT_ keys are separate strings from USERNAME and EMAIL further down, so each one names
	 * its own entry.
	 */
	public static final String INIT_FIRSTNAME = "INIT_FIRSTNAME";
	public static final String INIT_LASTNAME = "INIT_LASTNAME";
	public static final String INIT_PHONE = "INIT_PHONE";
	public static final String INIT_EMAIL = "INIT_EMAIL";
	public static final String IS_CUSTOM_TELEHEALTH_URL = "IS_CUSTOM_TELEHEALTH_URL";
	public static final String TELEHEALTH_SITE_NAME = "TELEHEALTH_SITE_NAME";
	public static final String TELEHEALTH_URL = "TELEHEALTH_URL";
	/**
	 * CORR_FACTOR and CAR_FACTOR below differ in value, so they name two separate entries and
	 * can't be swapped for each other.
	 */
	public static final String CORR_FACTOR = "CORR_FACTOR";
	public static final String USERNAME = "USERNAME";
	public static final String EMAIL = "EMAIL";
	public static final String BIRTHDAY_YEAR = "BIRTHDAY_YEAR";
	public static final String BIRTHDAY_MONTH = "BIRTHDAY_MONTH";
	public static final String BIRTHDAY_DAY = "BIRTHDAY_DAY";
	public static final String GLUCOSE_UNIT = "GLUCOSE_UNIT";
	public static final String UA_UNIT = "UA_UNIT";
	public static final String CHOL_UNIT = "CHOL_UNIT";
	public static final String HBA1C_UNIT = "HBA1C_UNIT";
	public static final String WEIGHT_UNIT = "WEIGHT_UNIT";
	public static final String BREAKFAST_TIME = "BREAKFAST_TIME";
	public static final String LUNCH_TIME = "LUNCH_TIME";
	public static final String DINNER_TIME = "DINNER_TIME";
	public static final String SLEEP_TIME = "SLEEP_TIME";
	/**
	 * Target keys come in HIGH/LOW pairs for GEN, AC and PC, and HB has a pair further down.
	 * HBA1C, UA, CHOL, KT and LACTATE have only a HIGH key.
	 */
	public static final String GEN_TARGET_HIGH = "GEN_TARGET_HIGH";
	public static final String GEN_TARGET_LOW = "GEN_TARGET_LOW";
	public static final String AC_TARGET_HIGH = "AC_TARGET_HIGH";
	public static final String AC_TARGET_LOW = "AC_TARGET_LOW";
	public static final String PC_TARGET_HIGH = "PC_TARGET_HIGH";
	public static final String PC_TARGET_LOW = "PC_TARGET_LOW";
	public static final String HBA1C_HIGH = "HBA1C_HIGH";
	public static final String UA_HIGH = "UA_HIGH";
	public static final String CHOL_HIGH = "CHOL_HIGH";
	public static final String HB_HIGH = "HB_HIGH";
	public static final String HB_LOW = "HB_LOW";
	public static final String KT_HIGH = "KT_HIGH";
	
	public static final String METER = "METER";
	public static final String DEVICE_TYPE = "DEVICE_TYPE";
	public static final String DEVICE_ID = "DEVICE_ID";
	
	public static final String PASSWORD = "PASSWORD";
	
	public static final String IMPORT_EXTENSION = "IMPORT_EXTENSION";
	public static final String REGISTER_EXTENSION = "REGISTER_EXTENSION";
	
	public static final String GENDER_TYPE = "GENDER_TYPE";
	
	// 是否已經顯示過Help Dialog了
	public static final String HELP_DIALOG_CONFIRMED = "HELP_DIALOG_CONFIRMED";
	
	public static final String LACTATE_HIGH = "LACTATE_HIGH";
	
	public static final String AUTO_UPLOAD = "AUTO_UPLOAD";
	
	/**
	 * The value keeps the trailing underscore of the name, exactly as written.
	 */
	public static final String BLE_PAIRED_METER_NAME_ = "BLE_PAIRED_METER_NAME_";
	
	public static final String HBA1C_OFFSET = "HBA1C_OFFSET";

	public static final String PROJ_CODE = "PROJ_CODE";
	public static final String GET_UP_TIME = "GET_UP_TIME";
	/**
	 * Shares the trailing underscore form with BLE_PAIRED_METER_NAME_ above.
	 */
	public static final String BLE_PAIRED_METER_ADDR_ = "BLE_PAIRED_METER_ADDR_";
	public static final String EULA_CONFIRMED = "EULA_CONFIRMED";

	public static final String EAT_TIME = "EAT_TIME";
	
	public static final String DEMO_MODE = "DEMO_MODE";
	public static final String DEMO_CREATE_DATE = "DEMO_CREATE_DATE";
	public static final String DEMO_UPDATED_DATE = "DEMO_UPDATED_DATE";

	public static final String SHEALTH_SW = "SHEALTH_SW";
	
	/**
	 * Each TEMP_ key repeats the stem of a key declared elsewhere in this class, such as
	 * BIRTHDAY_YEAR or USERNAME. Because the strings differ, a TEMP_ value and its counterpart are
	 * stored side by side and neither overwrites the other.
	 */
	public static final String TEMP_BIRTHDAY_YEAR = "TEMP_BIRTHDAY_YEAR";
	public static final String TEMP_BIRTHDAY_MONTH = "TEMP_BIRTHDAY_MONTH";
	public static final String TEMP_BIRTHDAY_DAY = "TEMP_BIRTHDAY_DAY";
	public static final String TEMP_GENDER_TYPE = "TEMP_GENDER_TYPE";
	public static final String TEMP_USERNAME = "TEMP_USERNAME";
	public static final String TEMP_EMAIL = "TEMP_EMAIL";
	public static final String TEMP_PASSWORD = "TEMP_PASSWORD";
	
	public static final String HEIGHT = "HEIGHT";
	

	/**
	 * Counterparts of TELEHEALTH_SITE_NAME and TELEHEALTH_URL, kept apart from them by the TEMP_
	 * prefix.
	 */
	public static final String TEMP_TELEHEALTH_SITE_NAME = "TEMP_TELEHEALTH_SITE_NAME";
	public static final String TEMP_TELEHEALTH_URL = "TEMP_TELEHEALTH_URL";

	public static final String HEIGHT_X_POSITION = "HEIGHT_X_POSITION";

	/**
	 * TEMP_ form of METER; the two keys are separate entries.
	 */
	public static final String TEMP_METER = "TEMP_METER";

	/** The FAQ content hosts (scheme and host, no path): downloads and lists, and the FAQ site. */
	public static final String FAQ_HOST = "FAQ_HOST";
	public static final String FAQ_SITE_HOST = "FAQ_SITE_HOST";

	/**
	 * Four numbered keys, CLOCK1 to CLOCK4, each a separate entry.
	 */
	public static final String CLOCK1 = "CLOCK1";
	public static final String CLOCK2 = "CLOCK2";
	public static final String CLOCK3 = "CLOCK3";
	public static final String CLOCK4 = "CLOCK4";

	public static final String CAR_FACTOR = "CAR_FACTOR";
	public static final String EXPORT_NOTE = "EXPORT_NOTE";
	public static final String SEND_CSV_FILE = "SEND_CSV_FILE";

	public static final String TIME_SYNC = "TIME_SYNC";


	/**
	 * SEND_TREND_CHART_FILE2 differs from SEND_TREND_CHART_FILE only by its trailing digit, so the
	 * two are separate entries.
	 */
	public static final String SEND_TREND_CHART_FILE = "SEND_TREND_CHART_FILE";
	public static final String SEND_TREND_CHART_FILE2 = "SEND_TREND_CHART_FILE2";

	/**
	 * Distinct from SHEALTH_SW above, so the two keys hold separate values.
	 */
	public static final String SHEALTH_AUTO_SW = "SHEALTH_AUTO_SW";

}
