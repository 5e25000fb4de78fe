package com.velveria.pclinklibrary.connection.util;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;

/**
 * Creates meter connections.
 */
public class ConnectionManager {

    /**
     * A Bluetooth meter connection that reports its state changes to the handler.
     *
     * @throws NotSupportBluetoothException when the phone has no Bluetooth
     */
    public static AndroidBluetoothConnection createAndroidBluetoothConnection(Handler handler) {
        BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter();
        if (adapter == null) {
            throw new NotSupportBluetoothException();
        }
        return new AndroidBluetoothConnection(adapter, handler);
    }
}
