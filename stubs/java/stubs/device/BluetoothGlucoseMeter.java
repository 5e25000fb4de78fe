/*
 * Stand-in for a Bluetooth blood glucose meter: the device at the far end of the RFCOMM link. It
 * reads the phone's 8-byte command frames from one stream and answers on the other, from its
 * project code, serial number, clock and list of stored records (index 0 the newest), until the
 * phone turns it off. It plugs in at the socket: give it the two ends of the phone's
 * BluetoothSocket (under Robolectric, ShadowBluetoothSocket's output stream sink and input stream
 * feeder).
 */
package stubs.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BluetoothGlucoseMeter {

    /** One stored measurement. */
    public static class Record {
        final Date time;
        final int value;
        final int codeNo;
        final int type1;
        final int type2;

        /**
         * @param type1 1 AC, 2 PC, 3 QC, 0 none
         * @param type2 the analyte code: 0 glucose, 6 hematocrit, 7 ketone, 8 hemoglobin,
         *              9 lactate, 11 uric acid, 12 cholesterol
         */
        public Record(Date time, int value, int codeNo, int type1, int type2) {
            this.time = time;
            this.value = value;
            this.codeNo = codeNo;
            this.type1 = type1;
            this.type2 = type2;
        }
    }

    private final int projectCode;
    private final byte[] serial = new byte[8];
    /** oldest first */
    private final List<Record> records;
    private volatile Date clock;
    private volatile boolean on = true;

    /**
     * @param projectCode four hex digits, as "4283"
     * @param serial      sixteen hex digits
     * @param records     the stored records, oldest first
     */
    public BluetoothGlucoseMeter(String projectCode, String serial, List<Record> records) {
        this.projectCode = Integer.parseInt(projectCode, 16);
        for (int i = 0; i < 8; i++) {
            this.serial[i] = (byte) Integer.parseInt(serial.substring(2 * i, 2 * i + 2), 16);
        }
        this.records = new ArrayList<Record>(records);
    }

    public Date getClock() {
        return clock;
    }

    public boolean isOn() {
        return on;
    }

    /** Answers commands from the phone on a thread of its own. */
    public void start(final InputStream fromPhone, final OutputStream toPhone) {
        Thread thread = new Thread("BluetoothGlucoseMeter") {
            @Override
            public void run() {
                try {
                    while (on) {
                        int[] frame = readFrame(fromPhone);
                        if (frame == null) {
                            return;
                        }
                        int[] reply = answer(frame);
                        if (reply != null) {
                            toPhone.write(frame(frame[1], reply));
                            toPhone.flush();
                        }
                    }
                } catch (IOException e) {
                    on = false;
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private static int[] readFrame(InputStream in) throws IOException {
        int b;
        do {
            b = in.read();
            if (b < 0) {
                return null;
            }
        } while (b != 0x51);
        int[] frame = new int[8];
        frame[0] = b;
        for (int i = 1; i < 8; i++) {
            frame[i] = in.read();
            if (frame[i] < 0) {
                return null;
            }
        }
        return frame;
    }

    private static byte[] frame(int cmd, int[] data) {
        int[] f = {0x51, cmd, data[0] & 0xFF, data[1] & 0xFF, data[2] & 0xFF, data[3] & 0xFF, 0xA5, 0};
        byte[] bytes = new byte[8];
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += f[i];
            bytes[i] = (byte) f[i];
        }
        bytes[7] = (byte) sum;
        return bytes;
    }

    /** The reply's d0..d3, or null for a frame the meter does not take. */
    private int[] answer(int[] f) {
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += f[i];
        }
        if (f[6] != 0xA3 || (sum & 0xFF) != f[7]) {
            return null;
        }
        int index = f[2] | (f[3] << 8);
        Record record = index < records.size() ? records.get(records.size() - 1 - index) : null;
        switch (f[1]) {
            case 0x24:
                return new int[] {projectCode, projectCode >> 8, 0, 1};
            case 0x27:
                return new int[] {serial[3], serial[2], serial[1], serial[0]};
            case 0x28:
                return new int[] {serial[7], serial[6], serial[5], serial[4]};
            case 0x2B:
                return new int[] {records.size(), records.size() >> 8, records.size() - 1, (records.size() - 1) >> 8};
            case 0x25:
                return record == null ? new int[] {0xFF, 0xFF, 0xFF, 0xFF} : packDate(record.time);
            case 0x26:
                return record == null ? new int[] {0xFF, 0xFF, 0xFF, 0xFF} : new int[] {record.value, record.value >> 8,
                        record.codeNo, (record.type1 << 6) | (record.type2 << 2) | ((record.codeNo >> 8) & 3)};
            case 0x33:
                clock = unpackDate(f);
                return new int[] {f[2], f[3], f[4], f[5]};
            case 0x50:
                on = false;
                return new int[] {0, 0, 0, 0};
            default:
                return null;
        }
    }

    private static int[] packDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int month = cal.get(Calendar.MONTH) + 1;
        return new int[] {cal.get(Calendar.DAY_OF_MONTH) | ((month & 7) << 5),
                ((cal.get(Calendar.YEAR) - 2000) << 1) | (month >> 3),
                cal.get(Calendar.MINUTE), cal.get(Calendar.HOUR_OF_DAY)};
    }

    private static Date unpackDate(int[] f) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set((f[3] >> 1) + 2000, ((f[2] >> 5) | ((f[3] & 1) << 3)) - 1, f[2] & 31, f[5] & 31, f[4] & 63);
        return cal.getTime();
    }
}
