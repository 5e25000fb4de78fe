package com.velveria.pclinklibrary.nfcv;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.NfcV;

import com.velveria.pclinklibrary.util.Helper;

import java.io.IOException;

/**
 * Block reads and writes on an M24LR dual-interface EEPROM tag over ISO 15693 (NfcV). The meter
 * memory these tags hold has more than 256 blocks of 4 bytes, so every request uses the protocol
 * extension flag: block numbers are two bytes, low byte first. A read multiple blocks request
 * covers at most one 32-block sector, so longer reads go sector by sector.
 *
 * <pre>
 * read multiple blocks   0x0A 0x23 block(2) count-1      answer 0x00 data(count * 4)
 * write single block     0x0A 0x21 block(2) data(4)      answer 0x00
 * </pre>
 *
 * An answer whose first byte has bit 0 set is an error, with its code in the second byte.
 */
public class stnfcm24LRBasicOperation {

    /** high data rate and protocol extension (two-byte block numbers) */
    private static final byte REQUEST_FLAGS = 0x0A;
    private static final byte CMD_WRITE_SINGLE_BLOCK = 0x21;
    private static final byte CMD_READ_MULTIPLE_BLOCK = 0x23;
    private static final int BLOCK_SIZE = 4;
    private static final int BLOCKS_PER_SECTOR = 32;
    /** a request is sent at most this many times while the tag does not answer */
    private static final int TRIES = 3;

    /**
     * The answer of the last successful {@link #m24LRReadBasicOp}: the status byte 0x00, then the
     * data read.
     */
    public byte[] ReadMultipleBlockAnswer;

    public stnfcm24LRBasicOperation(Context context) {
    }

    /**
     * Reads blocks from the tag into {@link #ReadMultipleBlockAnswer}.
     *
     * @param tag          the tag
     * @param startAddress first block number, two bytes, most significant first
     * @param nbOfBlocks   number of blocks, two bytes, most significant first
     * @param memorySize   the number of the tag's last block in hex, as "07FF"; blocks past it are
     *                     not read
     * @return 0 when every block was read, 1 otherwise
     */
    public int m24LRReadBasicOp(Tag tag, byte[] startAddress, byte[] nbOfBlocks, String memorySize) {
        int start = Helper.Convert2bytesHexaFormatToInt(startAddress);
        int count = Math.min(Helper.Convert2bytesHexaFormatToInt(nbOfBlocks),
                Integer.parseInt(memorySize, 16) - start + 1);
        NfcV nfcV = NfcV.get(tag);
        if (nfcV == null || count <= 0) {
            return 1;
        }
        byte[] answer = new byte[count * BLOCK_SIZE + 1];
        try {
            nfcV.connect();
            int done = 0;
            while (done < count) {
                int block = start + done;
                int blocks = Math.min(BLOCKS_PER_SECTOR - block % BLOCKS_PER_SECTOR, count - done);
                byte[] response = transceive(nfcV, new byte[] {REQUEST_FLAGS, CMD_READ_MULTIPLE_BLOCK,
                        (byte) block, (byte) (block >> 8), (byte) (blocks - 1)});
                if (response == null || response.length < blocks * BLOCK_SIZE + 1 || response[0] != 0) {
                    return 1;
                }
                System.arraycopy(response, 1, answer, 1 + done * BLOCK_SIZE, blocks * BLOCK_SIZE);
                done += blocks;
            }
        } catch (IOException e) {
            return 1;
        } finally {
            close(nfcV);
        }
        ReadMultipleBlockAnswer = answer;
        return 0;
    }

    /**
     * Writes one block.
     *
     * @param tag          the tag
     * @param blockAddress block number, two bytes, most significant first
     * @param data         the block's 4 bytes
     * @return 0 when the tag took the block, 1 otherwise
     */
    public int m24LRWriteBasicOp(Tag tag, byte[] blockAddress, byte[] data) {
        int block = Helper.Convert2bytesHexaFormatToInt(blockAddress);
        NfcV nfcV = NfcV.get(tag);
        if (nfcV == null) {
            return 1;
        }
        try {
            nfcV.connect();
            byte[] response = transceive(nfcV, new byte[] {REQUEST_FLAGS, CMD_WRITE_SINGLE_BLOCK,
                    (byte) block, (byte) (block >> 8), data[0], data[1], data[2], data[3]});
            return response != null && response.length > 0 && response[0] == 0 ? 0 : 1;
        } catch (IOException e) {
            return 1;
        } finally {
            close(nfcV);
        }
    }

    private static byte[] transceive(NfcV nfcV, byte[] request) {
        for (int i = 0; i < TRIES; i++) {
            try {
                return nfcV.transceive(request);
            } catch (IOException e) {
            }
        }
        return null;
    }

    private static void close(NfcV nfcV) {
        try {
            nfcV.close();
        } catch (IOException e) {
        }
    }
}
