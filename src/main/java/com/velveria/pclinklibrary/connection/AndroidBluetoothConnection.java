/*
 * Keeps one Bluetooth link to a meter and puts every byte it receives into a single queue that
 * read() drains with a timeout. Classic links run on threads: an accept or connect thread hands
 * its socket to connected(), which cancels the other threads and starts a reader thread that fills
 * the queue until the stream ends. LE links use a GATT connection: its callback picks a notify
 * characteristic and a write characteristic, and their notifications fill the same queue. The
 * first notification marks the LE link ready and cancels a timeout that runs on the main looper.
 * Each classic thread and the GATT disconnect callback first checks, under this object's lock,
 * that it is still the current one, so a cancelled thread cannot overwrite a newer link's state.
 */
package com.velveria.pclinklibrary.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * <p>The Bluetooth link to a meter: classic (RFCOMM serial port, outgoing with {@link #connect} or
 * incoming with {@link #listen}) or Bluetooth LE (GATT, with {@link #LeListen} scanning for the
 * paired meters and {@link #LeConnect}). Meters send and receive the command frames as bytes over
 * either link; {@link #write}, {@link #read} and {@link #clearReceived} carry them.
 *
 * <p>Every state change is sent to the handler as a message with what
 * {@link #MESSAGE_STATE_CHANGE} and the new state in arg1. arg1 {@link #STATE_BLUETOOTH_STACK_FAIL}
 * and {@link #STATE_LE_PAIRED_METER_FOUND} are events rather than states.
 */
public class AndroidBluetoothConnection {

    /**
     * The what of every message sent to the handler; notifyHandler always sends -1 as arg2.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;

    /** no link */
    public static final int STATE_NONE = 0;
    /** waiting for a meter to connect */
    public static final int STATE_LISTEN = 1;
    /** connecting to a meter */
    public static final int STATE_CONNECTING = 2;
    /** connected to a meter, by {@link #connect} or {@link #LeConnect} */
    public static final int STATE_CONNECTED = 3;
    /** connected to a meter that connected while listening */
    public static final int STATE_CONNECTED_BY_LISTEN_MODE = 4;
    /** a meter connected while listening, but the Bluetooth stack gave no link to it */
    public static final int STATE_BLUETOOTH_STACK_FAIL = 5;
    /** the BLE scan found a paired meter; it is the connected device until {@link #LeConnect} */
    public static final int STATE_LE_PAIRED_METER_FOUND = 6;

    /**
     * The standard Serial Port Profile UUID, used both to listen and to connect, so a meter
     * reached either way uses the same RFCOMM service.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The standard Client Characteristic Configuration descriptor; writing the enable value to it
     * asks the meter to send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Name of the service record published while listening.
     */
    private static final String SERVICE_NAME = "MeterConnection";
    /**
     * How long LeConnect waits for the first notification before mLeTimeout tells the listener:
     * 10000 ms, that is 10 s.
     */
    private static final long LE_CONNECT_TIMEOUT_MILLIS = 10000;

    /**
     * Progress of a {@link #LeConnect}. The first notification from the meter means it is ready.
     */
    public interface LeConnectedListener {
        /**
         * Called when the current GATT link drops, after state 0 has been sent.
         */
        void onConnectionStateChange_Disconnect(BluetoothGatt gatt, int status, int newState);

        /**
         * Called for every finished descriptor write, including the one that switches
         * notifications on, whatever its status.
         */
        void onDescriptorWrite_Complete(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

        /**
         * Called for the first notification after LeConnect, after its bytes are queued and state
         * 3 is sent.
         */
        void onCharacteristicChanged_Notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        /**
         * Called for each later notification, after its bytes are queued.
         */
        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        /**
         * Called on the main looper when no notification came within the timeout while a GATT link
         * is still open.
         */
        void onConnectionTimeout();
    }

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    /**
     * Bound to the main looper, so mLeTimeout runs on the main thread whichever thread called
     * LeConnect.
     */
    private final Handler mTimeoutHandler = new Handler(Looper.getMainLooper());
    private int mState = STATE_NONE;
    /**
     * Kept after a stack failure in listen mode, so the handler can still read which meter failed.
     */
    private BluetoothDevice mConnectedDevice;
    /**
     * Before a new classic thread starts, cancelClassicThreads stops all three threads and clears
     * their fields.
     */
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Bytes from whichever link is up, held as 0-255 so they never clash with read()'s -1. The
     * queue has no bound, so offer always succeeds.
     */
    private final LinkedBlockingQueue<Integer> mReceived = new LinkedBlockingQueue<Integer>();

    private LeConnectedListener mLeConnectedListener;
    private final List<String> mPairedAddresses = new ArrayList<String>();
    /**
     * Also checked by onLeScan, so results that arrive after the scan is stopped are ignored.
     */
    private boolean mLeScanning;
    private BluetoothGatt mGatt;
    /**
     * Set after service discovery. While it is null and no classic link is up, write() sends
     * nothing.
     */
    private BluetoothGattCharacteristic mLeWriteCharacteristic;
    /**
     * False from LeConnect until the first notification; the timeout acts only while it is false.
     */
    private boolean mLeReady;

    /**
     * Use {@link com.velveria.pclinklibrary.connection.util.ConnectionManager}.
     */
    public AndroidBluetoothConnection(BluetoothAdapter adapter, Handler handler) {
        mAdapter = adapter;
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Every call sends a message, even when the state does not change, so the handler can see
     * repeats.
     */
    private synchronized void setState(int state) {
        mState = state;
        notifyHandler(state);
    }

    private void notifyHandler(int arg1) {
        if (mHandler != null) {
            mHandler.obtainMessage(MESSAGE_STATE_CHANGE, arg1, -1).sendToTarget();
        }
    }

    public synchronized String getConnectedDeviceName() {
        return mConnectedDevice == null ? null : mConnectedDevice.getName();
    }

    public synchronized String getConnectedDeviceAddress() {
        return mConnectedDevice == null ? null : mConnectedDevice.getAddress();
    }

    // ---------------------------------------------------------------- classic

    /**
     * Waits for a meter to connect (state 1, then 4).
     */
    public synchronized void listen() {
        // Cancelling first means a listen() started while connected drops the current classic
        // link; the LE link is not touched.
        cancelClassicThreads();
        mAcceptThread = new AcceptThread();
        mAcceptThread.start();
        // The new thread's result paths lock this object, so they wait until this method returns
        // and cannot be overwritten by this state 1.
        setState(STATE_LISTEN);
    }

    /**
     * Connects to a meter (state 2, then 3; 0 when it fails).
     */
    public synchronized void connect(BluetoothDevice device) {
        cancelClassicThreads();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        // As in listen(), the thread's outcome is reported only after this state 2 is set.
        setState(STATE_CONNECTING);
    }

    /**
     * Drops the classic link and stops listening (state 0).
     */
    public synchronized void disconnect() {
        cancelClassicThreads();
        setState(STATE_NONE);
    }

    /**
     * Called only with the lock held. Clearing the fields is what tells a cancelled thread it is
     * no longer current, so it leaves the state alone.
     */
    private void cancelClassicThreads() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Called with the lock held by the accept or connect thread that owns the socket. If opening
     * the streams throws, the exception goes back to that caller.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, int state) throws IOException {
        cancelClassicThreads();
        mConnectedDevice = device;
        // Bytes left over from an earlier link are dropped, so read() starts with this meter's
        // bytes.
        mReceived.clear();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        setState(state);
    }

    /**
     * Accepts a single incoming RFCOMM connection and then closes the server socket, so each
     * listen() takes one meter.
     */
    private class AcceptThread extends Thread {
        private volatile BluetoothServerSocket mServerSocket;
        private volatile boolean mCancelled;

        @Override
        public void run() {
            BluetoothSocket socket;
            try {
                // The server socket is opened on this thread, so cancel() can run before it
                // exists; mCancelled covers that gap.
                mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERIAL_PORT_UUID);
                if (mCancelled) {
                    mServerSocket.close();
                    return;
                }
                // Blocks until a meter connects, or until cancel() closes the server socket and
                // accept throws.
                socket = mServerSocket.accept();
                mServerSocket.close();
            } catch (IOException | SecurityException e) {
                synchronized (AndroidBluetoothConnection.this) {
                    // Only the current accept thread reports state 0; a cancelled one returns
                    // quietly.
                    if (mAcceptThread == this) {
                        mAcceptThread = null;
                        setState(STATE_NONE);
                    }
                }
                return;
            }
            synchronized (AndroidBluetoothConnection.this) {
                // Another listen, connect or disconnect ran while accept was returning, so this
                // socket is not wanted.
                if (mAcceptThread != this) {
                    close(socket);
                    return;
                }
                BluetoothDevice device = socket.getRemoteDevice();
                try {
                    connected(socket, device, STATE_CONNECTED_BY_LISTEN_MODE);
                } catch (IOException | RuntimeException e) {
                    close(socket);
                    // The meter is still recorded as the connected device, so the handler can read
                    // which meter caused the event 5 that follows the state 0.
                    mConnectedDevice = device;
                    setState(STATE_NONE);
                    notifyHandler(STATE_BLUETOOTH_STACK_FAIL);
                }
            }
        }

        /**
         * Closing the server socket is what unblocks accept(). mCancelled is set first in case the
         * socket is not open yet.
         */
        void cancel() {
            mCancelled = true;
            try {
                if (mServerSocket != null) {
                    mServerSocket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            try {
                // mSocket is set on this thread. A cancel() that runs before this line closes
                // nothing and the attempt goes on, but the check after connect() then closes the
                // socket.
                mSocket = mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                mAdapter.cancelDiscovery();
                // Blocks until the meter accepts or the attempt fails; a socket closed by cancel()
                // makes it throw.
                mSocket.connect();
            } catch (IOException | RuntimeException e) {
                // mSocket is still null if creating it threw; close() skips null.
                close(mSocket);
                synchronized (AndroidBluetoothConnection.this) {
                    if (mConnectThread == this) {
                        mConnectThread = null;
                        setState(STATE_NONE);
                    }
                }
                return;
            }
            synchronized (AndroidBluetoothConnection.this) {
                if (mConnectThread != this) {
                    close(mSocket);
                    return;
                }
                // Cleared before connected(), so that cancelClassicThreads does not close the
                // socket that is being handed on.
                mConnectThread = null;
                try {
                    connected(mSocket, mDevice, STATE_CONNECTED);
                } catch (IOException e) {
                    close(mSocket);
                    setState(STATE_NONE);
                }
            }
        }

        void cancel() {
            close(mSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private final InputStream mIn;
        private final OutputStream mOut;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            mSocket = socket;
            mIn = socket.getInputStream();
            mOut = socket.getOutputStream();
        }

        @Override
        public void run() {
            // Reads up to 256 bytes at a time.
            byte[] buffer = new byte[256];
            try {
                while (true) {
                    int n = mIn.read(buffer);
                    // A negative count means the stream ended.
                    if (n < 0) {
                        break;
                    }
                    for (int i = 0; i < n; i++) {
                        // Masking keeps bytes unsigned: 0xFF arrives as (byte) -1 and is queued as
                        // 255.
                        mReceived.offer(buffer[i] & 0xFF);
                    }
                }
            } catch (IOException e) {
            }
            synchronized (AndroidBluetoothConnection.this) {
                // the link was lost rather than dropped by disconnect()
                if (mConnectedThread == this) {
                    mConnectedThread = null;
                    // The socket is closed here too, for when the meter ended the stream.
                    close(mSocket);
                    setState(STATE_NONE);
                }
            }
        }

        /**
         * Runs on the caller's thread, not the reader thread. Write errors are dropped; a broken
         * link ends the reader's read instead.
         */
        void write(byte[] data) {
            try {
                mOut.write(data);
                mOut.flush();
            } catch (IOException e) {
            }
        }

        void cancel() {
            close(mSocket);
        }
    }

    /**
     * Skips null and ignores close errors, so cancel and failure paths can call it without checks.
     */
    private static void close(BluetoothSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    // ---------------------------------------------------------------- bytes

    /**
     * Sends bytes to the connected meter, over whichever link is up.
     */
    public void write(byte[] data) {
        ConnectedThread connectedThread;
        BluetoothGatt gatt;
        BluetoothGattCharacteristic characteristic;
        // The link fields are copied under the lock, but the write happens outside it, so a slow
        // socket write does not hold up state changes.
        synchronized (this) {
            connectedThread = mConnectedThread;
            gatt = mGatt;
            characteristic = mLeWriteCharacteristic;
        }
        // The classic link is used when both kinds are set. When neither is up, the bytes are
        // dropped.
        if (connectedThread != null) {
            connectedThread.write(data);
        } else if (gatt != null && characteristic != null) {
            // The whole array goes out as one characteristic value, with no splitting.
            characteristic.setValue(data);
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * The next byte received from the meter.
     *
     * @return the byte (0-255), or -1 when none arrives within the timeout
     */
    public int read(long timeoutMillis) {
        try {
            // Waits up to timeoutMillis; 0 returns at once. For example, read(1000) on an empty
            // queue returns -1 after about a second, and an interrupt also gives -1.
            Integer b = mReceived.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            return b == null ? -1 : b;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    /**
     * Drops the bytes received and not yet read.
     */
    public void clearReceived() {
        // The queue is thread-safe, so no lock is taken.
        mReceived.clear();
    }

    // ---------------------------------------------------------------- Bluetooth LE

    public synchronized void setLeConnectedListener(LeConnectedListener listener) {
        mLeConnectedListener = listener;
    }

    /**
     * The addresses of the paired BLE meters that {@link #LeListen} looks for.
     *
     * @param addrs the addresses, by any key
     * @param count how many of them to take
     */
    public synchronized void updatePairedList(Map<String, String> addrs, int count) {
        // Takes values in the map's iteration order until count are held. Three values with count
        // 2 keep the first two the map yields. Count 0 leaves the list empty, so LeListen does
        // nothing. A negative count never equals the size, so every value is taken.
        mPairedAddresses.clear();
        for (String addr : addrs.values()) {
            if (mPairedAddresses.size() == count) {
                break;
            }
            mPairedAddresses.add(addr);
        }
    }

    /**
     * Scans for the paired BLE meters; the first one seen becomes the connected device and is
     * reported with {@link #STATE_LE_PAIRED_METER_FOUND}.
     */
    @SuppressWarnings("deprecation")
    public synchronized void LeListen() {
        // A second call during a scan does not start another one.
        if (mLeScanning || mPairedAddresses.isEmpty()) {
            return;
        }
        try {
            // startLeScan returns false when the scan does not start, which leaves mLeScanning
            // false so a later call can try again.
            mLeScanning = mAdapter.startLeScan(mLeScanCallback);
        } catch (SecurityException e) {
            mLeScanning = false;
        }
    }

    @SuppressWarnings("deprecation")
    private void stopLeScan() {
        if (mLeScanning) {
            mLeScanning = false;
            try {
                mAdapter.stopLeScan(mLeScanCallback);
            } catch (SecurityException e) {
            }
        }
    }

    /**
     * Runs on a Bluetooth thread for each device seen. A matching address stops the scan and
     * reports event 6 without changing mState.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            synchronized (AndroidBluetoothConnection.this) {
                if (!mLeScanning) {
                    return;
                }
                for (String addr : mPairedAddresses) {
                    if (addr.equalsIgnoreCase(device.getAddress())) {
                        stopLeScan();
                        mConnectedDevice = device;
                        notifyHandler(STATE_LE_PAIRED_METER_FOUND);
                        return;
                    }
                }
            }
        }
    };

    /**
     * Connects to a BLE meter (state 2). The link is up (state 3) when the meter sends its first
     * notification; without one within the timeout the listener hears onConnectionTimeout.
     */
    public synchronized void LeConnect(Context context, BluetoothDevice device) {
        stopLeScan();
        // Only one GATT link is open at a time; the disconnect callback ignores any GATT that is
        // no longer mGatt.
        closeGatt();
        // Reset so that the next first notification marks this link ready and the timeout applies
        // to it.
        mLeReady = false;
        mConnectedDevice = device;
        mReceived.clear();
        setState(STATE_CONNECTING);
        // autoConnect false connects directly now rather than waiting for the device to come into
        // range.
        mGatt = device.connectGatt(context, false, mGattCallback);
        // Any earlier timeout is removed, so only this attempt's 10 s window counts.
        mTimeoutHandler.removeCallbacks(mLeTimeout);
        mTimeoutHandler.postDelayed(mLeTimeout, LE_CONNECT_TIMEOUT_MILLIS);
    }

    /**
     * Marks the BLE link to the device as ready (state 3).
     */
    public synchronized void LeConnected(BluetoothDevice device) {
        // Sets state 3 without touching mLeReady or the timeout, so the timeout can still fire
        // later if no notification has come.
        mConnectedDevice = device;
        setState(STATE_CONNECTED);
    }

    /**
     * Stops the BLE scan and drops the BLE link (state 0 when there was one).
     */
    public synchronized void LeDisconnect() {
        stopLeScan();
        mTimeoutHandler.removeCallbacks(mLeTimeout);
        // State 0 is sent only when a GATT link existed, so stopping a scan on its own sends no
        // message.
        if (mGatt != null) {
            closeGatt();
            setState(STATE_NONE);
        }
    }

    /**
     * Called only with the lock held. The write characteristic is cleared as well, so write()
     * stops using the LE path.
     */
    private void closeGatt() {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        mLeWriteCharacteristic = null;
    }

    /**
     * Does nothing once the first notification has come or the link is closed. Otherwise it only
     * tells the listener and leaves the state and the GATT link as they are.
     */
    private final Runnable mLeTimeout = new Runnable() {
        @Override
        public void run() {
            LeConnectedListener listener;
            synchronized (AndroidBluetoothConnection.this) {
                if (mLeReady || mGatt == null) {
                    return;
                }
                listener = mLeConnectedListener;
            }
            // The listener is called outside the lock, so its code does not hold up threads
            // waiting on this object.
            if (listener != null) {
                listener.onConnectionTimeout();
            }
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The link is not reported as connected here; that waits for the first
                // notification.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LeConnectedListener listener;
                synchronized (AndroidBluetoothConnection.this) {
                    // Disconnects of a GATT that LeConnect or LeDisconnect has already replaced or
                    // closed are ignored.
                    if (gatt != mGatt) {
                        return;
                    }
                    mTimeoutHandler.removeCallbacks(mLeTimeout);
                    setState(STATE_NONE);
                    listener = mLeConnectedListener;
                }
                if (listener != null) {
                    listener.onConnectionStateChange_Disconnect(gatt, status, newState);
                }
            }
        }

        /**
         * The meter's serial link is the first characteristic that notifies and the first that
         * takes writes; its notifications are switched on.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic notify = null;
            BluetoothGattCharacteristic write = null;
            // Walks every service in order, and one characteristic can fill both roles. For
            // example, a notify-only A followed by a writable B gives notify A and write B.
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    if (notify == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notify = characteristic;
                    }
                    if (write == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        write = characteristic;
                    }
                }
            }
            synchronized (AndroidBluetoothConnection.this) {
                // Set under the lock because write() reads it under the lock; null if no writable
                // characteristic was found.
                mLeWriteCharacteristic = write;
            }
            if (notify != null) {
                // This only switches delivery on locally. The descriptor write asks the meter to
                // send; without the descriptor, only the local switch is set.
                gatt.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LeConnectedListener listener;
            synchronized (AndroidBluetoothConnection.this) {
                listener = mLeConnectedListener;
            }
            if (listener != null) {
                // Forwarded whatever the status.
                listener.onDescriptorWrite_Complete(gatt, descriptor, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            // This overload gets the value as an argument; the other one reads it from the
            // characteristic. Both pass the bytes to received().
            received(gatt, characteristic, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            received(gatt, characteristic, characteristic.getValue());
        }

        private void received(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (value != null) {
                // The bytes are queued before the listener hears of them, so read() can already
                // return them.
                for (byte b : value) {
                    mReceived.offer(b & 0xFF);
                }
            }
            boolean first;
            LeConnectedListener listener;
            synchronized (AndroidBluetoothConnection.this) {
                // The first notification after LeConnect marks the link ready, cancels the timeout
                // and sends state 3; later ones only reach the listener.
                first = !mLeReady;
                if (first) {
                    mLeReady = true;
                    mTimeoutHandler.removeCallbacks(mLeTimeout);
                    setState(STATE_CONNECTED);
                }
                listener = mLeConnectedListener;
            }
            if (listener != null) {
                if (first) {
                    listener.onCharacteristicChanged_Notify(gatt, characteristic);
                } else {
                    listener.onCharacteristicChanged(gatt, characteristic);
                }
            }
        }
    };
}
