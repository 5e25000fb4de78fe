package com.velveria.tdlink.tesilife.constant;

/**
 * 所有 TDLink 中用到的Enum
 *
 */
public class TDLinkEnum {
	
	/** 線性圖顯示的時間範圍 */
	public static enum ScaleDay {
		/** 七天 */
		Seven(7),
		/** 二週 */
		Foruteen(14),
		/** 一個月 */
		Thirdty(30);

		/**
		 * The value is a day count: Seven is 7, Foruteen 14, Thirdty 30 days, not a calendar
		 * month.
		 */
		private final int mValue;

		private ScaleDay(int value) {
			this.mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	};
	
	public static enum Alignment {
		Left, Center, Right
	}
	
	public static enum EatTime {
		HalfHour(0.5f),
		OneHour(1.0f),
		TwoHours(2.0f);

		/**
		 * Values are in hours: HalfHour is 0.5, TwoHours is 2.0.
		 */
		private final float mValue;

		private EatTime(float value) {
			this.mValue = value;
		}

		public float getValue() {
			return mValue;
		}
	};
	
	
	/**
	 * 上傳異常時，其錯誤的種類
	 *
	 */
	public static enum UploadParamErrorCode {
		UnknownURL, InvalidURL, NoError, NoInternet, NoUploadRecord
	}

	/**
	 * 血糖紀錄時段 , 屬性上傳格式 
	 *
	 */
	public static enum GlucoseTimeSlot {
		/**
		 * Numbering starts at 1, so getValue() is not ordinal(). AC.ordinal() is 0 but getValue()
		 * is 1. Keep the numbers when reordering constants.
		 */
		AC(1), PC(2), AM(3), PM(4), ALL(5);

		private final int mValue;

		private GlucoseTimeSlot(int value) {
			this.mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}
	
	public static enum ImportStatus {
		ImportSuccess, NoNeedImport, ImportFail
	}
	
	/** 離開頁面的狀態 */
	public static enum LeavePageState {
		/** 點擊 Back or Home key，使離開頁面 */
		Back,

		/** 在不異動的情况下，換頁 */
		Tab,

		/** 註冊完成，換頁 */
		Register,

		/** 其它情況 */
		TabTouch, Child
	}
	
	/** 血糖紀錄時段 */
	public static enum MeasureSlot {
		/** 起床 */
		Morning(1),
		/** 早餐前 */
		BeforeBreakfast(2),
		/** 早餐後 */
		AfterBreakfast(3),
		/** 午餐前 */
		BeforeLaunch(4),
		/** 午餐後 */
		AfterLaunch(5),
		/** 晚餐前 */
		BeforeDinner(6),
		/** 晚餐後 */
		AfterDinner(7),

		/** 睡覺前 */
		BedTime(8),

		/** 半夜 */
		Midnight(9);

		/**
		 * getValue() is always ordinal() + 1 here, for example Midnight is 9 against ordinal 8.
		 * Stored or sent values must use getValue().
		 */
		private final int mValue;

		private MeasureSlot(int value) {
			this.mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	};

	public static enum AlertDialogResult {
		Success, Fail
	}
	
	public static enum Hba1cUnit {
		percent, // %
		mmolL // mmol/L
	}

	public static enum UaUnit {
		mgdL, // mg/dL
		µmolL // µmol/L
	}
	
	/** APP端上傳註記種類 ,屬性上傳格式 */
	public static enum NoteCategory {
		/** 飲食 */
		Diet(1),

		/** 運動 */
		Exercise(2),

		/** 胰島素與藥物紀錄 */
		InsulinAndPill(3),

		/** 處方箋 */
		Medication(4),

		/** 其它 */
		Other(5);

		/**
		 * Numbers 1 to 5 are fixed by the upload format and do not follow declaration order if
		 * constants move.
		 */
		private final int mValue;

		private NoteCategory(int value) {
			this.mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}
	
	/** 設置目標的種類 */
	public static enum TargetSettingType {
		BG
	}
	
	public static enum GlucoseUnit {
		mgdL, // mg/dL
		mmolL 
	}
	
	/** 線圖的日期範圍 */
	public static enum HctDay {
		Day7, Day30, Month6, Year
	};
	
	// 各監測時段，呼叫WebService的格式
	public static enum SlotType {
		All, Gen, AC, PC
	}
	
	 /** 上傳網站之後所回傳的status */
	 public enum UploadStatusEnum {
		 /** 成功 */
		 Successful("200"),
		 
		 DiarySuccessful("2000"),
		 
		 /** The account does not create meter record yet */
		 NoMappingAccount("2002"),
		 
		 /** The record is already uploaded */
		 AlreadyExistRecord("2003"),

		 /** The measure date value format is incorrect, must be yyyyMMddHHmm format. */
		 MeasureDateFormatInvaild("2004"),
		 
		 /** 上傳的內容格式錯誤 */
		 RecordContentFormatError("400"),
		 
		 /** Fail to upload the record, please check all input format */
		 RecordContentFail("4001"),
		 
		 /**  The data type value  is incorrect 	 */
		 DataTypeInvaild("4004"),
		 
		 /**  Fail to parse record content.  */
		 ParsingContentFail("4005"),
		 
		 /** Fail to get safety level, fail to parse safety level.  */
		 ParamsEmpty("4006"),
		 
		 /** Parameters miss / Illegal.  */
		 NeedParams("4007"),
		 
		 /** Fail to decrypt record content. */
		 DecryptionFail("4008"),
		 
		 OtherError("4010"),
		 
		 /** The server cannot transfer to own service */
		 ServerFail("500");
		 
		/**
		 * Codes are compared as text and come in both three- and four-digit forms. "200" and
		 * "2000" are different statuses.
		 */
		private final String mValue;

		private UploadStatusEnum(String value) {
			this.mValue = value;
		}

		public String getValue() {
			return mValue;
		}
	 };

}
