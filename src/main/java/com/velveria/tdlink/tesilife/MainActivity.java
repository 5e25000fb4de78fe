/*
 * Hosts the tab shell and passes system events to the page on screen. A tab's root fragment is
 * found by its tab tag. Stack tabs keep their top page in a child fragment manager at
 * R.id.fragment_stack, and getVisiblePage resolves it. Back presses and tab touches go first to
 * that page's onBackPressed(LeavePageState, Object), reached by reflection, before the activity
 * acts. NFC foreground dispatch is on from onResume to onPause and brings tags here through
 * onNewIntent. Most methods that use mTabHost first check it for null, because the shell is built
 * only after the licence is agreed.
 */
package com.velveria.tdlink.tesilife;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.fragment.AnalysisFragment;
import com.velveria.tdlink.tesilife.fragment.AnalysisStackFragment;
import com.velveria.tdlink.tesilife.fragment.DataFragment;
import com.velveria.tdlink.tesilife.fragment.EulaDialogFragment;
import com.velveria.tdlink.tesilife.fragment.FAQStackFragment;
import com.velveria.tdlink.tesilife.fragment.HomeFragment;
import com.velveria.tdlink.tesilife.fragment.HomeLandFragment;
import com.velveria.tdlink.tesilife.fragment.Init1DialogFragment;
import com.velveria.tdlink.tesilife.fragment.Init2DialogFragment;
import com.velveria.tdlink.tesilife.fragment.ManualImportDialogFragment;
import com.velveria.tdlink.tesilife.fragment.MeterPreferenceDialog;
import com.velveria.tdlink.tesilife.fragment.NFCSettingFragment;
import com.velveria.tdlink.tesilife.fragment.PartnerFragment;
import com.velveria.tdlink.tesilife.fragment.PartnerStackFragment;
import com.velveria.tdlink.tesilife.fragment.SettingFragment;
import com.velveria.tdlink.tesilife.fragment.SettingStackFragment;
import com.velveria.tdlink.tesilife.interfaces.InitDialogListener;
import com.velveria.tdlink.tesilife.obj.AudioObj;
import com.velveria.tdlink.tesilife.service.HealthMessageService;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.NotifyUtils;
import com.velveria.tdlink.tesilife.util.ServiceUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.view.ListViewDialog;

/**
 * The launcher: a tab host over the five tab pages. A first start shows the licence, then the
 * set-up wizard; later starts go straight to the Home tab.
 */
public class MainActivity extends FragmentActivity implements
        ManualImportDialogFragment.OnManualImportClickListener {

    /**
     * The tab order here must match TAB_ICONS, TAB_ROOTS and the tab_list labels. FragmentTabHost
     * also uses these tags as the fragment tags of each tab's root, which findFragmentByTag relies
     * on throughout. updatePartnerBadge reads widget child 3, the Partner tab, so reordering the
     * tabs breaks it.
     */
    public static final String[] TAB_TAGS = { "TAB_HOME", "TAB_DATA", "TAB_ANALYSIS", "TAB_PARTNER", "TAB_SETTING" };
    private static final int[] TAB_ICONS = { R.drawable.tab_home, R.drawable.tab_data, R.drawable.tab_analysis,
            R.drawable.tab_partner, R.drawable.tab_setting };
    private static final Class<?>[] TAB_ROOTS = { HomeFragment.class, DataFragment.class, AnalysisStackFragment.class,
            PartnerStackFragment.class, SettingStackFragment.class };
    /**
     * The request code that onRequestPermissionsResult matches.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    /**
     * onActivityResult handles this code only while sCallFromManualImportEnabledBtRequest is set,
     * and clears the flag when it does.
     */
    public static final int REQUEST_ENABLE_BT = 2;
    /**
     * Checked only on API 23 and up. Below that, missingPermissions is empty and checkPermissions
     * is true.
     */
    private static final String[] PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION };

    /**
     * True from onResume until onPause, so other classes can tell whether this screen is in the
     * foreground.
     */
    public static boolean sOnResume = false;
    /**
     * The last NFC tag, its action and its id, set in handleIntent. They are never cleared here,
     * so they keep the most recent tag.
     */
    public static Tag sNFCTAG;
    public static String sNFCAaction = "";
    public static byte[] sUid;
    public static boolean sCallFromManualImportEnabledBtRequest = false;

    /** 0: not checked yet, 1: must be requested, 2: granted. */
    public int needRequestPermission = 0;

    /**
     * Stays null until initTabs runs, which happens only once the licence is agreed.
     */
    private FragmentTabHost mTabHost;
    private AudioObj mAudioObj;
    private ProcessDemo mProcessDemo;
    private DownloadFAQResource mDownloadFAQResource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made before anything can reach startProcessDemoIfOn, which dereferences it.
        mProcessDemo = new ProcessDemo(this);
        // Made at start, so the audio-jack meter's plug broadcast is heard.
        getAudioObj();

        // Read with a default of false and turned into a boolean through toString and
        // Boolean.valueOf.
        boolean eulaConfirmed = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this,
                "EULA_CONFIRMED", false).toString());
        // A licence or set-up page restored with a rebuilt screen lost its listener with the old
        // screen, so it is taken away and shown again from its start.
        FragmentManager fm = getSupportFragmentManager();
        // Becomes true when any set-up wizard page, as opposed to the licence, was among the
        // restored fragments.
        boolean inSetUp = false;
        for (String tag : new String[] { "FRAGMENT_EULA_DIALOG", Init1DialogFragment.TAG, Init2DialogFragment.TAG,
                "FRAGMENT_INIT_DIALOG" }) {
            Fragment restored = fm.findFragmentByTag(tag);
            if (restored != null) {
                fm.beginTransaction().remove(restored).commit();
                // A restored licence does not count as set-up. If the licence is still
                // unconfirmed, the else branch below shows it again.
                inSetUp |= !tag.equals("FRAGMENT_EULA_DIALOG");
            }
        }
        // Runs the removals now, before new dialogs are added under the same tags, so later tag
        // lookups cannot find the stale fragments.
        fm.executePendingTransactions();
        if (eulaConfirmed) {
            initTabs();
            if (inSetUp) {
                // A restored wizard always restarts at Init1, whichever step it was on.
                showInitDialog(Init1DialogFragment.newInstance(mInitResult), Init1DialogFragment.TAG);
            }
        } else {
            EulaDialogFragment eula = EulaDialogFragment.newInstance(mEulaResult);
            eula.setCancelable(false);
            eula.show(getSupportFragmentManager(), "FRAGMENT_EULA_DIALOG");
        }
        // The launch intent is handled the same way as one arriving through onNewIntent, so an NFC
        // tag or a notification that started the app takes effect.
        handleIntent(getIntent());
    }

    private final EulaDialogFragment.onResult mEulaResult = new EulaDialogFragment.onResult() {
        @Override
        public void onFinish(DialogFragment dialogFragment, boolean isAgree) {
            // Declining closes the app and leaves EULA_CONFIRMED unset, so the licence is shown
            // again on the next start.
            if (!isAgree) {
                finish();
                return;
            }
            SharePreferencesUtils.setValueToSharedPreferences(MainActivity.this, "EULA_CONFIRMED", true);
            // dismissAllowingStateLoss does not throw if the activity's state has already been
            // saved.
            dialogFragment.dismissAllowingStateLoss();
            initTabs();
            showInitDialog(Init1DialogFragment.newInstance(mInitResult), Init1DialogFragment.TAG);
        }
    };

    /** The set-up wizard: Init1 (who you are) then Init2 (the health questions); back steps back. */
    private final InitDialogListener.onResult mInitResult = new InitDialogListener.onResult() {
        @Override
        public void onFinish(DialogFragment dialog, String tag, boolean pressBack) {
            FragmentManager fm = getSupportFragmentManager();
            // The finished step is found by its tag and dismissed.
            Fragment shown = fm.findFragmentByTag(tag);
            if (shown instanceof DialogFragment) {
                ((DialogFragment) shown).dismissAllowingStateLoss();
            }
            // Init1 moves forward to Init2, or closes the app on back. Any other tag is treated as
            // the Init2 step: back returns to a fresh Init1, and finishing sets the help flag and
            // switches to Home.
            if (Init1DialogFragment.TAG.equals(tag)) {
                if (pressBack) {
                    finish();
                } else {
                    showInitDialog(Init2DialogFragment.newInstance(mInitResult), Init2DialogFragment.TAG);
                }
            } else if (pressBack) {
                showInitDialog(Init1DialogFragment.newInstance(mInitResult), Init1DialogFragment.TAG);
            } else {
                SettingFragment.needShowHelp = 1;
                changeTab("TAB_HOME");
            }
        }
    };

    private void showInitDialog(DialogFragment dialog, String tag) {
        // Not cancelable, so a back press or an outside touch cannot dismiss a step without its
        // listener running.
        dialog.setCancelable(false);
        // commitAllowingStateLoss lets a step be added even after state has been saved, for
        // example from a callback.
        getSupportFragmentManager().beginTransaction().add(dialog, tag).commitAllowingStateLoss();
    }

    private void initTabs() {
        // Called both from onCreate and after the licence is agreed, so a second call does
        // nothing.
        if (mTabHost != null) {
            return;
        }
        // The tab shell is laid only once the licence is agreed, so declining never shows a tab.
        // Its tabs are added before it is attached, as the tab host needs a tab then.
        View shell = getLayoutInflater().inflate(R.layout.main, null);
        mTabHost = (FragmentTabHost) shell.findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        String[] labels = getResources().getStringArray(R.array.tab_list);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < TAB_TAGS.length; i++) {
            View indicator = inflater.inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
            ((ImageView) indicator.findViewById(R.id.icon)).setImageResource(TAB_ICONS[i]);
            ((TextView) indicator.findViewById(R.id.title)).setText(labels[i]);
            // Each tab is created with its root fragment class and no arguments.
            mTabHost.addTab(mTabHost.newTabSpec(TAB_TAGS[i]).setIndicator(indicator), TAB_ROOTS[i], null);
        }
        setContentView(shell);
        // Demo mode switched on in About starts its data when the user moves to another tab.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Runs on every tab change, as well as in onResume.
                startProcessDemoIfOn();
            }
        });
        // A touch on another tab asks the page shown first, so its "leave without saving?" runs.
        for (int i = 0; i < TAB_TAGS.length; i++) {
            final String tag = TAB_TAGS[i];
            mTabHost.getTabWidget().getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only a finger lifted on a different tab is intercepted. Returning false
                    // leaves the touch to the tab widget, which switches tabs as usual.
                    if (event.getAction() != MotionEvent.ACTION_UP || tag.equals(mTabHost.getCurrentTabTag())) {
                        return false;
                    }
                    // The page is captured before it is asked, so the posted check tests the same
                    // page.
                    final Fragment page = getVisiblePage();
                    // The touched tab's tag is passed as the parameter. Only an explicit TRUE
                    // claims the touch. A null result (no such method) or FALSE lets the widget
                    // switch.
                    if (!Boolean.TRUE.equals(callPageBackPressed(TDLinkEnum.LeavePageState.Tab, tag))) {
                        return false;
                    }
                    // A page that let itself be left without switching goes on to the tab touched;
                    // one that asks first stays until it is answered.
                    mTabHost.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the page is still added, for example while it asks its question,
                            // the tab stays. If it has already gone, the touched tab is selected.
                            if (!page.isAdded()) {
                                mTabHost.setCurrentTabByTag(tag);
                            }
                        }
                    });
                    // Consuming the lift stops the widget from switching on its own.
                    return true;
                }
            });
        }
    }

    /** The page shown: the tab's root, or the top page of a stack tab. */
    private Fragment getVisiblePage() {
        // This is null before the licence is agreed, because no shell exists yet.
        if (mTabHost == null) {
            return null;
        }
        Fragment root = getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
        // A root with nothing at R.id.fragment_stack, such as Home or Data, is itself the visible
        // page.
        Fragment top = root == null ? null : root.getChildFragmentManager().findFragmentById(R.id.fragment_stack);
        return top != null ? top : root;
    }

    /**
     * Calls the shown page's onBackPressed(LeavePageState, Object) where it has one. Returns null
     * when it has none, else what it returned (TRUE for a void method).
     */
    private Object callPageBackPressed(TDLinkEnum.LeavePageState state, Object param) {
        Fragment page = getVisiblePage();
        if (page == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, including inherited ones, with exactly these
            // parameter types.
            Method method = page.getClass().getMethod("onBackPressed", TDLinkEnum.LeavePageState.class, Object.class);
            Object handled = method.invoke(page, state, param);
            // invoke returns null for a void method. Mapping that to TRUE means a void
            // onBackPressed always claims the event.
            return handled == null ? Boolean.TRUE : handled;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (Exception e) {
            // Any other failure is rethrown unchecked, including an exception thrown inside the
            // page's method, which arrives wrapped in InvocationTargetException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onBackPressed() {
        // The analysis page takes back to close its open trend panel first.
        Fragment page = getVisiblePage();
        // While canBackPressed is false the press is consumed and nothing else runs.
        if (page instanceof AnalysisFragment && !((AnalysisFragment) page).canBackPressed()) {
            return;
        }
        Object handled = callPageBackPressed(TDLinkEnum.LeavePageState.Back, null);
        // Any result other than TRUE falls through to the stack pop and then the default handling.
        if (Boolean.TRUE.equals(handled)) {
            return;
        }
        Fragment root = mTabHost == null ? null
                : getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
        // In a stack tab, back pops the child back stack, for example from FAQ back to Analysis.
        // Otherwise the default handling finishes the activity.
        if (root != null && root.getChildFragmentManager().getBackStackEntryCount() > 0) {
            root.getChildFragmentManager().popBackStack();
            return;
        }
        super.onBackPressed();
    }

    public TabHost getTabBar() {
        return mTabHost;
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE, applied to the tab strip only.
     */
    public void setTabBarVisible(int visibility) {
        if (mTabHost != null) {
            mTabHost.getTabWidget().setVisibility(visibility);
        }
    }

    public void changeTab(String tabTag) {
        if (mTabHost != null) {
            mTabHost.setCurrentTabByTag(tabTag);
        }
    }

    public String getCurrentTabTag() {
        // Returns an empty string before the shell exists, so tag comparisons against it simply
        // fail.
        return mTabHost == null ? "" : mTabHost.getCurrentTabTag();
    }

    public HomeFragment getHomeFrag() {
        // Null before the tabs are built or before the Home fragment has been created.
        return (HomeFragment) getSupportFragmentManager().findFragmentByTag("TAB_HOME");
    }

    public AudioObj getAudioObj() {
        // Created once. onCreate calls this, so the object lives from creation until onDestroy
        // releases it.
        if (mAudioObj == null) {
            mAudioObj = new AudioObj(this);
        }
        return mAudioObj;
    }

    public ProcessDemo getProcessDemo() {
        return mProcessDemo;
    }

    /** Refreshes the page shown by building its views again. */
    public void navigationOrForceRefresTab() {
        if (mTabHost == null) {
            return;
        }
        Fragment root = getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
        if (root != null) {
            // Detaching and attaching the root in one transaction destroys its view and builds it
            // again.
            getSupportFragmentManager().beginTransaction().detach(root).attach(root).commitAllowingStateLoss();
        }
    }

    public void afterUpdatedDemoData() {
        navigationOrForceRefresTab();
    }

    public void afterMeasure(PCLinkLibraryEnum.BloodGlucoseType stripType) {
        NotifyUtils.showLogicTips(this);
        // The badge is refreshed first, in case the measurement produced new messages.
        updatePartnerBadge();
        HomeFragment home = getHomeFrag();
        // reInit is called only while Home has a view. A Home with no view rebuilds itself when
        // shown.
        if (home != null && home.getView() != null) {
            home.reInit(stripType);
        }
    }

    /** The Partner tab's badge: how many of the messages it lists are still unread. */
    public void updatePartnerBadge() {
        if (mTabHost == null) {
            return;
        }
        // needUpdateTab turns the listed messages into the unread count shown on the badge.
        int unread = PartnerFragment.needUpdateTab(new HealthMessageService(DbHelper.getDbHelper(this).openDb())
                .findShownRecords());
        TextView badge = (TextView) mTabHost.getTabWidget().getChildAt(3).findViewById(R.id.badge);
        badge.setText(String.valueOf(unread));
        // The badge is hidden at zero. For example, 3 unread shows "3", and 0 hides it.
        badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    /** The FAQ buttons of Home and Analysis: the FAQ opens on the Analysis tab's page stack. */
    public void showFAQ(View button) {
        // changeTab is ignored while there is no shell.
        changeTab("TAB_ANALYSIS");
        // Runs the tab switch at once, so the Analysis root exists and can be found by its tag on
        // the next line.
        getSupportFragmentManager().executePendingTransactions();
        Fragment stack = getSupportFragmentManager().findFragmentByTag("TAB_ANALYSIS");
        FragmentTransaction ft = stack.getChildFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_stack, new FAQStackFragment(), FAQStackFragment.TAG);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Putting the FAQ on the child back stack lets onBackPressed pop it and return to the
        // Analysis page.
        ft.addToBackStack(null);
        ft.commit();
    }

    public boolean checkPermissions() {
        return missingPermissions().isEmpty();
    }

    private List<String> missingPermissions() {
        List<String> missing = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : PERMISSIONS) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        return missing;
    }

    public void requestPermissions() {
        // Only the permissions still missing are requested. With none missing there is no prompt
        // and no callback, so needRequestPermission does not change.
        List<String> missing = missingPermissions();
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // The state is checked again rather than read from grantResults: 2 if every permission
            // is now granted, otherwise 1.
            needRequestPermission = checkPermissions() ? 2 : 1;
            Fragment setting = getSupportFragmentManager().findFragmentByTag("TAB_SETTING");
            if (setting != null) {
                // The Settings page is told only if it exists inside the Settings tab's stack.
                Fragment page = setting.getChildFragmentManager().findFragmentByTag(SettingFragment.TAG);
                if (page != null) {
                    ((SettingFragment) page).requestedPermission();
                }
            }
        }
    }

    /**
     * A scanned meter barcode opens the meter pairing with it; Bluetooth turned on for a manual
     * import opens its paired-meter list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT && sCallFromManualImportEnabledBtRequest) {
            sCallFromManualImportEnabledBtRequest = false;
            // The paired-meter list opens only if the user agreed to turn Bluetooth on. A refusal
            // just clears the flag.
            if (resultCode == RESULT_OK) {
                ListViewDialog dialog = new ListViewDialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();
            }
        }
        // The scanned text in the "SCAN_RESULT" extra opens the meter dialog on the Settings page.
        // It is dropped if that page is not present.
        if (requestCode == MeterPreferenceDialog.REQUEST_SCAN_BARCODE && resultCode == RESULT_OK && data != null) {
            Fragment setting = getSupportFragmentManager().findFragmentByTag("TAB_SETTING");
            Fragment page = setting == null ? null : setting.getChildFragmentManager().findFragmentByTag(SettingFragment.TAG);
            if (page != null) {
                ((SettingFragment) page).ShowMeterDialog(data.getStringExtra("SCAN_RESULT"));
            }
        }
    }

    /** Opens the import screen for NFC: mode 1 reads the meter, mode 2 writes the payload to it. */
    public void goToImportActivityByNFC(boolean write, byte[] payload) {
        Intent intent = new Intent(this, ImportActivity.class);
        // The mode is 2 to write the payload and 1 to read, and the payload may be null when
        // reading.
        intent.putExtra("NFC_MODE", write ? 2 : 1);
        intent.putExtra("NFC_PAYLOAD", payload);
        startActivity(intent);
    }

    @Override
    public void OnManualImportClicked(String macAddress) {
        Intent intent = new Intent(this, ImportActivity.class);
        intent.putExtra("METER_MAC_ADDRESS", macAddress);
        startActivity(intent);
    }

    /** Brings the FAQ content (medication, Diabetes 101) on the phone's storage up to date. */
    @Override
    protected void onStart() {
        super.onStart();
        // Without mounted external storage there is nowhere to keep the FAQ files, so nothing is
        // updated.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }
        // A single downloader per activity, so its started flags keep a second onStart from
        // starting an update again.
        if (mDownloadFAQResource == null) {
            mDownloadFAQResource = new DownloadFAQResource(this);
        }
        if (!mDownloadFAQResource.mDownloadStarted) {
            mDownloadFAQResource.updateMedicineState();
        }
        if (!mDownloadFAQResource.mDownloadStarted2) {
            mDownloadFAQResource.updateDiabete101State();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sOnResume = true;
        updatePartnerBadge();
        // The service is started on every resume.
        ServiceUtils.startService(this, MonitorMeterConnectionService.class);
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // SINGLE_TOP brings a touched tag to this instance through onNewIntent instead of
            // opening a new activity.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_MUTABLE lets the system add the tag extras to this PendingIntent.
            nfcAdapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_MUTABLE), null, null);
        }
        startProcessDemoIfOn();
    }

    /** In demo mode, ProcessDemo adds the demo records due since its last run (once a day). */
    private void startProcessDemoIfOn() {
        // Read the same way as EULA_CONFIRMED, with a default of false.
        boolean demoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this,
                "DEMO_MODE", false).toString());
        if (demoMode) {
            mProcessDemo.startProcessDemo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sOnResume = false;
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // Foreground dispatch must be turned off before the activity leaves the foreground.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes a later getIntent return this intent instead of the launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A touched NFC tag is kept for the import service; on the NFC settings page it writes the
     * page's settings to the meter. The screens that open this activity again are answered here.
     */
    private void handleIntent(Intent intent) {
        // Only intents carrying an NFC tag touch the static NFC fields.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            sNFCTAG = tag;
            sNFCAaction = intent.getAction();
            sUid = tag.getId();
            Fragment page = getVisiblePage();
            if (page instanceof NFCSettingFragment) {
                // On the NFC settings page, a touched tag writes that page's settings to the meter
                // straight away.
                goToImportActivityByNFC(true, ((NFCSettingFragment) page).getSetting());
            }
        }
        if (intent.getBooleanExtra("START_BY_MESSAGE_NOTIFY", false)) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The notification that opened the app is cancelled by the id in its extra, or 0 when
            // the extra is absent.
            manager.cancel(intent.getIntExtra(NotificationPublisher.NOTIFICATION_ID, 0));
            changeTab("TAB_PARTNER");
        }
        if (intent.getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false)
                || intent.getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false)) {
            // Returning from import or upload rebuilds the current page so it shows the new data.
            navigationOrForceRefresTab();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Turning to landscape on Home shows the landscape view. The tag check stops a second copy
        // from being added.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && "TAB_HOME".equals(getCurrentTabTag())
                && getSupportFragmentManager().findFragmentByTag(HomeLandFragment.TAG) == null) {
            HomeLandFragment.newInstance().show(getSupportFragmentManager(), HomeLandFragment.TAG);
        }
    }

    @Override
    protected void onDestroy() {
        // The audio object is destroyed before super.onDestroy.
        if (mAudioObj != null) {
            mAudioObj.destroy();
        }
        super.onDestroy();
    }
}
