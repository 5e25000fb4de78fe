package com.velveria.tdlink.audiodecodelibrary;

import com.velveria.tdlink.audiodecodelibrary.constant.Enums;
import com.velveria.tdlink.audiodecodelibrary.meter.record.AbstractRecord;
import com.velveria.tdlink.audiodecodelibrary.util.DigitUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>A measuring session with an audio-jack meter. Recorded samples go to the {@link AudioProcess}
 * decoder, the frames it decodes to the {@link AudioVelveriaCmdProc} parser, and the parser's
 * events become the session's next command and the listener's events. Commands are frames of the
 * same layout as the meter's (direction byte 0xA3), handed to a {@link CommandWriter} to play.
 *
 * <pre>
 * phone sends              meter answers                        listener hears
 * 0x29 firmware version    0x29 version (d0-d1), d2 bit 0 auto QC  OnFWVersion
 * 0x27, 0x28 serial        0x27, 0x28 serial halves             OnSerialNo
 * 0x24 project code        0x24 project code (d0-d1)            OnProjectCode
 * 0x21 strip state         0x21 d2 1 or 3 strip in, 0x81 code card  OnStripInsert / OnCodeCard
 * 0x2c strip type          0x2c code no (d0-d1), d2 non-zero, d3 type code   OnStripType
 * 0x44 temperature         0x44 temperature x 10 (d0-d1)        OnReadTemperatureValue
 * 0x42 measure             0x42 d0 0 measuring, later d0 0x1a done  OnBgmMeasuring 0x02, 0x00
 * 0x26 read value          0x26 value (d0-d1), hematocrit (d2)  OnReadValue
 * </pre>
 *
 * The type code of a strip is the code of the meter library's blood glucose types (6 hematocrit,
 * 7 ketone, 8 hemoglobin, 9 lactate, 11 uric acid, 12 cholesterol; others glucose). After a code
 * card the session waits for the card to be taken out. A corrupt frame makes the session send its
 * last command again. Parser events arrive on the thread that created the connection, which must
 * have a Looper.
 */
public class AudioConnection implements AudioProcess.ReceiveCommandListener, AudioVelveriaCmdProc.parseDataListener {

    /**
     * Raw audio and decoded frames, as they arrive on the reading threads.
     */
    public interface ReadDataListener {
        void onReceive(short[] ain, int len);

        void onReceiveCommand(List<Byte> command);
    }

    /**
     * The events of a measuring session.
     */
    public interface audioConnectionListener {
        void OnFWVersion(int fwVersion, boolean auto);

        void OnSerialNo(String serialNo);

        void OnProjectCode(String projectCode);

        void OnStripInsert();

        void OnStripType(int code, Enums.BloodGlucoseType type, boolean isCardCode);

        void OnReadTemperatureValue(float temperature);

        /**
         * @param status 0x02 measuring, 0x00 done, 0x04 the reading timed out
         */
        void OnBgmMeasuring(int status);

        /**
         * @param type the type set with {@link #setDataType}, General when none was set
         */
        void OnReadValue(float value, int hct, int hb, Enums.BloodGlucoseType type);

        void OnBpMeasureResult(AbstractRecord result);

        void OnCodeCard();

        void OnCodeCardRemove();

        void OnError(int errNo);
    }

    /**
     * Plays a command frame to the meter.
     */
    public interface CommandWriter {
        void writeCommand(List<Byte> frame);
    }

    private static final int FRAME_START = 0x51;
    private static final int DIRECTION_TO_METER = 0xA3;

    private static final int CMD_STRIP_STATE = 0x21;
    private static final int CMD_PROJECT_CODE = 0x24;
    private static final int CMD_READ_VALUE = 0x26;
    private static final int CMD_SERIAL_NUMBER_1 = 0x27;
    private static final int CMD_SERIAL_NUMBER_2 = 0x28;
    private static final int CMD_FW_VERSION = 0x29;
    private static final int CMD_STRIP_TYPE = 0x2c;
    private static final int CMD_MEASURE = 0x42;
    private static final int CMD_TEMPERATURE = 0x44;

    private static final int MEASURE_DONE = 0x1a;

    private static final int STATUS_DONE = 0x00;
    private static final int STATUS_MEASURING = 0x02;
    private static final int STATUS_TIMEOUT = 0x04;

    private final ReadDataListener mReadDataListener;
    private final CommandWriter mWriter;
    private final AudioProcess mAudioProcess;
    private final AudioVelveriaCmdProc mCmdProc;
    private audioConnectionListener mListener;
    private volatile Enums.BloodGlucoseType mDataType = Enums.BloodGlucoseType.General;
    private boolean mCodeCard;
    private AudioVelveriaCmdProc.MeasureStatus mLastStatus;
    private int mLastCmd;

    public AudioConnection(ReadDataListener readDataListener, CommandWriter writer) {
        mReadDataListener = readDataListener;
        mWriter = writer;
        mAudioProcess = new AudioProcess(this);
        mCmdProc = new AudioVelveriaCmdProc(this);
    }

    public void setAudioConnectionListener(audioConnectionListener listener) {
        mListener = listener;
    }

    /**
     * The type (meal tag) the reading is reported with.
     */
    public void setDataType(Enums.BloodGlucoseType type) {
        mDataType = type;
    }

    /**
     * Starts a session: decoding and the first command.
     *
     * @param bpMode the parser's blood pressure mode
     */
    public synchronized void start(boolean bpMode) {
        mDataType = Enums.BloodGlucoseType.General;
        mCodeCard = false;
        mCmdProc.reInit();
        mCmdProc.setBpMode(bpMode);
        mAudioProcess.startRead();
        send(AudioVelveriaCmdProc.MeasureStatus.FWVersion, CMD_FW_VERSION);
    }

    public void stop() {
        mAudioProcess.stopRead();
    }

    /**
     * Recorded samples, at least 1024 at a time.
     */
    public void onAudioData(short[] samples, int len) {
        if (mReadDataListener != null) {
            mReadDataListener.onReceive(samples, len);
        }
        mAudioProcess.addData(Arrays.copyOf(samples, len));
    }

    private synchronized void send(AudioVelveriaCmdProc.MeasureStatus status, int cmd) {
        mLastStatus = status;
        mLastCmd = cmd;
        mCmdProc.setStatus(status);
        int[] frame = {FRAME_START, cmd, 0, 0, 0, 0, DIRECTION_TO_METER, 0};
        List<Byte> bytes = new ArrayList<Byte>();
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
            bytes.add((byte) frame[i]);
        }
        bytes.add((byte) sum);
        mWriter.writeCommand(bytes);
    }

    /**
     * A decoded frame. The decoder passes a frame that failed its checksum with one byte more.
     */
    @Override
    public void onReceiveCommand(List<Byte> command) {
        if (mReadDataListener != null) {
            mReadDataListener.onReceiveCommand(command);
        }
        if (command.size() == 8) {
            mCmdProc.parseData(command);
        } else {
            synchronized (this) {
                send(mLastStatus, mLastCmd);
            }
        }
    }

    private static int data(List<Byte> frame, int i) {
        return DigitUtil.byteToInt(frame.get(2 + i));
    }

    private static Enums.BloodGlucoseType stripType(int code) {
        switch (code) {
            case 6:
                return Enums.BloodGlucoseType.HEMATOCRIT;
            case 7:
                return Enums.BloodGlucoseType.KETONE;
            case 8:
                return Enums.BloodGlucoseType.HB;
            case 9:
                return Enums.BloodGlucoseType.LACTATE;
            case 11:
                return Enums.BloodGlucoseType.UA;
            case 12:
                return Enums.BloodGlucoseType.CHOL;
            default:
                return Enums.BloodGlucoseType.General;
        }
    }

    // ---------------------------------------------------------------- parser events

    @Override
    public void OnFWVersion(List<Byte> bytes) {
        if (mListener != null) {
            mListener.OnFWVersion(data(bytes, 0) | (data(bytes, 1) << 8), (data(bytes, 2) & 1) != 0);
        }
        send(AudioVelveriaCmdProc.MeasureStatus.GetSerialNumber1, CMD_SERIAL_NUMBER_1);
    }

    @Override
    public void OnSerialNumber1(List<Byte> bytes, String serialNo) {
        send(AudioVelveriaCmdProc.MeasureStatus.GetSerialNumber2, CMD_SERIAL_NUMBER_2);
    }

    @Override
    public void OnSerialNumber2(List<Byte> bytes, String serialNo) {
        if (mListener != null) {
            mListener.OnSerialNo(serialNo);
        }
        send(AudioVelveriaCmdProc.MeasureStatus.GetProjectCode, CMD_PROJECT_CODE);
    }

    @Override
    public void OnProjectCode(List<Byte> bytes, String projectCode, String model, int userNumber) {
        if (mListener != null) {
            mListener.OnProjectCode(projectCode);
        }
        send(AudioVelveriaCmdProc.MeasureStatus.Idle, CMD_STRIP_STATE);
    }

    /**
     * The strip state (0x21) in the idle status: d2 1 or 3 means a strip is in.
     */
    @Override
    public void OnStripPullOut(List<Byte> bytes, boolean idle) {
        int state = data(bytes, 2);
        if (state == 1 || state == 3) {
            if (mListener != null) {
                mListener.OnStripInsert();
            }
            send(AudioVelveriaCmdProc.MeasureStatus.StripType, CMD_STRIP_TYPE);
        }
    }

    @Override
    public void OnCodeCard(List<Byte> bytes) {
        mCodeCard = true;
        if (mListener != null) {
            mListener.OnCodeCard();
        }
        send(AudioVelveriaCmdProc.MeasureStatus.StripType, CMD_STRIP_TYPE);
    }

    @Override
    public void OnStripType(List<Byte> bytes) {
        if (mListener != null) {
            mListener.OnStripType(data(bytes, 0) | (data(bytes, 1) << 8), stripType(data(bytes, 3)), mCodeCard);
        }
        if (mCodeCard) {
            mCmdProc.setStatus(AudioVelveriaCmdProc.MeasureStatus.CodeCard);
        } else {
            send(AudioVelveriaCmdProc.MeasureStatus.RequestTemperature, CMD_TEMPERATURE);
        }
    }

    @Override
    public void OnCodeCardRemove(List<Byte> bytes) {
        mCodeCard = false;
        if (mListener != null) {
            mListener.OnCodeCardRemove();
        }
    }

    @Override
    public void OnReadTemperatureValue(List<Byte> bytes, float temperature, int value) {
        if (mListener != null) {
            mListener.OnReadTemperatureValue(temperature);
        }
        send(AudioVelveriaCmdProc.MeasureStatus.BgmMeasure, CMD_MEASURE);
    }

    @Override
    public void OnBgmMeasuring(List<Byte> bytes) {
        if (data(bytes, 0) == MEASURE_DONE) {
            if (mListener != null) {
                mListener.OnBgmMeasuring(STATUS_DONE);
            }
            send(AudioVelveriaCmdProc.MeasureStatus.ReadMeasureValue, CMD_READ_VALUE);
        } else if (mListener != null) {
            mListener.OnBgmMeasuring(STATUS_MEASURING);
        }
    }

    @Override
    public void OnResultAvailable(List<Byte> bytes) {
        send(AudioVelveriaCmdProc.MeasureStatus.ReadMeasureValue, CMD_READ_VALUE);
    }

    @Override
    public void OnReadValue(List<Byte> bytes, int value, int type) {
        if (mListener != null) {
            mListener.OnReadValue(value, data(bytes, 2), 0, mDataType);
        }
    }

    @Override
    public void OnReadValueTimeout() {
        if (mListener != null) {
            mListener.OnBgmMeasuring(STATUS_TIMEOUT);
        }
    }

    @Override
    public void OnError(List<Byte> bytes, int errCode) {
        if (mListener != null) {
            mListener.OnError(errCode);
        }
    }

    @Override
    public void OnStripInsert(List<Byte> bytes, boolean isReady) {
        if (mListener != null) {
            mListener.OnStripInsert();
        }
    }

    @Override
    public void OnBgmWakeUp(List<Byte> bytes) {
    }

    @Override
    public void OnSleep(List<Byte> bytes) {
    }

    @Override
    public void OnClear(List<Byte> bytes) {
    }

    @Override
    public void OnReset(List<Byte> bytes) {
    }

    @Override
    public void OnStripPullOut(List<Byte> bytes) {
    }

    @Override
    public void OnBpMeasureTime(List<Byte> bytes) {
    }

    @Override
    public void OnBpMeasureResult(List<Byte> bytes) {
    }
}
