/*
 * Uploads stored medical records to the telehealth system on a worker thread while a client is
 * bound. A client gets the service through UploadBinder, registers its ServiceConnection and calls
 * startUpload. The worker checks connectivity and upload parameters, calls TeleHealthService with
 * UploadHandler for progress, and always ends by sending the finish code. UploadHandler runs on
 * the main thread: it turns each code into notification text, keeps the code and text in the
 * static last state and message, and broadcasts them unless an automatic upload is running. On the
 * finish code it unbinds the registered connection.
 */
package com.velveria.tdlink.tesilife;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.exception.NoInternetException;
import com.velveria.tdlink.tesilife.exception.UploadException;
import com.velveria.tdlink.tesilife.exception.UploadParamsException;
import com.velveria.tdlink.tesilife.service.TeleHealthService;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.InternetUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;

public class UploadRecordService extends Service {

    /**
     * Message codes go in Message.what. For UPLOAD_EXCEPTION, arg1 holds the HTTP status and obj
     * holds a result code or text; for ONE_RECORD_UPLOAD_DONE, the data bundle holds the record
     * counts.
     */
    public static final int         MESSAGE_BIND_SERVICE           = 0;
    public static final int         MESSAGE_STATE_UPLOADING        = 1;
    public static final int         MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE = 2;
    public static final int         MESSAGE_STATE_UPLOAD_DONE      = 3;
    public static final int         MESSAGE_STATE_UPLOAD_FAIL      = 4;
    public static final int         MESSAGE_STATE_NO_RECORD_TO_UPLOAD      = 5;
    public static final int         MESSAGE_STATE_NO_INTERNET      = 6;
    public static final int         MESSAGE_STATE_UPLOAD_PARAMS_ERROR = 7;
    public static final int         MESSAGE_STATE_UPLOAD_EXCEPTION = 8;
    public static final int         MESSAGE_STATE_KEEP_SCREEN_ON   = 9;
    public static final int         MESSAGE_STATE_FINISH_UPLOAD    = 10;
    public static final int         MESSAGE_STATE_CONNECT_FAIL     = 11;
    public static final String      START_BY_UPLOAD_SERVICE        = "START_BY_UPLOAD_SERVICE";
    public static final String      STATE                          = "STATE";
    public static final String      UPLOAD_MESSAGE                 = "UPLOAD_MESSAGE";

    private static final String     TAG                            = UploadRecordService.class
                                                                           .getSimpleName();

    /**
     * While true, status broadcasts are suppressed; it is cleared when the finish code is handled.
     */
    public static boolean           sAutoUpload                    = false;
    /**
     * Updated by UploadHandler on every message and reset by UploadActivity.onUploadFinished.
     */
    public static int  sLastState                     = 0;
    public static String            sLastMessage                   = "";
    /**
     * Cleared in unBindService after the registered connection has been unbound.
     */
    public static boolean           sBound                         = false;
    /**
     * True from the start of UploadThread.run until its finally block; startUpload and
     * stopUploadThread both consult it.
     */
    public static boolean           sUploadThreadStarted           = false;

    private final IBinder           mBinder                        = new UploadBinder();

    private NotificationCompat.Builder mBuilder;

    private ServiceHandler          mServiceHandler;
    private UploadHandler           mUploadHandler;
    /**
     * Text of the last handled message; the KEEP_SCREEN_ON and FINISH_UPLOAD codes reuse it, and
     * broadcasts carry it.
     */
    private String                  mNotificationContent;

    private ServiceConnection       mUploadRecordServiceConnection;
    private UploadThread            mUploadThread;
    private SQLiteDatabase          mDb;
    private DbHelper                mDbHelper;
    private TeleHealthService       mTeleHealthService;
    private Looper                  mServiceLooper;


    /**
     * Runs on the background HandlerThread created in onCreate and only logs bind requests.
     */
    private static final class ServiceHandler extends Handler {

        private final WeakReference<UploadRecordService> mService;


        public ServiceHandler(Looper looper, UploadRecordService service) {
            super(looper);
            mService = new WeakReference<UploadRecordService>(service);
        }


        @Override
        public void handleMessage(Message msg) {
            // The service is held weakly so a pending message does not keep a destroyed service
            // alive; messages that arrive after it is collected are dropped.
            UploadRecordService service = mService.get();
            if (service != null) {
                switch (msg.what) {
                case MESSAGE_BIND_SERVICE:
                    Log.i(TAG, "bind upload service");
                    break;
                }
            }
        }
    }


    /**
     * Has no explicit Looper, so it binds to the thread that creates it in onCreate, which for a
     * service is the main thread; worker messages are handled there in the order sent.
     */
    private static class UploadHandler extends Handler {

        private final WeakReference<UploadRecordService> mService;


        public UploadHandler(UploadRecordService service) {
            mService = new WeakReference<UploadRecordService>(service);
        }


        @Override
        public void handleMessage(Message msg) {
            if (msg != null && mService != null) {
                UploadRecordService service = mService.get();
                if (service != null) {
                    // Order matters here. showNotification updates mNotificationContent before
                    // sendBroadcast reads it. The finish broadcast still sees sAutoUpload before
                    // unBindService clears it, so the finish of an automatic upload is not
                    // broadcast either.
                    showNotification(msg, service);
                    if (!sAutoUpload) {
                        sendBroadcast(msg, service);
                    }
                    unBindService(msg, service);
                }
            }
        }


        /**
         * HTTP 200 with the NoMappingAccount result gives the no-mapping text, and 200 with any
         * other result gives the URL-error text. Any other status, such as 500, gives the generic
         * failure text.
         */
        private int defineErrMsgResId(int httpErrCode, String uploadResult) {
            int msgResId = 0;
            switch (httpErrCode) {
            case HttpURLConnection.HTTP_OK:
                if (uploadResult.equals(TDLinkEnum.UploadStatusEnum.NoMappingAccount.getValue())) {
                    msgResId = R.string.upload_message_no_mapping_result;
                } else {
                    msgResId = R.string.upload_message_url_error;
                }
                break;
            default:
                msgResId = R.string.upload_message_upload_fail;
                break;
            }
            return msgResId;
        }


        private void sendBroadcast(Message msg, UploadRecordService service) {
            Intent intent = new Intent();
            // Read after showNotification has run for this message, so it holds this message's
            // text.
            String uploadMessage = service.mNotificationContent;
            switch (msg.what) {
            case UploadRecordService.MESSAGE_STATE_UPLOADING:
                intent.setAction("com.velveria.tdlink.tesilife.UPLOADING");
                break;
            case UploadRecordService.MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE:
                intent.setAction("com.velveria.tdlink.tesilife.ONE_RECORD_UPLOAD_DONE");
                break;
            case UploadRecordService.MESSAGE_STATE_UPLOAD_DONE:
                intent.setAction("com.velveria.tdlink.tesilife.UPLOAD_DONE");
                break;
            case UploadRecordService.MESSAGE_STATE_UPLOAD_FAIL:
                intent.setAction("com.velveria.tdlink.tesilife.UPLOAD_FAIL");
                break;
            case UploadRecordService.MESSAGE_STATE_NO_RECORD_TO_UPLOAD:
                intent.setAction("com.velveria.tdlink.tesilife.NO_RECORD_TO_UPLOAD");
                break;
            case UploadRecordService.MESSAGE_STATE_NO_INTERNET:
                intent.setAction("com.velveria.tdlink.tesilife.NO_INTERNET");
                break;
            case UploadRecordService.MESSAGE_STATE_UPLOAD_PARAMS_ERROR:
                intent.setAction("com.velveria.tdlink.tesilife.UPLOAD_PARAMS_ERROR");
                break;
            case UploadRecordService.MESSAGE_STATE_UPLOAD_EXCEPTION:
                intent.setAction("com.velveria.tdlink.tesilife.UPLOAD_EXCEPTION");
                break;
            case UploadRecordService.MESSAGE_STATE_KEEP_SCREEN_ON:
                intent.setAction("com.velveria.tdlink.tesilife.KEEP_SCREEN_ON");
                break;
            case UploadRecordService.MESSAGE_STATE_FINISH_UPLOAD:
                intent.setAction("com.velveria.tdlink.tesilife.FINISH_UPLOAD");
                break;
            case UploadRecordService.MESSAGE_STATE_CONNECT_FAIL:
                intent.setAction("com.velveria.tdlink.tesilife.CONNECT_FAIL");
                break;
            }
            intent.putExtra(UploadRecordService.UPLOAD_MESSAGE, uploadMessage);
            service.getApplicationContext().sendBroadcast(intent);
        }


        private void showNotification(Message msg, UploadRecordService service) {

            String uploadTitle = service.getString(R.string.data_upload);
            String uploadContent = "";
            switch (msg.what) {
            case UploadRecordService.MESSAGE_STATE_UPLOADING:
                uploadContent = service.getString(R.string.upload_message_uploading);
                break;
            case UploadRecordService.MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE:
                // Example: with UPLOAD_RECORDS 3, the plural form for 3 is chosen and 3 fills its
                // placeholder; a missing count gives 0.
                int records = msg.getData().getInt(
                        "UPLOAD_RECORDS", 0);
                uploadContent = service.getResources().getQuantityString(
                        R.plurals.upload_message_upload_records, records,
                        Integer.valueOf(records));
                break;
            case UploadRecordService.MESSAGE_STATE_UPLOAD_DONE:
                uploadContent = service
                        .getString(R.string.upload_message_upload_successful);
                // A successful upload stores the current time as the last upload; the failure case
                // below stores 0.
                mService.get().saveUploadTime(false);
                break;
            case UploadRecordService.MESSAGE_STATE_UPLOAD_FAIL:
                uploadContent = service
                        .getString(R.string.upload_message_upload_fail);
                mService.get().saveUploadTime(true);
                break;
            case UploadRecordService.MESSAGE_STATE_NO_RECORD_TO_UPLOAD:
                uploadContent = service
                        .getString(R.string.upload_message_no_record_to_upload);
                break;
            case UploadRecordService.MESSAGE_STATE_NO_INTERNET:
                uploadContent = service
                        .getString(R.string.connet_to_internet);
                break;
            case UploadRecordService.MESSAGE_STATE_UPLOAD_PARAMS_ERROR:
                uploadContent = service
                        .getString(R.string.upload_message_url_error);
                break;
            case UploadRecordService.MESSAGE_STATE_UPLOAD_EXCEPTION:
                // Without devices in m2002DevIds, the text is chosen from the HTTP status in arg1
                // and the result in obj; String.valueOf turns a null obj into "null".
                if (service.mTeleHealthService.m2002DevIds == null
                        || service.mTeleHealthService.m2002DevIds.size() <= 0) {
                    int httpResponseStatusCode = msg.arg1;
                    String responseResultCode = String.valueOf(msg.obj);
                    int dialogMessageResId = defineErrMsgResId(httpResponseStatusCode, responseResultCode);
                    uploadContent = service
                            .getString(dialogMessageResId);
                } else {
                    // When such devices exist, the upload time is still saved and obj is shown as
                    // is; for the worker's post-upload check, that is the no-mapping text.
                    mService.get().saveUploadTime(false);
                    uploadContent = String.valueOf(msg.obj);
                }
                break;
            case UploadRecordService.MESSAGE_STATE_KEEP_SCREEN_ON:
            // These codes carry no text of their own, so the previous message's text is repeated.
            // Since the worker sends finish last, the final notification shows the last outcome.
            case UploadRecordService.MESSAGE_STATE_FINISH_UPLOAD:
                uploadContent = service.mNotificationContent;
                break;
            case UploadRecordService.MESSAGE_STATE_CONNECT_FAIL:
                uploadContent = service
                        .getString(R.string.upload_message_connection_fail);
                break;
            }

            // The notification is skipped while UploadActivity is resumed, but the shared state
            // below is updated either way.
            if (!UploadActivity.sOnResume) {
                service.showNotification(uploadTitle, uploadContent, msg);
            }
            service.mNotificationContent = uploadContent;
            UploadRecordService.sLastState = msg.what;
            UploadRecordService.sLastMessage = uploadContent;
        }


        private void unBindService(Message msg, UploadRecordService service) {
            // Only the finish code unbinds, using the connection stored by
            // setUploadRecordServiceConnection; without one, sBound stays as it is.
            if (msg.what == UploadRecordService.MESSAGE_STATE_FINISH_UPLOAD) {
                if (sBound && service.mUploadRecordServiceConnection != null) {
                    service.getApplicationContext().unbindService(service.mUploadRecordServiceConnection);
                    sBound = false;
                }
                if (sAutoUpload) {
                    sAutoUpload = false;
                }
            }
        }
    }


    public class UploadBinder extends Binder {

        public UploadRecordService getService() {
            return UploadRecordService.this;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = MESSAGE_BIND_SERVICE;
        mServiceHandler.sendMessage(msg);
        return mBinder;
    }


    @Override
    public void onCreate() {
        // The thread must be started before getLooper, which waits until its Looper exists.
        HandlerThread thread = new HandlerThread("UploadRecordServiceArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        setInstance();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper, this);
        // Created here on the main thread so worker messages reach the main Looper.
        mUploadHandler = new UploadHandler(this);
    }


    @Override
    public void onDestroy() {
        // The thread reference is dropped only when no upload is running.
        stopUploadThread();
        // Stops the background Looper so its thread can end.
        mServiceLooper.quit();
        writeLog("upload service done");
    }


    @Override
    public boolean onUnbind(Intent intent) {
        writeLog("unbind upload service");
        return super.onUnbind(intent);
    }


    /**
     * Must be called before the upload finishes, or the finish code has no connection to unbind.
     */
    public void setUploadRecordServiceConnection(ServiceConnection uploadRecordServiceConnection) {
        mUploadRecordServiceConnection = uploadRecordServiceConnection;
    }


    public void startUpload() {
        // mUploadThread is cleared only in stopUploadThread from onDestroy, so one service
        // instance starts at most one upload thread; the static flag also blocks a start while any
        // upload is running.
        if (mUploadThread == null) {
            if (sUploadThreadStarted == false) {
                mUploadThread = new UploadThread();
                mUploadThread.start();
                writeLog("start upload thread");
            }
        }
    }


    private void setInstance() {
        mDbHelper = DbHelper.getDbHelper(getApplicationContext());
        mDb = mDbHelper.openDb();
        mTeleHealthService = new TeleHealthService(mDb);
    }


    private void showNotification(String contentTitle, String contentText,
            Message msg) {
        // A new builder is made each time, so no progress setting carries over; for the finish
        // code none is set and the notification shows no bar.
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.ic_notification_launcher);
        mBuilder.setAutoCancel(true);
        Intent resultIntent = new Intent(UploadRecordService.this, UploadActivity.class);
        resultIntent.putExtra(UploadRecordService.START_BY_UPLOAD_SERVICE, true);
        // The state code travels to UploadActivity, which closes itself when it is the finish
        // code.
        resultIntent.putExtra(UploadRecordService.STATE, msg.what);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(UploadActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap always opens with the latest state.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setContentTitle(contentTitle);
        mBuilder.setContentText(contentText);
        if (msg.what == MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE) {
            int recordSize = msg.getData().getInt("UPLOAD_RECORD_SIZE");
            int records = msg.getData().getInt("UPLOAD_RECORDS");
            // Example: 3 of 10 records done puts the bar at 3 out of a maximum of 10.
            mBuilder.setProgress(recordSize, records, false);
        } else if (msg.what != MESSAGE_STATE_FINISH_UPLOAD) {
            // Every other code except finish shows an indeterminate bar.
            mBuilder.setProgress(0, 0, true);
        }
        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each call replace the previous notification; UploadActivity cancels
        // the same id.
        mNotificationManager.notify(78312013,
                mBuilder.build());

    }


    private void stopUploadThread() {
        if (mUploadThread != null && sUploadThreadStarted == false) {
            mUploadThread = null;
            writeLog("stop upload thread");
        }
    }

    private class UploadThread extends Thread {

        /**
         * Filled once in the constructor, on the thread that calls startUpload, and passed to
         * TeleHealthService for both the parameter check and the upload.
         */
        private HashMap<String, Object> mTeleHealthUploadParamMap = new HashMap<String, Object>();


        public UploadThread() {
            mTeleHealthUploadParamMap.put("TELEHEALTH_URL",
                    String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), "TELEHEALTH_URL", "")));
            mTeleHealthUploadParamMap.put("GATEWAY_ID", "1122334455667788");
            mTeleHealthUploadParamMap.put("GATEWAY_TYPE", "TDLink");
            mTeleHealthUploadParamMap.put("TELE_HEALTH_SYSTEM_URL",
                    mTeleHealthService.findTeleHealthUrlInfo());
        }


        @Override
        public void run() {
            try {
                // The demo flag is read inside the try, so a failure here is reported as
                // UPLOAD_FAIL.
                Object demoParam = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(),
                        "DEMO_MODE", false);
                boolean isDemo =Boolean.valueOf(demoParam.toString());
                sUploadThreadStarted = true;
                // Sent before any check, so every run produces at least this message and the
                // finish message.
                mUploadHandler.sendEmptyMessage(MESSAGE_STATE_KEEP_SCREEN_ON);
                if (!InternetUtils.isOnLine(getApplicationContext())) {
                    throw new NoInternetException();
                }
                // Any code other than NoError stops the run before the upload is attempted and
                // reaches the handler in obj.
                TDLinkEnum.UploadParamErrorCode errorCode = mTeleHealthService.checkUploadParams(mTeleHealthUploadParamMap);
                if (!errorCode.equals(TDLinkEnum.UploadParamErrorCode.NoError)) {
                    throw new UploadParamsException(errorCode);
                }
                mTeleHealthService.uploadMedicalRecordToTelHealthSystem(mTeleHealthUploadParamMap, mUploadHandler,
                        isDemo, getApplicationContext());
                // After a completed upload, remaining devices in m2002DevIds are reported as an
                // UPLOAD_EXCEPTION with status 200 and the no-mapping text.
                if (mTeleHealthService.m2002DevIds != null && mTeleHealthService.m2002DevIds.size() > 0) {
                    mUploadHandler.obtainMessage(MESSAGE_STATE_UPLOAD_EXCEPTION, HttpURLConnection.HTTP_OK, 0,
                            getString(R.string.upload_message_no_mapping_result)).sendToTarget();
                }
            } catch (NoInternetException e) {
                mUploadHandler.sendEmptyMessage(MESSAGE_STATE_NO_INTERNET);
            } catch (UploadParamsException e) {
                mUploadHandler.obtainMessage(MESSAGE_STATE_UPLOAD_PARAMS_ERROR, 0, 0, e.getErrorCode()).sendToTarget();
            } catch (UploadException e) {
                // With such devices, the exception message is sent as text; otherwise its result
                // code is sent, which the handler maps through defineErrMsgResId.
                if (mTeleHealthService.m2002DevIds != null && mTeleHealthService.m2002DevIds.size() > 0) {
                    mUploadHandler.obtainMessage(MESSAGE_STATE_UPLOAD_EXCEPTION, e.getHttpResponseStatusCode(), 0,
                            e.getMessage()).sendToTarget();
                } else {
                    mUploadHandler.obtainMessage(MESSAGE_STATE_UPLOAD_EXCEPTION, e.getHttpResponseStatusCode(), 0,
                            e.getResponseResultCode()).sendToTarget();
                }
            } catch (IllegalArgumentException ex) {
                mUploadHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_FAIL);
                Log.e(TAG, "connect web stie fail", ex);
            } catch (Exception e) {
                mUploadHandler.sendEmptyMessage(MESSAGE_STATE_UPLOAD_FAIL);
                Log.e(TAG, "upload fail", e);
            } finally {
                // Runs on every path, so the finish message always follows the outcome message and
                // the flag is cleared for the next start.
                mUploadHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_UPLOAD);
                sUploadThreadStarted = false;
            }
        }
    }


    private void writeLog(String message) {

    }


    /**
     * true stores 0 and false stores the current time in milliseconds, both under
     * LAST_UPLOAD_TIME.
     */
    private void saveUploadTime(boolean clear_flag) {
        if (clear_flag) {
            SharePreferencesUtils.setValueToSharedPreferences(getApplicationContext(), "LAST_UPLOAD_TIME", 0L);
        } else {
            Calendar cal = Calendar.getInstance();
            Long timeInMillis = cal.getTimeInMillis();
            SharePreferencesUtils.setValueToSharedPreferences(getApplicationContext(), "LAST_UPLOAD_TIME", timeInMillis);
        }
    }
}
