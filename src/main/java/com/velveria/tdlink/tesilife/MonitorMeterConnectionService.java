/*
 * Keeps a Bluetooth meter connection listening in the background and opens ImportActivity when a
 * meter connects. onStartCommand posts MESSAGE_START_MONITOR to a background HandlerThread. If
 * MainActivity.sOnResume is set, that thread builds the connection, loads up to ten saved meter
 * addresses from shared preferences, and starts classic and BLE listening. Library state changes
 * arrive on MeterConnectionHandler. A classic connection opens ImportActivity directly. A found
 * BLE meter starts v4BringThread, which connects over GATT; the GATT listener then sends
 * MESSAGE_STATE_DEVICE_NORMAL or MESSAGE_STATE_FAIL to v4BringHandler, which ends the attempt and,
 * on success, opens ImportActivity. Screen and Bluetooth-state receivers pause or resume
 * listening, and an ACL disconnect of the connected meter returns to listen mode after 500 ms.
 */
package com.velveria.tdlink.tesilife;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.connection.util.ConnectionManager;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MonitorMeterConnectionService extends Service {
  private static final String TAG = "MonitorMeterConnectionService";

  /**
   * Bound to the HandlerThread made in onCreate, so setup requested by onStartCommand runs off the
   * main thread.
   */
  private ServiceHandler mServiceHandler;
  private Looper mServiceLooper;

  /**
   * The only message code ServiceHandler acts on; one is posted for each onStartCommand.
   */
  public static final int MESSAGE_START_MONITOR = 0;

  private final IBinder mBinder = new LocalBinder();
  private BluetoothAdapter mLocalBluetoothAdapter;
  /**
   * Null until setupAndroidBluetoothConnection succeeds. It is assigned only when null, so once
   * created it is never replaced.
   */
  private AndroidBluetoothConnection mMeterConnection;
  /**
   * Created in onCreate on the main thread, so library state-change messages are handled on the
   * main looper.
   */
  private MeterConnectionHandler mMeterConnectionHandler;

  public static WeightScaleRecord mWSRecord;
  private BroadcastReceiver mScreenStateReceiver;
  private BroadcastReceiver mBluetoothStateReceiver;

  /**
   * Set false by bringAppToForeground and true by bringAppToForegroundV4. While true, a plain
   * STATE_CONNECTED message does not start a classic import.
   */
  private boolean mBLEMode;
  /**
   * Cleared when the adapter lookup throws NotSupportBluetoothException. The public listen and
   * setup methods then return at once.
   */
  private boolean mSupportBT;

  /**
   * Written on the main thread but read from GATT callback threads and v4BringThread, hence
   * volatile. Readers copy it to a local before the null check because v4BringHandler clears it.
   */
  private volatile v4BringHandler mV4BringHandler;
  /**
   * Non-null while a BLE connect attempt is running; cleared by v4BringHandler or by an ACL
   * disconnect.
   */
  private v4BringThread mV4BringThread;

  public class LocalBinder extends Binder {
    MonitorMeterConnectionService getService() {
      return MonitorMeterConnectionService.this;
    }
  }

  /**
   * Result codes for v4BringHandler: DEVICE_NORMAL opens ImportActivity; FAIL only ends the
   * attempt.
   */
  private static final int MESSAGE_STATE_DEVICE_NORMAL = 2;
  private static final int MESSAGE_STATE_FAIL = 3;

  /**
   * GATT callbacks for the LeConnect started by v4BringThread; they report success or failure back
   * to v4BringHandler.
   */
  private AndroidBluetoothConnection.LeConnectedListener mLeConnectedListener = new AndroidBluetoothConnection.LeConnectedListener() {
    @Override
    public void onConnectionStateChange_Disconnect(BluetoothGatt gatt,
                                                  int status, int newState) {

      // Closes the GATT link and restarts BLE scanning before reporting failure, so the meter can
      // be found again.
      mMeterConnection.LeDisconnect();
      mMeterConnection.LeListen();
      writeLog("====LeDisconnect====");

      v4BringHandler handler = mV4BringHandler;
      if (handler != null) {
        writeLog("===MESSAGE_STATE_FAIL==");
        handler.sendEmptyMessage(MESSAGE_STATE_FAIL);
      }

    }

    @Override
    @SuppressLint("NewApi")
    public void onDescriptorWrite_Complete(BluetoothGatt gatt,
                                          BluetoothGattDescriptor descriptor,
                                          int status) {
      // Only logged; success is reported from the first notification instead.
      writeLog("===LeConnect===");

    }

    @Override
    @SuppressLint("NewApi")
    public void onCharacteristicChanged_Notify(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic) {
      writeLog("===onCharacteristicChanged_Notify===");

      // A success message is sent only when the device reports a name. Otherwise this path sends
      // nothing to v4BringHandler.
      if( gatt != null ) {
        if( gatt.getDevice() != null ) {
          if( gatt.getDevice().getName() != null ) {
            String devName = gatt.getDevice().getName();
            writeLog("===催化服务===" + devName);
            mMeterConnection.LeConnected(gatt.getDevice());
            v4BringHandler handler = mV4BringHandler;
            if (handler != null) {
              handler.sendEmptyMessage(MESSAGE_STATE_DEVICE_NORMAL);
            }
          } else {
            writeLog("== get device name error ==");
          }
        }
      }

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
            characteristic) {
      // Only logs whether ImportMeterRecordService is bound; no state changes here.
      if (ImportMeterRecordService.sBound) {
        writeLog("=====onCharacteristicChanged===" + "service: yes");
      } else {
        writeLog("=====onCharacteristicChanged===" + "service: no");
      }
    }

    @Override
    public void onConnectionTimeout() {
      // A timeout is handled like a disconnect: reset LE, rescan, report failure.
      mMeterConnection.LeDisconnect();
      mMeterConnection.LeListen();
      if (mV4BringHandler != null) {
        writeLog("===MESSAGE_STATE_FAIL==");
        mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_FAIL);
      }
    }

  };

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public void onCreate() {
    // The HandlerThread starts before the adapter lookup, so onStartCommand always has a handler.
    // If the lookup throws, both receivers stay unregistered and null, which onDestroy checks.
    try {
      HandlerThread thread = new HandlerThread(
              "MonitorMeterConnectionServiceStartArguments",
              Process.THREAD_PRIORITY_BACKGROUND);
      thread.start();

      mServiceLooper = thread.getLooper();
      mServiceHandler = new ServiceHandler(mServiceLooper, this);

      mMeterConnectionHandler = new MeterConnectionHandler(this);
      mLocalBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();
      mSupportBT = true;

      mBluetoothStateReceiver = new BluetoothStateReceiver();
      IntentFilter bluetoothStateFilter = new IntentFilter();
      bluetoothStateFilter
              .addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
      bluetoothStateFilter
              .addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
      // ACL disconnects let the service return to listening after the connected meter drops.
      registerReceiver(mBluetoothStateReceiver, bluetoothStateFilter);

      mScreenStateReceiver = new ScreenStateReceiver();
      IntentFilter mScreenStateFilter = new IntentFilter();
      mScreenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
      mScreenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
      registerReceiver(mScreenStateReceiver, mScreenStateFilter);
    } catch (NotSupportBluetoothException e) {
      mSupportBT = false;
      writeLog("not support bt");
    }
  }

  @Override
  public void onDestroy() {
    writeLog("service done");
    // receivers are not registered when bluetooth is not supported
    if (mBluetoothStateReceiver != null) {
      unregisterReceiver(mBluetoothStateReceiver);
    }
    if (mScreenStateReceiver != null) {
      unregisterReceiver(mScreenStateReceiver);
    }
    // Stops the start-request thread; any messages still queued on it are discarded.
    mServiceLooper.quit();
    // Closes the classic link and, on devices with the BLE feature, the LE link as well.
    if (mMeterConnection != null) {
      mMeterConnection.disconnect();
      if (getPackageManager().hasSystemFeature(
              PackageManager.FEATURE_BLUETOOTH_LE)) {
        mMeterConnection.LeDisconnect();
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    writeLog("service starting");

    // The intent is not read, so a sticky restart, which delivers a null intent, behaves the same
    // as any start.
    Message msg = mServiceHandler.obtainMessage();
    msg.arg1 = startId;
    msg.what = MESSAGE_START_MONITOR;
    mServiceHandler.sendMessage(msg);

    // START_STICKY asks the system to recreate the service if it is killed.
    return START_STICKY;
  }

  public AndroidBluetoothConnection getMeterConnection() {
    return mMeterConnection;
  }

  /**
   * Acts only when the connection reports state 1, and only while the adapter is enabled.
   */
  public void pauseListenMode() {
    if (!mSupportBT) {
      return;
    }
    if (mMeterConnection != null) {
      // The adapter is non-null here: mSupportBT is true only after the adapter was obtained.
      if (mLocalBluetoothAdapter.isEnabled()) {
        if (mMeterConnection.getState() == 1) {
          mMeterConnection.disconnect();
          if (getPackageManager().hasSystemFeature(
                  PackageManager.FEATURE_BLUETOOTH_LE)) {
            mMeterConnection.LeDisconnect();
          }

          writeLog("pause listen mode");
        }
      }
    }
  }

  /**
   * Builds the connection only once. Each call retries while mMeterConnection is still null; a
   * later call (a start request after the kept meters changed) reads the kept meters again, and
   * the BLE search looks for them.
   */
  public synchronized void setupAndroidBluetoothConnection() {
    if (!mSupportBT) {
      return;
    }
    // The method is synchronized because it is called from ServiceHandler's background thread and
    // from receivers on the main thread; without that, both could pass this null check and create
    // two connections.
    if (mMeterConnection == null) {
      Log.i(TAG, "setupAndroidBluetoothConnection()");
      try {
        mMeterConnection = ConnectionManager
                .createAndroidBluetoothConnection(mMeterConnectionHandler);

        // The listener is set before any LeListen call, so GATT callbacks always have a target.
        mMeterConnection.setLeConnectedListener(mLeConnectedListener);

        updatePairedList();
      } catch (Exception e) {
      }
    } else {
      updatePairedList();
      if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        mMeterConnection.LeListen();
      }
    }
  }

  /**
   * Scans saved slots 0 to 9 in order and stops at the first missing or empty address. On a match,
   * the name is replaced only if the stored name still equals the address, and the method returns
   * true whether or not it renamed. Example: slot 0 holds address "A" and name "A"; a call with
   * ("A", "Meter") stores "Meter" and returns true. If no slot matches, it returns false.
   */
  public boolean updatePairedListName(String addr, String name) {
    for (int i = 0; i < 10; i++) {
      String nameKey = "BLE_PAIRED_METER_NAME_" + String.valueOf(i);
      String addrKey = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);

      if (SharePreferencesUtils.checkSharedPreferencesKey(
              getApplicationContext(), addrKey)) {
        String addrValue = SharePreferencesUtils
                .getValueFromSharedPreferences(getApplicationContext(),
                        addrKey, "").toString();
        if (!TextUtils.isEmpty(addrValue)) {
          if (addr.equals(addrValue)) {
            // 更换名称
            String nameValue = SharePreferencesUtils
                    .getValueFromSharedPreferences(getApplicationContext(),
                            nameKey, "").toString();
            if (nameValue.equals(addrValue)) {
              SharePreferencesUtils.setValueToSharedPreferences(getApplicationContext(),
                      nameKey, name);
            }
            return true;
          }
        } else {
          return false;
        }
      } else {
        return false;
      }
    }
    return false;
  }

  /**
   * Loads only the contiguous run of slots starting at 0. Example: slots 0 and 1 set, slot 2
   * empty, slot 3 set gives a map of two entries keyed by preference key, with count 2; slot 3 is
   * ignored. mMeterConnection must already be non-null, as it is at every shown call.
   */
  public void updatePairedList() {
    Map<String, String> addrs = new HashMap<String, String>();
    int count = 0;
    for (int i = 0; i < 10; i++) {
      String addrKey = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);
      if (SharePreferencesUtils.checkSharedPreferencesKey(
              getApplicationContext(), addrKey)) {
        String addrValue = SharePreferencesUtils
                .getValueFromSharedPreferences(getApplicationContext(),
                        addrKey, "").toString();
        if (!TextUtils.isEmpty(addrValue)) {
          addrs.put(addrKey, addrValue);
          count++;
        } else {
          break;
        }
      } else {
        break;
      }
    }
    // 将已配对的蓝牙记录加载到蓝牙连接实例
    mMeterConnection.updatePairedList(addrs, count);
  }

  /**
   * Starts listening only when the connection reports state 0. Classic listen always starts; BLE
   * scanning starts if the device has the feature.
   */
  public void switchToListenMode() {
    if (!mSupportBT) {
      return;
    }
    if (mMeterConnection != null) {
      if (mLocalBluetoothAdapter.isEnabled()) {
        if (mMeterConnection.getState() == 0) {
          mMeterConnection.listen();
          if (getPackageManager().hasSystemFeature(
                  PackageManager.FEATURE_BLUETOOTH_LE)) {
            mMeterConnection.LeListen();
          }

          writeLog("start monitor and listen bt connection");

        }
      }
    }
  }

  /**
   * Device names containing any of the four fragments (case-insensitive) are disconnected and
   * listening restarts; other names open ImportActivity. A null name or a null connection does
   * nothing.
   */
  private void bringAppToForeground(boolean bluetoothStackFail) {
    mBLEMode = false;

    if (mMeterConnection != null) {
      String devName = mMeterConnection.getConnectedDeviceName();

      if (devName != null) {
        if (devName.toLowerCase().contains("diamond") || devName.toLowerCase().contains("fora") || devName.toLowerCase().contains("test-") || devName.toLowerCase().contains("tng")) {
          mMeterConnection.disconnect();
          mMeterConnection.listen();
        } else {

          Intent i = new Intent(MonitorMeterConnectionService.this,
                  ImportActivity.class);
          // NEW_TASK is needed to start an activity from a Service context.
          i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                  | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
          i.putExtra("METER_MAC_ADDRESS",
                  mMeterConnection.getConnectedDeviceAddress());
          i.putExtra("START_IMPORT_BY_LISTEN_MODE", true);
          i.putExtra("BLE_MODE", mBLEMode);
          i.putExtra("BLUETOOTH_STACK_FAIL", bluetoothStackFail);
          startActivity(i);
        }
      }
    }

  }

  /**
   * Turns BLE mode on so that classic STATE_CONNECTED messages are ignored while the BLE attempt
   * runs.
   */
  private void bringAppToForegroundV4(boolean bluetoothStackFail) {
    mBLEMode = true;

    startV4BringThread();

  }

  /**
   * If an attempt is already running, a second found event counts as failure: the LE link resets
   * and FAIL ends the existing thread. No new thread starts on this call, so the next found event
   * starts one.
   */
  private void startV4BringThread() {

    if (mV4BringThread != null) {
      mMeterConnection.LeDisconnect();
      mMeterConnection.LeListen();
      writeLog("====LeDisconnect====");
      if (mV4BringHandler != null) {
        writeLog("===MESSAGE_STATE_FAIL==");
        mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_FAIL);
      }
    } else if (mV4BringThread == null) {
      mV4BringThread = new v4BringThread();
      mV4BringHandler = new v4BringHandler(this);
      mV4BringThread.start();
    }

  }


  /**
   * Holds the service weakly so queued messages don't keep a destroyed service alive; it only
   * reacts to MESSAGE_STATE_CHANGE.
   */
  private static class MeterConnectionHandler extends Handler {
    private final WeakReference<MonitorMeterConnectionService> mService;

    public MeterConnectionHandler(MonitorMeterConnectionService service) {
      mService = new WeakReference<MonitorMeterConnectionService>(service);
    }

    @Override
    public void handleMessage(Message msg) {
      MonitorMeterConnectionService service = mService.get();
      if( service != null ) {
        switch (msg.what) {
          case AndroidBluetoothConnection.MESSAGE_STATE_CHANGE:
            Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
            switch (msg.arg1) {
              case AndroidBluetoothConnection.STATE_CONNECTED:
                // Listen-mode and stack-fail states open ImportActivity regardless of BLE mode;
                // plain connects do not while BLE mode is on.
                if (!service.mBLEMode) {
                  service.bringAppToForeground(false);
                }
                break;
              case AndroidBluetoothConnection.STATE_CONNECTED_BY_LISTEN_MODE:
                service.writeLog("get connection by listen mode");

                service.bringAppToForeground(false);
                break;
              case AndroidBluetoothConnection.STATE_BLUETOOTH_STACK_FAIL:
                service.writeLog("get bluetooth stack null exception");

                service.bringAppToForeground(true);
                break;
              case AndroidBluetoothConnection.STATE_LE_PAIRED_METER_FOUND:
                service.bringAppToForegroundV4(false);
                break;
            }
            break;

        }
      }
    }

  }


  /**
   * Runs on the background HandlerThread. A start request that arrives while
   * MainActivity.sOnResume is false is dropped; the screen-on and Bluetooth-on receivers are the
   * other paths that set up listening.
   */
  private static final class ServiceHandler extends Handler {
    private final WeakReference<MonitorMeterConnectionService> mService;

    public ServiceHandler(Looper looper, MonitorMeterConnectionService service) {
      super(looper);
      mService = new WeakReference<MonitorMeterConnectionService>(service);
    }

    @Override
    public void handleMessage(Message msg) {
      MonitorMeterConnectionService service = mService.get();
      if( service != null ) {
        switch (msg.what) {
          case MESSAGE_START_MONITOR:
            if (MainActivity.sOnResume) {
              service.setupAndroidBluetoothConnection();
              service.switchToListenMode();
            }
            break;
        }
      }
    }
  }


  /**
   * Created on the main looper from MeterConnectionHandler. Any message first ends the current
   * attempt by quitting the thread and clearing both fields; only DEVICE_NORMAL also opens
   * ImportActivity.
   */
  private class v4BringHandler extends Handler {

    private final WeakReference<MonitorMeterConnectionService> mService;
    public v4BringHandler(MonitorMeterConnectionService service) {
      mService = new WeakReference<MonitorMeterConnectionService>(service);
    }

    @Override
    public void handleMessage(Message msg) {
      if (mV4BringThread != null) {
        mV4BringThread.quitLooper();
      }
      mV4BringThread = null;
      mV4BringHandler = null;

      if (msg != null && mService != null) {
        MonitorMeterConnectionService service = mService.get();
            if (service != null) {
              switch (msg.what) {

                case MESSAGE_STATE_DEVICE_NORMAL:
                  Intent i = new Intent(MonitorMeterConnectionService.this,
                          ImportActivity.class);
                  i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                          | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                  i.putExtra("METER_MAC_ADDRESS",
                          mMeterConnection.getConnectedDeviceAddress());
                  // These extras mark a BLE import, as opposed to the classic path in
                  // bringAppToForeground.
                  i.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
                  i.putExtra("BLE_MODE", true);
                  i.putExtra("BLUETOOTH_STACK_FAIL", false);
                  startActivity(i);

                  break;
              }
            }
        }
      }
    }



  /**
   * Runs one BLE connect attempt on its own Looper and stays alive in Looper.loop until quitLooper
   * is called.
   */
  private class v4BringThread extends Thread {
    private Looper mLooper;
    private boolean mQuit;

    /**
     * Locks on the same thread object as the block in run, so a quit that arrives before the
     * looper exists is recorded in mQuit.
     */
    private synchronized void quitLooper() {
      mQuit = true;
      if (mLooper != null) {
        mLooper.quit();
      }
    }

    @Override
    public void run() {
      Looper.prepare();
      synchronized (this) {
        mLooper = Looper.myLooper();
        // If quitLooper already ran, the looper quits now, so loop() returns at once instead of
        // blocking.
        if (mQuit) {
          mLooper.quit();
        }
      }

      if (mMeterConnection != null) {
        String devName = mMeterConnection.getConnectedDeviceName();
        if (devName != null) {
          if (devName.toLowerCase().contains("diamond")
                  || devName.toLowerCase().contains("fora")
                  || devName.toLowerCase().contains("test-")
                  || devName.toLowerCase().contains("tng")) {
            mMeterConnection.LeDisconnect();
            mMeterConnection.LeListen();
            writeLog("====LeDisconnect====");
            writeLog("===MESSAGE_STATE_FAIL==");
            v4BringHandler handler = mV4BringHandler;
            if (handler != null) {
              handler.sendEmptyMessage(MESSAGE_STATE_FAIL);
            }
            // Returning skips Looper.loop, so the thread ends here; the FAIL message clears the
            // fields.
            return;
          } else {

            // Stores the device name in its saved slot if that slot's name still equals the
            // address.
            updatePairedListName(mMeterConnection.getConnectedDeviceAddress(), devName);

            BluetoothDevice device =
                    BluetoothUtil.getPairedDevice(mMeterConnection.getConnectedDeviceAddress());

            mMeterConnection.LeConnect(getApplicationContext(), device);

          }
        }
      }

      // Blocks until quitLooper stops this looper.
      Looper.loop();
    }
  }


  private void writeLog(String msg) {
  }

  /**
   * Screen off pauses listening; screen on resumes it only while MainActivity.sOnResume is set.
   */
  public class ScreenStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean scrrenOn = false;
      if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        pauseListenMode();
      } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
        if (MainActivity.sOnResume) {
          setupAndroidBluetoothConnection();
          switchToListenMode();
        }
        scrrenOn = true;
      }
      if (scrrenOn) {
        writeLog("screen on");
      } else {
        writeLog("screen off");
      }
    }
  }

  public class BluetoothStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        // A missing extra yields ERROR, which matches no case and logs an empty status.
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.ERROR);
        String status = "";
        switch (state) {
          case BluetoothAdapter.STATE_OFF:
          case BluetoothAdapter.STATE_TURNING_OFF:
            status = "Turning Bluetooth off...";
            pauseListenMode();
            break;
          case BluetoothAdapter.STATE_ON:
            status = "Bluetooth on";
            if (MainActivity.sOnResume) {
              setupAndroidBluetoothConnection();
              switchToListenMode();
            }
            break;
          case BluetoothAdapter.STATE_TURNING_ON:
            status = "Turning Bluetooth on...";
            break;
        }
        writeLog(status);
      } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

        // A disconnect of any device ends a running BLE attempt, before the address check below.
        if (mV4BringThread != null) {
          mV4BringThread.quitLooper();
          mV4BringThread = null;
          mV4BringHandler = null;
        }

        if (mMeterConnection != null) {
          if (mMeterConnection.getConnectedDeviceName() != null) {
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The reconnect logic runs only when the disconnected device is the one currently
            // connected.
            if (device.getAddress().equals(
                    mMeterConnection.getConnectedDeviceAddress())) {

              // 断开设备连接后等待一段时间再进入监听模式
              new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                  if (mMeterConnection != null) {
                    mMeterConnection.disconnect();
                    if (getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_BLUETOOTH_LE)) {
                      mMeterConnection.LeDisconnect();
                    }
                  }
                  switchToListenMode();
                }
              }, 500);
            }
          }
        }
      }
    }
  }
}
