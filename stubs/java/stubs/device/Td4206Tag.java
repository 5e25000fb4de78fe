/*
 * Stand-in for the NFC tag of a TD-4206 meter: an ISO 15693 (NfcV) M24LR-type tag whose EEPROM
 * holds the meter's 2048-byte result file (the layout TD4206 parses: settings, serial number,
 * model, newest index and record total, then 8-byte records). It answers the NfcV commands the
 * phone sends (read single block, write single block, read multiple blocks within one 32-block
 * sector) and keeps what is written. It plugs in where the phone's NFC service would: it is the
 * INfcTag service of the android.nfc.Tag that tag() returns, so NfcV runs unchanged above it.
 */
package stubs.device;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class Td4206Tag implements INfcTag {

    private static final int BLOCK = 4;
    private static final int SECTOR_BLOCKS = 32;

    private final byte[] uid;
    private final byte[] memory;

    public Td4206Tag(byte[] uid, byte[] memory) {
        this.uid = uid.clone();
        this.memory = memory.clone();
    }

    /** The tag as Android hands it to the app. */
    public Tag tag() {
        Bundle extras = new Bundle();
        extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
        extras.putByte(NfcV.EXTRA_DSFID, (byte) 0);
        Tag tag = new Tag(uid, new int[] {TagTechnology.NFC_V}, new Bundle[] {extras}, 1, 1L, this);
        // Robolectric's BasicTagTechnology shadow only flags connect() without marking the tag's
        // technology connected, which transceive checks; the tag is marked here instead.
        tag.setConnectedTechnology(TagTechnology.NFC_V);
        return tag;
    }

    public byte[] memory() {
        return memory.clone();
    }

    /**
     * A TD-4206 result file: serial number digits (8 values 0-99), model number and the stored
     * readings, each {value, code no, type 1, type 2} with its measure time, oldest first, in
     * slots 0 up with the newest index on the last. Every other byte is 0xFF, as in erased EEPROM.
     */
    public static byte[] resultFile(int[] serial, int modelNo, int[][] records, Date[] times) {
        byte[] file = new byte[2048];
        Arrays.fill(file, (byte) 0xFF);
        Arrays.fill(file, 0, 48, (byte) 0);
        file[2] = (byte) 0xA5;
        file[6] = 1;
        file[7] = 1;
        int sum = 0;
        for (int i = 0; i < 46; i++) {
            sum += file[i] & 0xFF;
        }
        file[46] = (byte) sum;
        file[47] = (byte) (sum >> 8);
        for (int i = 0; i < 8; i++) {
            file[48 + i] = (byte) serial[i];
        }
        file[56] = 0;
        file[57] = 0;
        file[58] = (byte) modelNo;
        file[59] = (byte) (modelNo >> 8);
        file[60] = (byte) (records.length - 1);
        file[61] = (byte) ((records.length - 1) >> 8);
        file[62] = (byte) (records.length - 1);
        file[63] = (byte) ((records.length - 1) >> 8);
        for (int r = 0; r < records.length; r++) {
            int[] rec = records[r];
            Calendar cal = Calendar.getInstance();
            cal.setTime(times[r]);
            int month = cal.get(Calendar.MONTH) + 1;
            int at = 64 + r * 8;
            file[at] = (byte) (cal.get(Calendar.DAY_OF_MONTH) | ((month & 7) << 5));
            file[at + 1] = (byte) (((cal.get(Calendar.YEAR) - 2000) << 1) | (month >> 3));
            file[at + 2] = (byte) cal.get(Calendar.MINUTE);
            file[at + 3] = (byte) cal.get(Calendar.HOUR_OF_DAY);
            file[at + 4] = (byte) rec[0];
            file[at + 5] = (byte) (rec[0] >> 8);
            file[at + 6] = (byte) rec[1];
            file[at + 7] = (byte) ((rec[2] << 6) | (rec[3] << 2) | ((rec[1] >> 8) & 3));
        }
        return file;
    }

    /** One ISO 15693 request and the tag's answer. */
    private byte[] answer(byte[] request) {
        int flags = request[0];
        int at = 2;
        if ((flags & 0x20) != 0) {
            for (int i = 0; i < 8; i++) {
                if (request[at + i] != uid[7 - i]) {
                    return null;
                }
            }
            at += 8;
        }
        int block = request[at++] & 0xFF;
        if ((flags & 0x08) != 0) {
            block |= (request[at++] & 0xFF) << 8;
        }
        switch (request[1]) {
            case 0x20:
                return read(block, 1);
            case 0x23: {
                int count = (request[at] & 0xFF) + 1;
                if (block / SECTOR_BLOCKS != (block + count - 1) / SECTOR_BLOCKS) {
                    return error(0x10);
                }
                return read(block, count);
            }
            case 0x21:
                if ((block + 1) * BLOCK > memory.length) {
                    return error(0x10);
                }
                System.arraycopy(request, at, memory, block * BLOCK, BLOCK);
                return new byte[] {0};
            default:
                return error(0x01);
        }
    }

    private byte[] read(int block, int count) {
        if ((block + count) * BLOCK > memory.length) {
            return error(0x10);
        }
        byte[] answer = new byte[count * BLOCK + 1];
        System.arraycopy(memory, block * BLOCK, answer, 1, count * BLOCK);
        return answer;
    }

    private static byte[] error(int code) {
        return new byte[] {1, (byte) code};
    }

    @Override
    public TransceiveResult transceive(int nativeHandle, byte[] data, boolean raw) {
        byte[] answer = answer(data);
        return answer == null ? new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
                : new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
    }

    @Override
    public int connect(int nativeHandle, int technology) {
        return 0;
    }

    @Override
    public int reconnect(int nativeHandle) {
        return 0;
    }

    @Override
    public int[] getTechList(int nativeHandle) {
        return new int[] {TagTechnology.NFC_V};
    }

    @Override
    public boolean isNdef(int nativeHandle) {
        return false;
    }

    @Override
    public boolean isPresent(int nativeHandle) {
        return true;
    }

    @Override
    public NdefMessage ndefRead(int nativeHandle) {
        return null;
    }

    @Override
    public int ndefWrite(int nativeHandle, NdefMessage msg) {
        return -1;
    }

    @Override
    public int ndefMakeReadOnly(int nativeHandle) {
        return -1;
    }

    @Override
    public boolean ndefIsWritable(int nativeHandle) {
        return false;
    }

    @Override
    public int formatNdef(int nativeHandle, byte[] key) {
        return -1;
    }

    @Override
    public Tag rediscover(int nativeHandle) {
        return tag();
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        return 0;
    }

    @Override
    public int getTimeout(int technology) {
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 253;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
