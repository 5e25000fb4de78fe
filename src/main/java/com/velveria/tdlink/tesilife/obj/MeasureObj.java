/*
 * Runs one measurement session with a meter plugged into the audio jack, from plug-in to saving
 * the result. init fetches the activity's audio controller and registers mAudioConnectionListener.
 * The listener's callbacks then move the user through a chain of dialogs: linking, insert strip,
 * strip type, measuring and processing. Each step dismisses the previous dialog held in the shared
 * fields. OnReadValue builds the records from the values reported earlier (stripType, codeNum,
 * temp, subType), imports them through ImportService and ends the session. Timers and error paths
 * close every open dialog through showErrorDlg; uninit or onUnPlugged power the controller down
 * and restore the saved audio volume.
 */
package com.velveria.tdlink.tesilife.obj;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecordForBGExtra;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.CHOLRecord;
import com.velveria.pclinklibrary.meter.record.HBRecord;
import com.velveria.pclinklibrary.meter.record.HCTRecord;
import com.velveria.pclinklibrary.meter.record.KTRecord;
import com.velveria.pclinklibrary.meter.record.LACRecord;
import com.velveria.pclinklibrary.meter.record.UARecord;
import com.velveria.tdlink.audiodecodelibrary.AudioConnection;
import com.velveria.tdlink.audiodecodelibrary.constant.Enums;
import com.velveria.tdlink.audiodecodelibrary.meter.record.AbstractRecord;
import com.velveria.tdlink.audiolibrary.AudioController;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.fragment.BgmMeasuring;
import com.velveria.tdlink.tesilife.fragment.DataProcessing;
import com.velveria.tdlink.tesilife.fragment.InsertStrip;
import com.velveria.tdlink.tesilife.fragment.StripType;
import com.velveria.tdlink.tesilife.interfaces.CustomAlertOnClickListener;
import com.velveria.tdlink.tesilife.model.MeterProfile;
import com.velveria.tdlink.tesilife.service.ImportService;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeasureObj {
    private MainActivity activity;
    /**
     * Guards onPlugged so the controller is started only once per plug; onUnPlugged and uninit
     * clear it.
     */
    private boolean isPlugged;
    /**
     * Set by OnCodeCard and cleared by OnCodeCardRemove; while it is true, stripTimeout shows no
     * timeout error.
     */
    private boolean isCodeCard;
    /**
     * Set by init and cleared by uninit or by the first OnError, so OnError shows at most one
     * error per session.
     */
    private boolean processing;
    private boolean isDemo;
    /**
     * Get-up, meal and sleep times read from preferences, passed unchanged to every
     * importMedicalRecord call.
     */
    private Map<String, String> timeMap;
    private ImportService importService;
    private AudioController audioCtrl;
    /**
     * Each dialog field is non-null only while that dialog is shown; timers and callbacks test
     * these fields to tell which step of the flow is current.
     */
    private DataProcessing processDlg;
    private InsertStrip insertStrip;
    private StripType stripTypeDlg;
    private BgmMeasuring bgmMeasuring;
    /**
     * Error dialog currently on screen; while it is set, OnBgmMeasuring ignores status updates and
     * OnError opens no second error.
     */
    private Dialog alertDlg;

    /**
     * Timeouts in milliseconds: 20000 is 20 seconds, 5000 is 5 seconds.
     */
    private final long CONNECT_TIMEOUT_MILLIS = 20000;
    private final long HARDWARE_TIMEOUT_MILLIS = 5000;
    private final long STRIP_TIMEOUT_MILLIS = 20000;

    /**
     * -1 means no volume has been saved; oldVolume is the flag that initVolume and unInitVolume
     * test.
     */
    private int oldRingerMode = -1;
    private int oldVolume = -1;
    private int currentVolume = -1;

    /**
     * Latest code number, strip type and temperature reported by the meter, read later when
     * OnReadValue builds the records.
     */
    private int codeNum;
    private PCLinkLibraryEnum.BloodGlucoseType stripType, subType;
    private float temp;

    /**
     * The activity must be non-null here, because setInstance opens the database and reads
     * preferences through it.
     */
    public MeasureObj(MainActivity _activity) {
        activity = _activity;
        setInstance();
        initTimeMap();
    }

    /**
     * After close the object must get no more callbacks, since most of them dereference activity
     * or importService.
     */
    public void close() {
        importService = null;
        activity = null;
    }

    private void setInstance() {
        // The demo flag read here is passed both to ImportService and to each later import call.
        DbHelper dbHelper = DbHelper.getDbHelper(activity);
        SQLiteDatabase db = dbHelper.openDb();
        isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity, "DEMO_MODE", false).toString());
        importService = new ImportService(db, isDemo, activity);
    }

    private void initTimeMap() {
        timeMap = new HashMap<>();
        // The defaults apply only when the user never stored a time; e.g. with nothing saved,
        // LUNCH_TIME maps to "12:00".
        timeMap.put("GET_UP_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity, "GET_UP_TIME", "07:00")));
        timeMap.put("BREAKFAST_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity, "BREAKFAST_TIME", "08:00")));
        timeMap.put("LUNCH_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity, "LUNCH_TIME", "12:00")));
        timeMap.put("DINNER_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity, "DINNER_TIME", "18:00")));
        timeMap.put("SLEEP_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity, "SLEEP_TIME", "23:00")));
    }

    /**
     * Saves the ringer mode and music volume only when none are saved yet, so a repeated call
     * cannot overwrite the user's originals with the forced level.
     */
    private void initVolume() {
        if (oldVolume == -1) {
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            oldRingerMode = audioManager.getRingerMode();
            oldVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The ringer is set to normal before the music stream is forced to half of its maximum
            // volume.
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float percent = 0.5f;
            // Truncates toward zero: a maximum of 15 gives (int)(15 * 0.5) = 7.
            currentVolume = (int) (maxVolume * percent);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        }
    }

    /**
     * Restores the saved volume and ringer mode, then resets all three fields to -1 so the next
     * initVolume saves fresh values.
     */
    private void unInitVolume() {
        if (oldVolume != -1) {
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
            audioManager.setRingerMode(oldRingerMode);
            oldVolume = -1;
            currentVolume = -1;
            oldRingerMode = -1;
        }
    }

    /**
     * After 20 s, shows a connection-timeout error only if a processing dialog is still open with
     * tag "1", the linking dialog opened by OnFWVersion; the tag "2" dialog opened after measuring
     * is left alone.
     */
    private void processTimeout() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (processDlg != null) {
                    if (alertDlg != null) {
                        alertDlg.dismiss();
                    }
                    if (processDlg.tag.equals("1")) {
                        alertDlg = showErrorDlg(activity.getString(R.string.upload_message_connection_timeout), true);
                    }
                }
            }
        }, CONNECT_TIMEOUT_MILLIS);
    }

    /**
     * Captures the strip-type dialog shown now; the identity check in the timer keeps an older
     * timer from closing a newer dialog instance that reuses the field.
     */
    private void stripTimeout() {
        final StripType shown = stripTypeDlg;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stripTypeDlg != null && stripTypeDlg == shown) {
                    if (alertDlg != null) {
                        alertDlg.dismiss();
                        alertDlg = null;
                    }
                    // Code-card strips wait for the card to be removed, so no timeout error is
                    // shown for them.
                    if (isCodeCard == false) {
                        alertDlg = showErrorDlg(activity.getString(R.string.upload_message_connection_timeout), true);
                    }
                }
            }
        }, STRIP_TIMEOUT_MILLIS);
    }

    /**
     * After 20 s, if the measuring dialog is still open, replaces any current error with a
     * connection-timeout error.
     */
    private void measuringTimeout() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bgmMeasuring != null) {
                    if (alertDlg != null) {
                        alertDlg.dismiss();
                    }
                    alertDlg = showErrorDlg(activity.getString(R.string.upload_message_connection_timeout), true);
                }
            }
        }, CONNECT_TIMEOUT_MILLIS);
    }

    /**
     * With forceNavgtion set, first dismisses the audio alert and every flow dialog, so the error
     * is the only dialog left. With an empty msg it only dismisses and returns null.
     */
    private Dialog showErrorDlg(String msg, final boolean forceNavgtion) {
        Dialog dlg = null;
        if (forceNavgtion) {
            if (activity.getAudioObj().mAlertDlg != null) {
                activity.getAudioObj().mAlertDlg.dismiss();
                activity.getAudioObj().mAlertDlg = null;
            }
            if (processDlg != null) {
                processDlg.dismiss();
                processDlg = null;
            }
            if (insertStrip != null) {
                insertStrip.dismiss();
                insertStrip = null;
            }
            if (stripTypeDlg != null) {
                stripTypeDlg.dismiss();
                stripTypeDlg = null;
            }
            if (bgmMeasuring != null) {
                bgmMeasuring.dismiss();
                bgmMeasuring = null;
            }
        }

        if (TextUtils.isEmpty(msg) == false) {
            // Clicking confirm clears alertDlg, shuts down the audio object and lets the screen
            // rotate freely again.
            CustomAlertOnClickListener listener = new CustomAlertOnClickListener() {
                @Override
                public void onClick(Dialog dialog, View view) {
                    dialog.dismiss();
                    if (alertDlg != null) {
                        alertDlg = null;
                    }
                    activity.getAudioObj().uninit();
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            };

            // Without forceNavgtion no listener is passed, so confirming leaves the audio session
            // running.
            dlg = GuiUtils.showConfirmDialog(activity, false, activity.getString(R.string.confirm), msg, !forceNavgtion ? null : listener);
        }
        return dlg;
    }

    /**
     * Resets stripType to General for the new session. If init has not yet set audioCtrl, only the
     * flag changes and the controller is not started.
     */
    public void onPlugged() {
        if (!isPlugged) {
            isPlugged = true;
            stripType = PCLinkLibraryEnum.BloodGlucoseType.General;
            if (audioCtrl != null) {
                audioCtrl.startWrite();
                audioCtrl.startRead();
                // The volume is raised after read/write start and before powerOn.
                initVolume();
                audioCtrl.powerOn(false);
            }
        }
    }

    /**
     * Does nothing while audioCtrl is null; otherwise it closes every flow dialog, restores the
     * volume and stops the controller in the reverse order of onPlugged.
     */
    public void onUnPlugged() {
        if (audioCtrl != null) {
            if (isPlugged == true) {
                isPlugged = false;
            }
            if (processDlg != null) {
                processDlg.dismiss();
                processDlg = null;
            }
            if (insertStrip != null) {
                insertStrip.dismiss();
                insertStrip = null;
            }
            if (stripTypeDlg != null) {
                stripTypeDlg.dismiss();
                stripTypeDlg = null;
            }
            if (bgmMeasuring != null) {
                bgmMeasuring.dismiss();
                bgmMeasuring = null;
            }
            unInitVolume();
            audioCtrl.powerOff(false);
            audioCtrl.stopWrite();
            audioCtrl.stopRead();
        }
    }

    /**
     * Fetches the controller and registers the listener only once, until uninit clears audioCtrl.
     * When power-on is already prepared it calls onPlugged directly instead of waiting for a plug
     * event.
     */
    public void init() {
        processing = true;
        if (audioCtrl == null) {
            audioCtrl = activity.getAudioObj().getAudioCtrl();
            audioCtrl.setAudioConnectionListener(mAudioConnectionListener);
        }
        if (!activity.getAudioObj().preparedPowerOn()) { // after 5 sec. dismiss the audio alert if still unplugged on the home tab
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The audio alert is dismissed only if the jack is still empty and the home
                    // tab is still current when the timer fires.
                    if (!isPlugged && activity.getTabBar().getCurrentTabTag().equals("TAB_HOME") && activity.getAudioObj().mAlertDlg != null) {
                        activity.getAudioObj().mAlertDlg.dismiss();
                        activity.getAudioObj().mAlertDlg = null;
                    }
                }
            }, HARDWARE_TIMEOUT_MILLIS);
        } else if (activity.getAudioObj().preparedPowerOn()) onPlugged();
    }

    /**
     * Clearing audioCtrl makes the next init fetch the controller and register the listener again;
     * clearing isPlugged lets the next onPlugged start it again.
     */
    public void uninit() {
        if (processing)
            processing = false;
        if (audioCtrl != null) {
            unInitVolume();
            audioCtrl.powerOff(false);
            audioCtrl.stopWrite();
            audioCtrl.stopRead();
            audioCtrl = null;
            isPlugged = false;
        }
    }

    /**
     * Keeps the type the user picks in the measuring dialog for the import and sends the
     * same-named constant to the controller; Enum.valueOf throws IllegalArgumentException if the
     * two enums have no constant with that name.
     */
    private BgmMeasuring.onTypeChanged mOnTypeChanged = new BgmMeasuring.onTypeChanged() {
        @Override
        public void onChanged(PCLinkLibraryEnum.BloodGlucoseType type) {
            subType = type;
            audioCtrl.setDataType(Enums.BloodGlucoseType.valueOf(type.name()));
        }
    };

    private AudioConnection.audioConnectionListener mAudioConnectionListener = new AudioConnection.audioConnectionListener() {

        // Saves the firmware version and auto-QC flag on the audio object and replaces the audio
        // alert with the linking dialog, tag "1".
        @Override
        public void OnFWVersion(int fwVersion, boolean auto) {
            activity.getAudioObj().mFmVer = fwVersion;
            activity.getAudioObj().mAutoQC = auto;
            if (activity.getAudioObj().mAlertDlg != null) {
                activity.getAudioObj().mAlertDlg.dismiss();
                activity.getAudioObj().mAlertDlg = null;
            }

            if (processDlg == null) {
                processDlg = DataProcessing.newInstance(activity.getString(R.string.linking), "1");
                processDlg.setCancelable(false);
                processDlg.show(activity.getSupportFragmentManager(), "FRAGMENT_PROCESS");
            }
        }

        @Override
        public void OnSerialNo(String serialNo) {
            // The serial is also persisted, because OnReadValue reads it back from preferences
            // rather than from the audio object.
            activity.getAudioObj().mSerialNo = serialNo;
            SharePreferencesUtils.setValueToSharedPreferences(activity, "SERIAL_NO", serialNo);
        }

        // Closes the linking dialog and asks for a strip.
        @Override
        public void OnProjectCode(String projectCode) {
            activity.getAudioObj().mProjCode = projectCode;
            SharePreferencesUtils.setValueToSharedPreferences(activity, "PROJ_CODE", projectCode);
            if (processDlg != null) {
                processDlg.dismiss();
                processDlg = null;
            }
            if (insertStrip == null) {
                insertStrip = InsertStrip.newInstance();
                insertStrip.setCancelable(false);
                insertStrip.show(activity.getSupportFragmentManager(), "FRAGMENT_INSERT_STRIP");
            }
        }

        @Override
        public void OnStripInsert() {
        }

        // Stores the code and the strip type (converted by constant name) and replaces the
        // insert-strip dialog with the strip-type dialog; the 20 s timer starts only for strips
        // without a code card.
        @Override
        public void OnStripType(int code, Enums.BloodGlucoseType type, boolean isCardCode) {
            codeNum = code;
            stripType = PCLinkLibraryEnum.BloodGlucoseType.valueOf(type.name());
            if (insertStrip != null) {
                insertStrip.dismiss();
                insertStrip = null;
            }
            if (stripTypeDlg == null) {
                stripTypeDlg = StripType.newInstance(isCardCode, code, PCLinkLibraryEnum.BloodGlucoseType.valueOf(type.name()));
                stripTypeDlg.setCancelable(false);
                stripTypeDlg.show(activity.getSupportFragmentManager(), "FRAGMENT_STRIP_TYPE");
                if (isCardCode == false)
                    stripTimeout();
            }
        }

        @Override
        public void OnReadTemperatureValue(float fTemp) {
            // Records store temperature times ten as an int, e.g. 25.5 becomes 255.
            temp = fTemp;
        }

        // Ignored while an error dialog is open. Status 0x02 swaps the strip-type dialog for the
        // measuring dialog, 0x04 shows a timeout error, 0x00 swaps the measuring dialog for a
        // processing dialog tagged "2", and any other status does nothing.
        @Override
        public void OnBgmMeasuring(int status) {
            if (alertDlg == null) {
                switch (status) {
                    case 0x02:
                        if (stripTypeDlg != null) {
                            stripTypeDlg.dismiss();
                            stripTypeDlg = null;
                        }
                        if (bgmMeasuring == null) {
                            bgmMeasuring = BgmMeasuring.newInstance(stripType, codeNum, activity.getAudioObj().mAutoQC, mOnTypeChanged);
                            bgmMeasuring.setCancelable(false);
                            bgmMeasuring.show(activity.getSupportFragmentManager(), "FRAGMENT_STRIP_TYPE");
                        }
                        break;

                    case 0x03:
                        break;

                    case 0x04:
                        alertDlg = showErrorDlg(activity.getString(R.string.timeout)
                                , true);
                        break;

                    case 0x00:
                        if (bgmMeasuring != null) {
                            bgmMeasuring.dismiss();
                            bgmMeasuring = null;
                        }
                        if (processDlg == null) {
                            processDlg = DataProcessing.newInstance(activity.getString(R.string.linking), "2");
                            processDlg.setCancelable(false);
                            processDlg.show(activity.getSupportFragmentManager(), "FRAGMENT_PROCESS");
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        // The record class is chosen by stripType, the type the meter reported, while the import
        // is labelled with subType. A meter profile keyed by serial is created if missing, and HB
        // and HCT values go in as separate records before the main one.
        @Override
        public void OnReadValue(final float fValue, final int fHCT, final int fHB, Enums.BloodGlucoseType type) {
            BloodGlucoseRecord rawbs = null;
            AbstractRecordForBGExtra rawtd = null;
            List<int[]> rxCmdList = new ArrayList<>();
            Calendar calendar = Calendar.getInstance();
            // glucose strips give a BloodGlucoseRecord, the other strips an extra record
            switch (stripType) {
                default:
                    // Glucose strips, General included, store the value truncated to int, e.g.
                    // 123.7 becomes 123; the other record types keep the float.
                    rawbs = new BloodGlucoseRecord(rxCmdList, calendar.getTime(), PCLinkLibraryEnum.User.CurrentUser, false
                            , (int) fValue, codeNum, PCLinkLibraryEnum.BloodGlucoseType.valueOf(type.name()), stripType, (int) (temp * 10));
                    break;

                case KETONE:
                    rawtd = new KTRecord(rxCmdList, calendar.getTime(), PCLinkLibraryEnum.User.CurrentUser, false
                            , fValue, codeNum, (int) (temp * 10));
                    break;

                case HB:
                    rawtd = new HBRecord(rxCmdList, calendar.getTime(), PCLinkLibraryEnum.User.CurrentUser, false
                            , fValue, codeNum, (int) (temp * 10));
                    break;
                case UA:
                    rawtd = new UARecord(rxCmdList, calendar.getTime(), PCLinkLibraryEnum.User.CurrentUser, false
                            , fValue, codeNum, (int) (temp * 10));
                    break;
                case CHOL:
                    rawtd = new CHOLRecord(rxCmdList, calendar.getTime(), PCLinkLibraryEnum.User.CurrentUser, false
                            , fValue, codeNum, (int) (temp * 10));
                    break;
                case LACTATE:
                    rawtd = new LACRecord(rxCmdList, calendar.getTime(), PCLinkLibraryEnum.User.CurrentUser, false
                            , fValue, codeNum, (int) (temp * 10));
                    break;
            }
            // subType is null when the user never changed the type in the measuring dialog.
            if (subType == null)
                subType = PCLinkLibraryEnum.BloodGlucoseType.General;
            // These defaults apply when OnSerialNo or OnProjectCode never stored a value.
            String serialNo = SharePreferencesUtils.getValueFromSharedPreferences(activity, "SERIAL_NO", "0000000000000000").toString();
            String projectCode = SharePreferencesUtils.getValueFromSharedPreferences(activity, "PROJ_CODE", "4240").toString();
            int meterCount = importService.findMeterProfileCount(serialNo);
            // A profile row is inserted first so that findImportMeterProfile below finds one for
            // this serial.
            if (meterCount == 0) {
                importService.insertMeterProfile(serialNo, projectCode, serialNo);
            }
            MeterProfile meterProfile = importService.findImportMeterProfile(serialNo);
            TDLinkEnum.ImportStatus status = TDLinkEnum.ImportStatus.ImportSuccess;
            // HB and HCT are imported only when positive, so 0 means the meter reported no such
            // value.
            if (fHB > 0) {
                HBRecord hbRecord = new HBRecord(rxCmdList, calendar.getTime(), PCLinkLibraryEnum.User.CurrentUser, false
                        , fHB, codeNum, (int) (temp * 10));
                importService.importMedicalRecord(activity, hbRecord, PCLinkLibraryEnum.BloodGlucoseType.HB, meterProfile, timeMap, isDemo, 1);
            }
            if (fHCT > 0) {
                HCTRecord hctRecord = new HCTRecord(rxCmdList, calendar.getTime(), PCLinkLibraryEnum.User.CurrentUser, false
                        , fHCT, codeNum, (int) (temp * 10));
                importService.importMedicalRecord(activity, hctRecord, PCLinkLibraryEnum.BloodGlucoseType.HEMATOCRIT, meterProfile, timeMap, isDemo, 1);
            }
            if (rawbs != null) {
                importService.importMedicalRecord(activity, rawbs, subType, meterProfile, timeMap, isDemo, 1);
            } else if (rawtd != null) {
                importService.importMedicalRecord(activity, rawtd, subType, meterProfile, timeMap, isDemo, 1);
            }
            // Reset so the next reading starts from General unless the user picks another type.
            subType = null;
            activity.getAudioObj().uninit();
            if (activity != null) {
                // Hands the strip type to the activity, then closes the processing dialog opened
                // at status 0x00.
                activity.afterMeasure(stripType);
                if (processDlg != null) {
                    processDlg.dismiss();
                    processDlg = null;
                }
            }
        }

        @Override
        public void OnBpMeasureResult(AbstractRecord result) {
        }

        @Override
        public void OnCodeCard() {
            // Marks the strip as coded by card; stripTimeout then shows no timeout for it.
            isCodeCard = true;
        }

        @Override
        public void OnCodeCardRemove() {
            // Removing the card ends the session: audio is shut down, the tab is refreshed and the
            // strip-type dialog is closed.
            isCodeCard = false;
            if (activity != null) {
                activity.getAudioObj().uninit();
                activity.navigationOrForceRefresTab();
                if (stripTypeDlg != null) {
                    stripTypeDlg.dismiss();
                    stripTypeDlg = null;
                }
            }
        }

        @Override
        public void OnError(int err_no) {
            // Only the first error after init is shown, because processing is cleared here.
            if (processing) {
                processing = false;
                int[] err_nos = activity.getResources().getIntArray(R.array.audio_error_nums);
                String[] errs = activity.getResources().getStringArray(R.array.audio_errors);
                String err_str = activity.getString(R.string.callwebservice_unknow);
                // If the project code or serial has not arrived, the error number is replaced by
                // 45 whatever the meter sent.
                if (TextUtils.isEmpty(activity.getAudioObj().mProjCode) || TextUtils.isEmpty(activity.getAudioObj().mSerialNo))
                    err_no = 45;
                // audio_error_nums and audio_errors are parallel arrays: a match at index i
                // selects errs[i], and with no match the unknown-error text stays.
                for (int i = 0; i < err_nos.length; i++) {
                    if (err_no == err_nos[i]) {
                        err_str = errs[i];
                        break;
                    }
                }

                // No error dialog is opened if another one is already showing.
                if (alertDlg == null)
                    alertDlg = showErrorDlg(err_str, true);
            }
        }
    };
}
