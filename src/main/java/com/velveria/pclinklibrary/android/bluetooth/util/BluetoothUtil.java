package com.velveria.pclinklibrary.android.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.velveria.pclinklibrary.exceptions.AndroidDeviceBluetoothUtilException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Access to the phone's Bluetooth adapter and the devices paired with it.
 */
public class BluetoothUtil {

    /**
     * Meter names of the supported series: "td" and a four-digit model number, as "TD-4206" or
     * "td4206" (matched in lower case).
     */
    private static final String METER_SERIES_PATTERN = ".*td-?\\d{4}.*";

    /**
     * The phone's Bluetooth adapter.
     *
     * @return the adapter, or null when the phone has no Bluetooth
     */
    public static BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * The device with this address: the paired device, or for a meter reached without pairing
     * (found by a BLE scan) the remote device of that address.
     *
     * @throws AndroidDeviceBluetoothUtilException when there is no adapter or the address is not
     *                                             a Bluetooth address
     */
    public static BluetoothDevice getPairedDevice(String macAddress) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null || macAddress == null
                || !BluetoothAdapter.checkBluetoothAddress(macAddress.toUpperCase(Locale.US))) {
            throw new AndroidDeviceBluetoothUtilException("no device " + macAddress);
        }
        for (BluetoothDevice device : getPairedDevices()) {
            if (device.getAddress().equalsIgnoreCase(macAddress)) {
                return device;
            }
        }
        return adapter.getRemoteDevice(macAddress.toUpperCase(Locale.US));
    }

    /**
     * The devices paired with the phone; empty when there are none or Bluetooth is off.
     */
    public static List<BluetoothDevice> getPairedDevices() {
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter != null) {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                devices.addAll(bonded);
            }
        }
        return devices;
    }

    /**
     * Whether a device name belongs to a supported meter series.
     *
     * @param lowerCaseName the device name in lower case
     */
    public static boolean checkMeterSeries(String lowerCaseName) {
        return lowerCaseName != null && lowerCaseName.matches(METER_SERIES_PATTERN);
    }
}
