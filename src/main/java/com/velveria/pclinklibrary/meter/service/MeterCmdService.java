package com.velveria.pclinklibrary.meter.service;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;

import java.util.Calendar;
import java.util.Date;

/**
 * The meter command set. Every command and every reply is one 8-byte frame:
 *
 * <pre>
 * byte  0      1        2   3   4   5   6          7
 *       0x51   command  d0  d1  d2  d3  direction  checksum
 * </pre>
 *
 * The direction byte is 0xA3 from the phone to the meter and 0xA5 from the meter to the phone; the
 * checksum is the low byte of the sum of bytes 0 to 6. A reply carries the command it answers.
 * Two-byte numbers are sent low byte first.
 *
 * <pre>
 * command  request d0..d3                 reply d0..d3
 * 0x24     -                              project code (2), model, number of users
 * 0x25     index (2), user, 0             measure time of record index (packed date)
 * 0x26     index (2), user, 0             result of record index: value (2), code no, types
 * 0x27     -                              serial number, first half
 * 0x28     -                              serial number, second half
 * 0x2B     0, 0, user, 0                  number of records (2), index of the newest (2)
 * 0x33     packed date                    the same date
 * 0x50     -                              the meter turns itself off after replying
 * </pre>
 *
 * Record index 0 is the newest record. A packed date holds the day in bits 0-4 of d0, the month in
 * bits 5-7 of d0 with bit 0 of d1 as its bit 3, the year from 2000 in bits 1-7 of d1, the minute
 * in bits 0-5 of d2 and the hour in bits 0-4 of d3; in a measure time bit 7 of d3 marks a record
 * already transmitted. A result's d3 holds type 1 (1 AC, 2 PC, 3 QC) in bits 6-7, the type 2 code
 * in bits 2-5 and bits 8-9 of the code number in bits 0-1.
 */
public class MeterCmdService {

    private static final int FRAME_START = 0x51;
    private static final int DIRECTION_TO_METER = 0xA3;
    private static final int DIRECTION_FROM_METER = 0xA5;
    private static final int FRAME_LENGTH = 8;

    public static final int CMD_DEVICE_MODEL = 0x24;
    public static final int CMD_RECORD_TIME = 0x25;
    public static final int CMD_RECORD_RESULT = 0x26;
    public static final int CMD_SERIAL_NUMBER_1 = 0x27;
    public static final int CMD_SERIAL_NUMBER_2 = 0x28;
    public static final int CMD_STORAGE_NUMBER = 0x2B;
    public static final int CMD_SET_CLOCK = 0x33;
    public static final int CMD_TURN_OFF = 0x50;

    /**
     * A corrupt reply is asked for again, at most this many times in all.
     */
    private static final int RETRY_TIMES = 3;
    private static final long REPLY_TIMEOUT_MILLIS = 3000;

    private final AndroidBluetoothConnection mConnection;

    public MeterCmdService(AndroidBluetoothConnection connection) {
        mConnection = connection;
    }

    /**
     * Sends one command and returns the meter's reply frame.
     *
     * @throws CommunicationTimeoutException when the meter does not answer in time
     * @throws ExceedRetryTimesException when every answer was corrupt
     * @throws MeterCmdWrongException when the meter answers another command
     */
    public int[] sendCommand(int cmd, int d0, int d1, int d2, int d3) {
        int[] frame = buildFrame(cmd, d0, d1, d2, d3, DIRECTION_TO_METER);
        byte[] bytes = new byte[FRAME_LENGTH];
        for (int i = 0; i < FRAME_LENGTH; i++) {
            bytes[i] = (byte) frame[i];
        }
        for (int i = 0; i < RETRY_TIMES; i++) {
            mConnection.clearReceived();
            mConnection.write(bytes);
            int[] reply = readFrame();
            if (reply[6] == DIRECTION_FROM_METER && reply[7] == checksum(reply)) {
                if (reply[1] != cmd) {
                    throw new MeterCmdWrongException(String.format("reply 0x%02x to command 0x%02x", reply[1], cmd));
                }
                return reply;
            }
        }
        throw new ExceedRetryTimesException();
    }

    /**
     * Reads the next frame: skips bytes up to a start byte, then takes the seven that follow.
     */
    private int[] readFrame() {
        int[] frame = new int[FRAME_LENGTH];
        int b;
        do {
            b = mConnection.read(REPLY_TIMEOUT_MILLIS);
            if (b < 0) {
                throw new CommunicationTimeoutException();
            }
        } while (b != FRAME_START);
        frame[0] = b;
        for (int i = 1; i < FRAME_LENGTH; i++) {
            b = mConnection.read(REPLY_TIMEOUT_MILLIS);
            if (b < 0) {
                throw new CommunicationTimeoutException();
            }
            frame[i] = b;
        }
        return frame;
    }

    private static int[] buildFrame(int cmd, int d0, int d1, int d2, int d3, int direction) {
        int[] frame = {FRAME_START, cmd, d0 & 0xFF, d1 & 0xFF, d2 & 0xFF, d3 & 0xFF, direction, 0};
        frame[7] = checksum(frame);
        return frame;
    }

    /**
     * The low byte of the sum of bytes 0 to 6.
     */
    private static int checksum(int[] frame) {
        int sum = 0;
        for (int i = 0; i < FRAME_LENGTH - 1; i++) {
            sum += frame[i];
        }
        return sum & 0xFF;
    }

    /**
     * The date as d0..d3 of a packed date (see the class comment).
     */
    public static int[] packDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int month = cal.get(Calendar.MONTH) + 1;
        return new int[] {
                cal.get(Calendar.DAY_OF_MONTH) | ((month & 7) << 5),
                ((cal.get(Calendar.YEAR) - 2000) << 1) | (month >> 3),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.HOUR_OF_DAY)};
    }

    /**
     * The date packed in d0..d3 (bytes 2 to 5) of a frame, to the minute.
     */
    public static Date unpackDate(int[] frame) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set((frame[3] >> 1) + 2000, ((frame[2] >> 5) | ((frame[3] & 1) << 3)) - 1, frame[2] & 31,
                frame[5] & 31, frame[4] & 63, 0);
        return cal.getTime();
    }

    /**
     * The type 2 code of a record (bits 2-5 of its last result byte) as a blood glucose type. The
     * codes are those of {@link PCLinkLibraryEnum.BloodGlucoseType#getValue()}; a code no type has
     * is a plain glucose reading, General.
     */
    public static PCLinkLibraryEnum.BloodGlucoseType convertToType2(int code) {
        for (PCLinkLibraryEnum.BloodGlucoseType type : PCLinkLibraryEnum.BloodGlucoseType.values()) {
            if (type.getValue() == code) {
                return type;
            }
        }
        return PCLinkLibraryEnum.BloodGlucoseType.General;
    }
}
