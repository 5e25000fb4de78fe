/*
 * Decodes a 2048-byte TD-4206 result-file image into meter settings, device information and stored
 * measurement records. The constructor reads fixed offsets from the raw array into fields, joining
 * each two-byte value low byte first. getStorageDataRecord asks getRecord to find and unpack one
 * 8-byte record slot, then turns the unpacked items into a typed record object.
 * getStorageNumberAndNewestIndex reports the record count and newest index from the
 * memory-controller bytes. If the length passed in is not 2048, every field keeps its default and
 * rdata stays null.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.CHOLRecord;
import com.velveria.pclinklibrary.meter.record.HBRecord;
import com.velveria.pclinklibrary.meter.record.HCTRecord;
import com.velveria.pclinklibrary.meter.record.KTRecord;
import com.velveria.pclinklibrary.meter.record.LACRecord;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.record.UARecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/*
 * TD-4206 Result File(2048 bytes):
 *
 * Section			Subsection				Address		Address(dec)	Size(byte)
 * -----------------------------------------------------------------------------
 * 					direction				0x02		2				1
 * system setting	clock state				0x04		4				1
 * 					clock					0x05		5				5
 * 					system flag				0x0A		10				2
 * 					volume					0x0C		12				1
 * 					language				0x0D		13				1
 * alarm setting	flag alarm				0x0E		14				2
 * 					1st alarm hour			0x10		16				1
 * 					1st alarm minute		0x11		17				1
 * 					2nd alarm hour			0x12		18				1
 * 					2nd alarm minute		0x13		19				1
 * 					3rd alarm hour			0x14		20				1
 * 					3rd alarm minute		0x15		21				1
 * 					4th alarm hour			0x16		22				1
 *					4th alarm minute		0x17		23				1
 * control limit	ind_ac_low				0x18		24				2
 * 					ind_ac_high				0x1A		26				2
 * 					ind_pc_low				0x1C		28				2
 * 					ind_pc_high				0x1E		30				2
 * 					ind_qc_low				0x20		32				2
 * 					ind_qc_high				0x22		34				2
 * 	(reserved)						0x24 ~ 0x2D		36~45
 * checksum							0x2E ~ 0x2F		46~47
 * information		serial number			0x30		48				8
 * 					customer no				0x38		56				2
 * 					model no				0x3A		58				2
 * memory controller	newest index		0x3C		60				2
 * 					record total			0x3E		62				2
 * memory space							0x40 ~ 0x7FF	64~2047
 */

/**
 * TD-4206 數據結構
 */
public class TD4206 extends GeneralBgmMeter {

    private final int IDX_DIRECTION = 2;

    // #System Setting
    private final int IDX_CLOCK_STATE = 4;
    private final int IDX_CLOCK_YEAR = 5;

    private final int IDX_SYS_FLAG = 10;

    private final int IDX_VOLUME = 12;
    private final int IDX_LANGUAGE = 13;

    // #Alarm Setting
    private final int IDX_FLAG_ALARM = 14;
    private final int IDX_1ST_ALARM_HOUR = 16;

    // #Control Limit
    private final int IDX_IND_AC_LOW = 24;

    private final int IDX_CHKSUM = 46;

    // #Information
    private final int IDX_SERIAL_NO_1 = 48;
    private final int IDX_CUSTOMER_NO = 56;
    private final int IDX_MODEL_NO = 58;
    private final int IDX_RECORD_NEWEST_IDX = 60;
    private final int IDX_RECORD_TOTAL = 62;

    // #Memory Space
    private final int IDX_MEMORY_START = 64;
    /**
     * Number of 8-byte record slots after offset 64: (2048 - 64) / 8 = 248.
     */
    private final int RECORD_SLOTS = (2048 - IDX_MEMORY_START) / 8;

    /**
     * Raw file bytes, one per element, held as 0..255 values, since empty memory is detected by
     * comparing them with 0xff.
     */
    private int[] rdata;
    private int rlen, direction;

    /* System Setting */
    private int clock_state;
    private long clock_millis;
    private int sys_flag, volume, language;

    /* Alarm Setting */
    private int flag_alarm;
    private List<Integer> alarm_hours, alarm_mins;

    /* Control Limit */
    private List<Integer> ind_ranges;

    /* Information */
    private int chksum;
    private String serial_no;
    private int custom_no, model_no, record_newest_idx, record_total;

    public TD4206(int[] rawData, int rawLen) {
        // The meter is built with no parent argument and a fixed single-user type.
        super(null , PCLinkLibraryEnum.MeterUsers.SingleUserTypeOne) ;
        // the result file must be exactly 2048 bytes
        if (rawLen != 2048) {
            return;
        }

        rdata = rawData;
        rlen = rawLen;
        direction = rdata[IDX_DIRECTION];
        clock_state = rdata[IDX_CLOCK_STATE];

        // Set Clock
        int tmpIdx = IDX_CLOCK_YEAR;
        Calendar cal = Calendar.getInstance();
        // The clock bytes are year since 2000, month from 1, day, hour and minute, read in that
        // order by advancing tmpIdx. The month is reduced by one because Calendar months start at
        // 0.
        cal.set(Calendar.YEAR, rdata[tmpIdx++] + 2000);
        cal.set(Calendar.MONTH, rdata[tmpIdx++] - 1);
        cal.set(Calendar.DATE, rdata[tmpIdx++]);
        cal.set(Calendar.HOUR_OF_DAY, rdata[tmpIdx++]);
        cal.set(Calendar.MINUTE, rdata[tmpIdx++]);
        cal.set(Calendar.SECOND, 0); //force 0 sec
        clock_millis = cal.getTimeInMillis();

        // Two-byte fields are little-endian: bytes 0x34 at offset 10 and 0x12 at offset 11 give
        // 0x1234.
        sys_flag = (rdata[IDX_SYS_FLAG + 1] << 8) + rdata[IDX_SYS_FLAG];
        volume = rdata[IDX_VOLUME];
        language = rdata[IDX_LANGUAGE];

        // Set Alarm Time
        flag_alarm = (rdata[IDX_FLAG_ALARM + 1] << 8) + rdata[IDX_FLAG_ALARM];
        alarm_hours = new ArrayList<>();
        alarm_mins = new ArrayList<>();
        // Four alarms are stored as hour/minute byte pairs from offset 16, so alarm i has its hour
        // at 16 + 2i and its minute at 17 + 2i.
        for (int i = 0; i < 4; i++) {
            alarm_hours.add(rdata[IDX_1ST_ALARM_HOUR + i * 2]);
            alarm_mins.add(rdata[IDX_1ST_ALARM_HOUR + i * 2 + 1]);
        }

        // Set Control Limits
        ind_ranges = new ArrayList<>();
        // Six little-endian limits from offset 24, in the order AC low, AC high, PC low, PC high,
        // QC low, QC high.
        for (int i = 0; i < 6; i++) {
            ind_ranges.add((rdata[IDX_IND_AC_LOW + i * 2 + 1] << 8) + rdata[IDX_IND_AC_LOW + i * 2]);
        }

        chksum = (rdata[IDX_CHKSUM + 1] << 8) + rdata[IDX_CHKSUM];

        StringBuilder mBuilder = new StringBuilder();
        // Each of the 8 serial bytes becomes at least two decimal digits, so byte 7 gives "07". A
        // byte of 100 or more gives three digits, making the string longer than 16 characters.
        for (int i = 0; i < 8; i++)
            mBuilder.append(String.format("%02d", rdata[IDX_SERIAL_NO_1 + i]));
        serial_no = mBuilder.toString();

        custom_no = (rdata[IDX_CUSTOMER_NO + 1] << 8) + rdata[IDX_CUSTOMER_NO];
        model_no = (rdata[IDX_MODEL_NO + 1] << 8) + rdata[IDX_MODEL_NO];
        record_newest_idx = (rdata[IDX_RECORD_NEWEST_IDX + 1] << 8) + rdata[IDX_RECORD_NEWEST_IDX];
        record_total = (rdata[IDX_RECORD_TOTAL + 1] << 8) + rdata[IDX_RECORD_TOTAL];
    }

    private void fillChecksum() {
        int checksum = 0;
        for (int i = 0; i < IDX_CHKSUM; i++) {
            checksum += rdata[i];
        }
        int chksum0 = ((byte) (checksum & 0xff));
        int chksum1 = ((byte) ((checksum & 0xff00) >> 8));
        rdata[IDX_CHKSUM] = chksum0;
        rdata[IDX_CHKSUM + 1] = chksum1;
    }

    /**
     * Records are 8 bytes each, in the 248 slots from offset 64, the newest in slot
     * record_newest_idx and older ones in the slots before it, wrapping round. Record idx (0 the
     * newest) is in slot record_newest_idx - idx, so with the newest in slot 5, idx 2 starts at
     * 64 + 3 * 8 = 88. The order of items in the returned list is fixed, because
     * getStorageDataRecord reads them by position.
     */
    private List<Object> getRecord(int idx) {
        // Adding RECORD_SLOTS before the modulo keeps the slot non-negative when idx passes the
        // newest slot: with the newest in slot 5 and idx 7, (5 - 7 + 248) % 248 = 246.
        int slot = (record_newest_idx - idx + RECORD_SLOTS) % RECORD_SLOTS;
        boolean checkData = true;
        // Checks 16 bytes, this slot and the following one, and stops at the end of the file. The
        // record counts as empty, and null is returned, only if every checked byte is 0xff.
        for (int i = 0; i < 16; i++) {
            int tmpIdx = IDX_MEMORY_START + (slot * 8) + i;
            if (tmpIdx >= 2048) {
                break;
            }
            int value = rdata[tmpIdx];
            if (value != 0xff) {
                checkData = false;
                break;
            }
        }
        if (checkData) {
            return null;
        }

        List<Object> record = new ArrayList<>();
        // An index beyond record_total yields an empty list, which getStorageDataRecord treats the
        // same as null.
        if (idx > record_total) {
            return record;
        }

        List<int[]> idx_cmd_list = new ArrayList<>();
        int[] idx_cmd_1 = new int[4];
        int[] idx_cmd_2 = new int[4];
        // The first 4 bytes hold the timestamp and two flag bits. The last 4 bytes hold the value,
        // the code number and the type fields.
        System.arraycopy(rdata, IDX_MEMORY_START + (slot * 8), idx_cmd_1, 0, 4);
        System.arraycopy(rdata, IDX_MEMORY_START + (slot * 8) + 4, idx_cmd_2, 0, 4);
        idx_cmd_list.add(idx_cmd_1);
        idx_cmd_list.add(idx_cmd_2);

        //if bloodglucose record id invalid, it will not enter this function!
        Calendar calendar = convertToDate(idx_cmd_1);
        boolean isPost;
        // Bit 6 of timestamp byte 3 gives isPost and bit 7 gives isHi. The hour uses only the low
        // 5 bits of that byte, so these flags do not disturb it.
        if (((idx_cmd_1[3] >> 6) & 1) == 1) {
            isPost = true;
        } else {
            isPost = false;
        }
        boolean isHi;
        if (((idx_cmd_1[3] >> 7) & 1) == 1) {
            isHi = true;
        } else {
            isHi = false;
        }
        int iVal1 = idx_cmd_2[1];
        int iVal2 = idx_cmd_2[0];
        // The value is bytes 4 and 5, low byte first.
        int iUnit = (iVal1 << 8) + iVal2;
        int iVal3 = idx_cmd_2[3];
        iVal1 = iVal3 & 3;
        iVal2 = idx_cmd_2[2];
        // The code number has 10 bits: the low 2 bits of byte 7 above byte 6. With byte 7 = 0x45
        // and byte 6 = 0x10, this gives (1 << 8) + 16 = 272.
        int iCodeNo = (iVal1 << 8) + iVal2;
        // From the same byte 7 = 0x45 (binary 01000101), the top two bits give iType1 = 1 and bits
        // 2 to 5 give iType2 = (0x45 & 60) >> 2 = 1.
        int iType1 = idx_cmd_2[3] >> 6;
        int iType2 = (idx_cmd_2[3] & 60) >> 2;
        // The add order sets each item's position (list, calendar, isPost, isHi, value, code,
        // type1, type2), which getStorageDataRecord reads back by index.
        record.add(idx_cmd_list);
        record.add(calendar);
        record.add(isPost);
        record.add(isHi);
        record.add(iUnit);
        record.add(iCodeNo);
        record.add(iType1);
        record.add(iType2);

        return record;
    }

    private Calendar convertToDate(int[] cmd) {

        // The timestamp is bit-packed. The day is the low 5 bits of byte 0. The month is the top 3
        // bits of byte 0 plus bit 0 of byte 1 as its fourth bit. The year offset is the rest of
        // byte 1. For example, byte 0 = 0x4F gives day 15 and a partial month of 2, and byte 1 =
        // 0x21 adds 8 to make month 10 with a year offset of 16.
        int iDay = cmd[0] & 31;
        int iMonth = (cmd[0] >> 5) + ((cmd[1] & 1) << 3);
        int iYear = (cmd[1] >> 1) + 2000;
        int iMin = cmd[2] & 63;
        int iHour = cmd[3] & 31;

        Calendar mCalendar = Calendar.getInstance();
        mCalendar.set(Calendar.YEAR, iYear);
        mCalendar.set(Calendar.MONTH, iMonth - 1);
        mCalendar.set(Calendar.DAY_OF_MONTH, iDay);
        mCalendar.set(Calendar.HOUR_OF_DAY, iHour);
        mCalendar.set(Calendar.MINUTE, iMin);
        // Seconds and milliseconds are cleared so that equal packed timestamps give equal times,
        // instead of carrying the current clock's remainder.
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);

        return mCalendar;

    }

    public long getClockMillis() {
        return clock_millis;
    }

    public String getSN() {
        return serial_no;
    }

    public int getCustomNo() {
        return custom_no;
    }

    public int getModelNo() {
        return model_no;
    }

    public int getNewestidx() {
        return record_newest_idx;
    }

    public int getRecordTotal() {
        return record_total;
    }


    /**
     * 提供上层应用將解析出来的数据取出
     * 父类实现哪一类型的数据，不实现为空
     *
     *
     * @param index 索引号
     * @return 解析出来的记录，无效数据时为 null
     */
    @Override
    public AbstractRecord getStorageDataRecord(int index) {
        AbstractRecord record ;
        List<Object> itemList = getRecord(index);

        if (itemList == null || itemList.isEmpty()) {
            record = null ;
        } else {
            PCLinkLibraryEnum.User currentUser = PCLinkLibraryEnum.User.CurrentUser ;
            int ambientValue = 0 ;
            List<int[]> rxCmdList = (List<int[]>)itemList.get(0) ;
            Date measureTime = ((Calendar)itemList.get(1)).getTime() ;
            // Item 2 (isPost) is read into needMend. Item 3, the isHi bit, is passed to every
            // record constructor as hasTransmitted.
            boolean needMend = Boolean.valueOf(itemList.get(2).toString()).booleanValue() ;
            boolean hasTransmitted = Boolean.valueOf(itemList.get(3).toString()) ;
            int value = Integer.valueOf(itemList.get(4).toString()) ;
            int codeNo = Integer.valueOf(itemList.get(5).toString()) ;
            int iType1 = Integer.valueOf(itemList.get(6).toString()) ;
            PCLinkLibraryEnum.BloodGlucoseType bType1 = PCLinkLibraryEnum.BloodGlucoseType.General ;
            // iType1 values 1, 2 and 3 select AC, PC and QC. Any other value, including 0, stays
            // General.
            switch (iType1) {
                case 1 : // AC
                    bType1 = PCLinkLibraryEnum.BloodGlucoseType.AC ;
                    break;
                case 2 : // PC
                    bType1 = PCLinkLibraryEnum.BloodGlucoseType.PC ;
                    break ;
                case 3 : // QC
                    bType1 = PCLinkLibraryEnum.BloodGlucoseType.QC ;
                    break ;
                default : // General
                    bType1 = PCLinkLibraryEnum.BloodGlucoseType.General ;
                    break ;
            }
            int iType2 = Integer.valueOf(itemList.get(7).toString());
            // The four type bits are turned into a measurement kind by MeterCmdService. That kind
            // chooses the record class, and every kind not listed falls through to a blood glucose
            // record, the only one that also receives bType1 and bType2.
            PCLinkLibraryEnum.BloodGlucoseType bType2 = MeterCmdService.convertToType2(iType2) ;
            switch (bType2) {
                case HEMATOCRIT : // hematocrit
                    record = new HCTRecord(rxCmdList, measureTime, currentUser, hasTransmitted, value, codeNo, ambientValue) ;
                    break ;
                case KETONE : // ketone
                    record = new KTRecord(rxCmdList, measureTime, currentUser, hasTransmitted, value, codeNo, ambientValue) ;
                    break ;
                case HB : // hb
                    record = new HBRecord(rxCmdList, measureTime, currentUser, hasTransmitted, value, codeNo, ambientValue) ;
                    break ;
                case UA : // ua
                    record = new UARecord(rxCmdList, measureTime, currentUser, hasTransmitted, value, codeNo, ambientValue) ;
                    break ;
                case CHOL : // chol
                    record = new CHOLRecord(rxCmdList, measureTime, currentUser, hasTransmitted, value, codeNo, ambientValue) ;
                    break ;
                case LACTATE : // lactate
                    record = new LACRecord(rxCmdList, measureTime, currentUser, hasTransmitted, value, codeNo, ambientValue) ;
                    break ;
                default : // blood glucose
                    record = new BloodGlucoseRecord(rxCmdList, measureTime, currentUser, hasTransmitted, value, codeNo, bType1, bType2, ambientValue) ;
                    break ;
            }
        }

        return record ;
    }


    /**
     * 获得仪器记录数目和最新的记录index
     *
     * @return StorageNumberAndNewestIndexRecord
     */
    public StorageNumberAndNewestIndexRecord getStorageNumberAndNewestIndex() {
        PCLinkLibraryEnum.User currentUser = PCLinkLibraryEnum.User.CurrentUser ;
        int storageNumber = record_total ;
        int newestIndex = record_newest_idx ;
        // A total of 65535 means both count bytes read 0xff, and it is reported as no records with
        // index 0. Otherwise both stored values are increased by one, so total 9 and newest 9 are
        // reported as 10 and 10.
        if (storageNumber == 65535) {
            storageNumber = 0 ;
            newestIndex = 0 ;
        } else {
            storageNumber = storageNumber + 1 ;
            newestIndex = newestIndex + 1 ;
        }

        List<int[]> rxCmdList = new ArrayList<>() ;
        int[] tempInt = new int[4] ;
        // The raw count bytes, then the raw newest-index bytes, each low byte first, are passed
        // along as the record's command data.
        tempInt[0] = rdata[IDX_RECORD_TOTAL] ;
        tempInt[1] = rdata[IDX_RECORD_TOTAL + 1] ;
        tempInt[2] = rdata[IDX_RECORD_NEWEST_IDX] ;
        tempInt[3] = rdata[IDX_RECORD_NEWEST_IDX + 1] ;
        rxCmdList.add(tempInt) ;

        StorageNumberAndNewestIndexRecord record = new StorageNumberAndNewestIndexRecord(rxCmdList, currentUser, storageNumber, newestIndex) ;

        return record ;
    }


}
