package com.velveria.pclinklibrary.util;

/**
 * Byte and hex text helpers for the NFC-V block commands (NFCUtil).
 */
public class Helper {

    /** An int as two bytes, most significant first. */
    public static byte[] ConvertIntTo2bytesHexaFormat(int value) {
        return new byte[] { (byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF) };
    }

    /** Two bytes, most significant first, as an unsigned int. */
    public static int Convert2bytesHexaFormatToInt(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }

    /** The first len bytes as upper-case hex text, {0x07, 0xFF} giving "07FF". */
    public static String ConvertHexBytesToString(byte[] bytes, int len) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < len; i++) {
            text.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return text.toString();
    }

    /** Hex text, two digits a byte, as bytes: "07FF" giving {0x07, 0xFF}. */
    public static byte[] ConvertStringToHexBytes(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The text left-padded with '0' to digits characters. */
    public static String StringForceDigit(String text, int digits) {
        StringBuilder padded = new StringBuilder(text);
        while (padded.length() < digits) {
            padded.insert(0, '0');
        }
        return padded.toString();
    }
}
