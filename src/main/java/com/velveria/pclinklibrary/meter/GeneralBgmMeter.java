/*
 * Talks to a blood glucose meter through the MeterCmdService built on the connection. Each public
 * method sends one or two commands and decodes d0..d3 (bytes 2 to 5) of the reply frames into a
 * record that also keeps those frames. Two-byte numbers are joined low byte first. A stored record
 * takes two round trips for the same index and user, its measure time and then its result, and the
 * type bits of the result pick the record class. Exceptions from sendCommand reach the caller,
 * except around the turn-off command.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.CHOLRecord;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.record.HBRecord;
import com.velveria.pclinklibrary.meter.record.HCTRecord;
import com.velveria.pclinklibrary.meter.record.KTRecord;
import com.velveria.pclinklibrary.meter.record.LACRecord;
import com.velveria.pclinklibrary.meter.record.SerialNumberRecord;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.record.UARecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>A blood glucose meter on a Bluetooth connection, driven with the command set of
 * {@link MeterCmdService}. Each record is read as two frames, its measure time and its result.
 */
public class GeneralBgmMeter extends AbstractMeter {

    private final AndroidBluetoothConnection mConnection;
    private final PCLinkLibraryEnum.MeterUsers mMeterUsers;
    private final MeterCmdService mCmdService;

    /**
     * The connection is used only when a command is sent, so a meter read another way (TD4206)
     * passes null.
     */
    public GeneralBgmMeter(AndroidBluetoothConnection connection, PCLinkLibraryEnum.MeterUsers meterUsers) {
        mConnection = connection;
        mMeterUsers = meterUsers;
        mCmdService = new MeterCmdService(connection);
    }

    @Override
    public void setSystemClock(Date date) {
        int[] d = MeterCmdService.packDate(date);
        // The meter echoes the packed date; the echo is not checked here.
        mCmdService.sendCommand(MeterCmdService.CMD_SET_CLOCK, d[0], d[1], d[2], d[3]);
    }

    @Override
    public DeviceModelRecord getDeviceModel() {
        int[] reply = mCmdService.sendCommand(MeterCmdService.CMD_DEVICE_MODEL, 0, 0, 0, 0);
        // The project code arrives low byte first but is printed high byte first, so d0 0x40 and
        // d1 0x42 give "4240".
        return new DeviceModelRecord(rawList(reply), String.format("%02x%02x", reply[3], reply[2]));
    }

    @Override
    public SerialNumberRecord getSerialNumberRecord() {
        int[] first = mCmdService.sendCommand(MeterCmdService.CMD_SERIAL_NUMBER_1, 0, 0, 0, 0);
        int[] second = mCmdService.sendCommand(MeterCmdService.CMD_SERIAL_NUMBER_2, 0, 0, 0, 0);
        // Each half is printed d3 down to d0, first half before second, so a first half of d0..d3
        // = 01 02 03 04 begins the text with "04030201".
        String serialNumber = String.format("%02x%02x%02x%02x%02x%02x%02x%02x", first[5], first[4], first[3],
                first[2], second[5], second[4], second[3], second[2]);
        return new SerialNumberRecord(rawList(first, second), serialNumber);
    }

    @Override
    public StorageNumberAndNewestIndexRecord getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User user) {
        // The user's ordinal goes in d2, where the storage-number command expects it.
        int[] reply = mCmdService.sendCommand(MeterCmdService.CMD_STORAGE_NUMBER, 0, 0, user.ordinal(), 0);
        // Both numbers are two bytes, low first; for example, d0 0x2C and d1 0x01 give 300
        // records.
        return new StorageNumberAndNewestIndexRecord(rawList(reply), user, reply[2] | (reply[3] << 8),
                reply[4] | (reply[5] << 8));
    }

    /**
     * Read one stored record of the meter's current user. Index 0 is the newest record.
     *
     * @param index index of the record, 0 the newest
     * @return the record
     */
    public AbstractRecord getStorageDataRecord(int index) {
        return getStorageDataRecord(index, PCLinkLibraryEnum.User.CurrentUser);
    }

    @Override
    public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user) {
        // The index is split into its low byte and the rest, and buildFrame masks each to a byte;
        // index 300 is sent as d0 0x2C, d1 0x01.
        int[] time = mCmdService.sendCommand(MeterCmdService.CMD_RECORD_TIME, index, index >> 8, user.ordinal(), 0);
        int[] result = mCmdService.sendCommand(MeterCmdService.CMD_RECORD_RESULT, index, index >> 8, user.ordinal(), 0);
        List<int[]> rxCmdList = rawList(time, result);
        Date measureTime = MeterCmdService.unpackDate(time);
        // Bit 7 of the measure time's d3 is the transmitted flag; unpackDate masks the hour with
        // 31, so the flag does not change the hour.
        boolean hasTransmitted = ((time[5] >> 7) & 1) == 1;
        int value = result[2] | (result[3] << 8);
        // The code number is d2 plus bits 0-1 of d3 as bits 8-9; for d2 0x10 and d3 0x42 it is
        // 0x10 | (2 << 8) = 528.
        int codeNo = result[4] | ((result[5] & 3) << 8);
        // Neither reply frame carries an ambient value, so every record gets 0.
        int ambientValue = 0;
        PCLinkLibraryEnum.BloodGlucoseType type1;
        // The top two bits of d3 give 0 to 3; 0x42 >> 6 is 1, AC, and 0 falls to General.
        switch (result[5] >> 6) {
            case 1:
                type1 = PCLinkLibraryEnum.BloodGlucoseType.AC;
                break;
            case 2:
                type1 = PCLinkLibraryEnum.BloodGlucoseType.PC;
                break;
            case 3:
                type1 = PCLinkLibraryEnum.BloodGlucoseType.QC;
                break;
            default:
                type1 = PCLinkLibraryEnum.BloodGlucoseType.General;
                break;
        }
        // Bits 2-5 hold the type 2 code; a code that matches no type becomes General.
        PCLinkLibraryEnum.BloodGlucoseType type2 = MeterCmdService.convertToType2((result[5] & 60) >> 2);
        // Each non-glucose type has its own record class without type 1; only the default branch
        // keeps both types.
        switch (type2) {
            case HEMATOCRIT:
                return new HCTRecord(rxCmdList, measureTime, user, hasTransmitted, value, codeNo, ambientValue);
            case KETONE:
                return new KTRecord(rxCmdList, measureTime, user, hasTransmitted, value, codeNo, ambientValue);
            case HB:
                return new HBRecord(rxCmdList, measureTime, user, hasTransmitted, value, codeNo, ambientValue);
            case UA:
                return new UARecord(rxCmdList, measureTime, user, hasTransmitted, value, codeNo, ambientValue);
            case CHOL:
                return new CHOLRecord(rxCmdList, measureTime, user, hasTransmitted, value, codeNo, ambientValue);
            case LACTATE:
                return new LACRecord(rxCmdList, measureTime, user, hasTransmitted, value, codeNo, ambientValue);
            default:
                return new BloodGlucoseRecord(rxCmdList, measureTime, user, hasTransmitted, value, codeNo, type1,
                        type2, ambientValue);
        }
    }

    /**
     * A meter that does not answer the turn-off command is taken as gone already.
     */
    @Override
    public void turnOffMeterOrBluetooth(int mode) {
        // Mode 0 asks the meter to turn itself off; any other mode only drops the Bluetooth link.
        if (mode == 0) {
            try {
                mCmdService.sendCommand(MeterCmdService.CMD_TURN_OFF, 0, 0, 0, 0);
            } catch (RuntimeException e) {
            }
        } else {
            mConnection.disconnect();
        }
    }

    /**
     * Frames keep the order they are passed in, time before result, and the reply arrays
     * themselves go into the list.
     */
    private static List<int[]> rawList(int[]... frames) {
        List<int[]> list = new ArrayList<int[]>();
        for (int[] frame : frames) {
            list.add(frame);
        }
        return list;
    }
}
