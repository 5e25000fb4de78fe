package com.velveria.tdlink.audiodecodelibrary.util;

import java.util.List;

/**
 * Byte helpers for the audio meter frames.
 */
public class DigitUtil {

    /**
     * A byte as an unsigned int, 0 to 255.
     */
    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Whether the last byte of a frame is its checksum: the low byte of the sum of all the bytes
     * before it.
     */
    public static boolean confirmCheckSum(List<Byte> frame) {
        if (frame.size() < 2) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < frame.size() - 1; i++) {
            sum += byteToInt(frame.get(i));
        }
        return (sum & 0xFF) == byteToInt(frame.get(frame.size() - 1));
    }
}
