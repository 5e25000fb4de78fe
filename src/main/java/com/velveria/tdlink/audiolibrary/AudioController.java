package com.velveria.tdlink.audiolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import com.velveria.tdlink.audiodecodelibrary.AudioConnection;
import com.velveria.tdlink.audiodecodelibrary.constant.Enums;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * <p>The headset jack as the link to an audio-jack meter. A plugged device with a microphone line
 * may be a meter. The phone powers the meter with a tone at half the sample rate on the output
 * and sends it command frames there; the meter answers on the microphone line, which is read in
 * blocks and handed to an {@link AudioConnection}.
 *
 * <p>Both directions use the same line code, 37 samples a bit: a byte is a start pulse, its 8 bits
 * from the lowest (a pulse for 1, nothing for 0) and one empty bit. A pulse is high for the first
 * 18 samples of its bit and falls in the middle.
 */
public class AudioController implements AudioConnection.CommandWriter {

    public interface HeadsetListener {
        void onPlugged(String name, int microphone);

        void onUnPlugged();
    }

    public interface PowerOnListener {
        void onResult(boolean ok);
    }

    private static final int SAMPLE_RATE = 44100;
    /** samples per read; the decoder needs at least 1024 a block */
    private static final int READ_SAMPLES = 4096;
    private static final int WRITE_SAMPLES = 1024;
    private static final int SAMPLES_PER_BIT = 37;
    private static final int PULSE_SAMPLES = 18;
    private static final short PULSE_LEVEL = 16000;
    private static final short POWER_LEVEL = 8000;

    private final Context mContext;
    private final HeadsetListener mHeadsetListener;
    private final AudioConnection mConnection;
    private final BroadcastReceiver mHeadsetReceiver;
    private boolean mPlugged;
    private int mMicrophone;

    private AudioTrack mTrack;
    private AudioRecord mRecord;
    private WriteThread mWriteThread;
    private ReadThread mReadThread;
    private volatile boolean mPowered;
    private final LinkedBlockingQueue<short[]> mCommands = new LinkedBlockingQueue<short[]>();

    /**
     * Create it on a thread with a Looper (the main thread): the session's events arrive there.
     */
    public AudioController(Context context, HeadsetListener headsetListener,
                           AudioConnection.ReadDataListener readDataListener,
                           AudioConnection.audioConnectionListener connectionListener) {
        mContext = context;
        mHeadsetListener = headsetListener;
        mConnection = new AudioConnection(readDataListener, this);
        mConnection.setAudioConnectionListener(connectionListener);
        mHeadsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                if (plugged) {
                    mMicrophone = intent.getIntExtra("microphone", 0);
                }
                if (plugged == mPlugged) {
                    return;
                }
                mPlugged = plugged;
                if (mHeadsetListener != null) {
                    if (plugged) {
                        mHeadsetListener.onPlugged(intent.getStringExtra("name"), mMicrophone);
                    } else {
                        mHeadsetListener.onUnPlugged();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(mHeadsetReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mHeadsetReceiver, filter);
        }
    }

    public void setAudioConnectionListener(AudioConnection.audioConnectionListener listener) {
        mConnection.setAudioConnectionListener(listener);
    }

    /**
     * The type (meal tag) the reading is reported with.
     */
    public void setDataType(Enums.BloodGlucoseType type) {
        mConnection.setDataType(type);
    }

    /**
     * Opens the audio input and output for a meter on the jack, on a worker thread.
     *
     * @return false when nothing with a microphone line is plugged in, and the listener will not
     * be called
     */
    public boolean preparePowerOn(final PowerOnListener listener) {
        if (!mPlugged || mMicrophone == 0) {
            return false;
        }
        new Thread() {
            @Override
            public void run() {
                listener.onResult(openAudio());
            }
        }.start();
        return true;
    }

    @SuppressWarnings("deprecation")
    private synchronized boolean openAudio() {
        try {
            if (mTrack != null && mTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                mTrack.release();
                mTrack = null;
            }
            if (mRecord != null && mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                mRecord.release();
                mRecord = null;
            }
            if (mTrack == null) {
                int size = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), WRITE_SAMPLES * 2);
                mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            }
            if (mRecord == null) {
                int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), READ_SAMPLES * 2);
                mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, size);
            }
        } catch (RuntimeException e) {
            return false;
        }
        return mTrack.getState() == AudioTrack.STATE_INITIALIZED
                && mRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    public synchronized void startWrite() {
        if (mWriteThread == null && openAudio()) {
            mTrack.play();
            mWriteThread = new WriteThread(mTrack);
            mWriteThread.start();
        }
    }

    public synchronized void stopWrite() {
        if (mWriteThread != null) {
            mWriteThread.running = false;
            mWriteThread = null;
            mTrack.stop();
        }
    }

    public synchronized void startRead() {
        if (mReadThread == null && openAudio()) {
            mRecord.startRecording();
            mReadThread = new ReadThread(mRecord);
            mReadThread.start();
        }
    }

    public synchronized void stopRead() {
        if (mReadThread != null) {
            mReadThread.running = false;
            mReadThread = null;
            mRecord.stop();
        }
    }

    /**
     * Powers the meter and starts a measuring session.
     *
     * @param bpMode the session reads a blood pressure meter
     */
    public void powerOn(boolean bpMode) {
        mPowered = true;
        mConnection.start(bpMode);
    }

    /**
     * Ends the session and the meter's power.
     *
     * @param bpMode the session read a blood pressure meter
     */
    public void powerOff(boolean bpMode) {
        mPowered = false;
        mCommands.clear();
        mConnection.stop();
    }

    /**
     * Stops listening for the jack and releases the audio.
     */
    public synchronized void destroy() {
        mContext.unregisterReceiver(mHeadsetReceiver);
        powerOff(false);
        stopWrite();
        stopRead();
        if (mTrack != null) {
            mTrack.release();
            mTrack = null;
        }
        if (mRecord != null) {
            mRecord.release();
            mRecord = null;
        }
    }

    /**
     * Queues a command frame, line coded, for the output.
     */
    @Override
    public void writeCommand(List<Byte> frame) {
        short[] samples = new short[frame.size() * 10 * SAMPLES_PER_BIT];
        for (int i = 0; i < frame.size(); i++) {
            int bits = ((frame.get(i) & 0xFF) << 1) | 1;
            for (int bit = 0; bit < 9; bit++) {
                if (((bits >> bit) & 1) == 1) {
                    int start = (i * 10 + bit) * SAMPLES_PER_BIT;
                    for (int s = 0; s < PULSE_SAMPLES; s++) {
                        samples[start + s] = PULSE_LEVEL;
                    }
                }
            }
        }
        mCommands.offer(samples);
    }

    private class WriteThread extends Thread {
        private final AudioTrack mTrack;
        volatile boolean running = true;

        WriteThread(AudioTrack track) {
            mTrack = track;
        }

        @Override
        public void run() {
            long position = 0;
            while (running) {
                short[] samples = mCommands.poll();
                if (samples == null) {
                    samples = new short[WRITE_SAMPLES];
                    if (mPowered) {
                        for (int i = 0; i < samples.length; i++) {
                            samples[i] = (position + i) % 2 == 0 ? POWER_LEVEL : (short) -POWER_LEVEL;
                        }
                    }
                }
                position += samples.length;
                byte[] pcm = new byte[samples.length * 2];
                for (int i = 0; i < samples.length; i++) {
                    pcm[2 * i] = (byte) samples[i];
                    pcm[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                mTrack.write(pcm, 0, pcm.length);
            }
        }
    }

    private class ReadThread extends Thread {
        private final AudioRecord mRecord;
        volatile boolean running = true;

        ReadThread(AudioRecord record) {
            mRecord = record;
        }

        @Override
        public void run() {
            short[] samples = new short[READ_SAMPLES];
            while (running) {
                int read = mRecord.read(samples, 0, samples.length);
                if (read < 0) {
                    break;
                }
                if (read > 0) {
                    mConnection.onAudioData(samples, read);
                }
            }
        }
    }
}
