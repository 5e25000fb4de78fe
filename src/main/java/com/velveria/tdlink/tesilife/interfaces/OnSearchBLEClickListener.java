/*
 * Click callback that hands over the selected BluetoothDevice from a BLE search.
 */
package com.velveria.tdlink.tesilife.interfaces;

import android.bluetooth.BluetoothDevice;

public interface OnSearchBLEClickListener
{
	public void OnSearchBLEClicked(BluetoothDevice meter);
}
