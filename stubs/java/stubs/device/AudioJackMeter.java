/*
 * Stand-in for an audio-jack blood glucose meter with a strip already in: the device on the
 * headset jack. It hears what the phone plays (16-bit PCM: the power tone and line-coded command
 * frames), answers each command as the meter would (firmware version, serial number, project
 * code, strip state and type, temperature, measuring then done, the reading; where told to, an
 * error frame with an error code instead) and sends its answers line coded on the microphone line,
 * in real time. Line code: 37 samples a bit; a byte is a start pulse, 8 bits from the lowest
 * (pulse = 1) and an empty bit; a pulse is high for the first 18 samples of its bit. It plugs in
 * at the audio device: play() takes what the phone's AudioTrack writes, record() gives what the
 * phone's AudioRecord reads (under Robolectric, ShadowAudioTrack's data listener and
 * ShadowAudioRecord's source).
 */
package stubs.device;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AudioJackMeter {

    private static final int SAMPLE_RATE = 44100;
    private static final int BIT = 37;
    private static final int PULSE = 18;
    private static final short LEVEL = 5000;
    /** the phone's pulses are louder than its power tone */
    private static final int HEARD = 12000;
    private static final int GAP = 2200;

    private final int fwVersion;
    private final boolean autoQc;
    private final byte[] serial = new byte[8];
    private final int projectCode;
    private final int stripType;
    private final int codeNo;
    private final int temperature;
    private final int value;
    private final int hct;
    private final int measuringMillis;

    /** samples not yet recorded by the phone */
    private final LinkedList<short[]> toPhone = new LinkedList<short[]>();
    private int toPhoneAt;
    /** falling edges heard from the phone, by sample number */
    private final List<Long> edges = new ArrayList<Long>();
    private long heard;
    private boolean high;
    private int corruptCommand = -1;
    private int failCommand = -1;
    private int failCode;

    /**
     * @param serial      sixteen hex digits
     * @param projectCode four hex digits
     * @param stripType   the strip's analyte code (0 glucose, 7 ketone, ...)
     * @param temperature tenths of a degree
     */
    public AudioJackMeter(int fwVersion, boolean autoQc, String serial, String projectCode, int stripType,
                          int codeNo, int temperature, int value, int hct, int measuringMillis) {
        this.fwVersion = fwVersion;
        this.autoQc = autoQc;
        for (int i = 0; i < 8; i++) {
            this.serial[i] = (byte) Integer.parseInt(serial.substring(2 * i, 2 * i + 2), 16);
        }
        this.projectCode = Integer.parseInt(projectCode, 16);
        this.stripType = stripType;
        this.codeNo = codeNo;
        this.temperature = temperature;
        this.value = value;
        this.hct = hct;
        this.measuringMillis = measuringMillis;
    }

    /** The first answer to this command goes out with a wrong checksum. */
    public synchronized void corruptAnswerTo(int cmd) {
        corruptCommand = cmd;
    }

    /** The meter answers this command with its error frame (0x2e) carrying the error code. */
    public synchronized void failWith(int cmd, int code) {
        failCommand = cmd;
        failCode = code;
    }

    /** What the phone plays, 16-bit little-endian PCM; takes as long as playing it would. */
    public void play(byte[] pcm) {
        synchronized (this) {
            for (int i = 0; i + 1 < pcm.length; i += 2) {
                boolean nowHigh = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8)) >= HEARD;
                if (high && !nowHigh) {
                    edges.add(heard);
                }
                high = nowHigh;
                heard++;
                // a frame is over when no bit has come for longer than a byte
                if (!edges.isEmpty() && heard - edges.get(edges.size() - 1) > 12 * BIT) {
                    command(decode());
                    edges.clear();
                }
            }
        }
        pause(pcm.length / 2);
    }

    /** What the phone's microphone hears; takes as long as recording it would. */
    public int record(short[] buffer, int offset, int size) {
        pause(size);
        synchronized (this) {
            for (int i = 0; i < size; i++) {
                short sample = 0;
                if (!toPhone.isEmpty()) {
                    sample = toPhone.getFirst()[toPhoneAt++];
                    if (toPhoneAt == toPhone.getFirst().length) {
                        toPhone.removeFirst();
                        toPhoneAt = 0;
                    }
                }
                buffer[offset + i] = sample;
            }
        }
        return size;
    }

    private static void pause(int samples) {
        try {
            Thread.sleep(samples * 1000L / SAMPLE_RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The bytes of the frame whose falling edges were heard. */
    private int[] decode() {
        List<Integer> bytes = new ArrayList<Integer>();
        int i = 0;
        while (i < edges.size()) {
            long start = edges.get(i);
            int b = 0;
            for (int bit = 0; bit < 8; bit++) {
                long at = start + (bit + 1) * BIT;
                for (long edge : edges) {
                    if (Math.abs(edge - at) <= BIT / 2) {
                        b |= 1 << bit;
                    }
                }
            }
            bytes.add(b);
            while (i < edges.size() && edges.get(i) < start + 9 * BIT) {
                i++;
            }
        }
        int[] frame = new int[bytes.size()];
        for (int j = 0; j < frame.length; j++) {
            frame[j] = bytes.get(j);
        }
        return frame;
    }

    private void command(int[] f) {
        if (f.length != 8 || f[0] != 0x51 || f[6] != 0xA3) {
            return;
        }
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += f[i];
        }
        if ((sum & 0xFF) != f[7]) {
            return;
        }
        if (f[1] == failCommand) {
            failCommand = -1;
            send(0x2e, failCode, 0, 0, 0);
            return;
        }
        switch (f[1]) {
            case 0x29:
                send(0x29, fwVersion, fwVersion >> 8, autoQc ? 1 : 0, 0);
                break;
            case 0x27:
                send(0x27, serial[3], serial[2], serial[1], serial[0]);
                break;
            case 0x28:
                send(0x28, serial[7], serial[6], serial[5], serial[4]);
                break;
            case 0x24:
                send(0x24, projectCode, projectCode >> 8, 0, 1);
                break;
            case 0x21:
                send(0x21, 0, 0, 1, 0);
                break;
            case 0x2c:
                send(0x2c, codeNo, codeNo >> 8, 1, stripType);
                break;
            case 0x44:
                send(0x44, temperature, temperature >> 8, 0, 0);
                break;
            case 0x42:
                send(0x42, 0, 0, 0, 0);
                toPhone.add(new short[measuringMillis * SAMPLE_RATE / 1000]);
                send(0x42, 0x1a, 0, 0, 0);
                break;
            case 0x26:
                send(0x26, value, value >> 8, hct, 0);
                break;
            default:
                break;
        }
    }

    /** Queues an answer frame, line coded after a stretch of silence. */
    private void send(int cmd, int d0, int d1, int d2, int d3) {
        int[] f = {0x51, cmd, d0 & 0xFF, d1 & 0xFF, d2 & 0xFF, d3 & 0xFF, 0xA5, 0};
        for (int i = 0; i < 7; i++) {
            f[7] += f[i];
        }
        if (cmd == corruptCommand) {
            corruptCommand = -1;
            f[7]++;
        }
        short[] samples = new short[GAP + f.length * 10 * BIT + GAP];
        for (int i = 0; i < f.length; i++) {
            int bits = ((f[i] & 0xFF) << 1) | 1;
            for (int bit = 0; bit < 9; bit++) {
                if (((bits >> bit) & 1) == 1) {
                    int start = GAP + (i * 10 + bit) * BIT;
                    for (int s = 0; s < PULSE; s++) {
                        samples[start + s] = LEVEL;
                    }
                }
            }
        }
        toPhone.add(samples);
    }
}
