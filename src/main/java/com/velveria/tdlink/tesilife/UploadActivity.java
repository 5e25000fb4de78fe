/*
 * Shows the upload screen by hosting a single UploadFragment and follows its OnUploadListener
 * callbacks. The static sOnResume tells UploadRecordService whether this screen is in the
 * foreground, and the service posts status notifications only while it is false. When the activity
 * is opened from that notification with the finish state, it cancels the notification, resets the
 * service's shared last state and returns to MainActivity. The keep-screen-on flag set at creation
 * is cleared on stop or when an alert dialog is shown.
 */
package com.velveria.tdlink.tesilife;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.velveria.tdlink.tesilife.fragment.UploadFragment;
import com.velveria.tdlink.tesilife.interfaces.OnUploadListener;

public class UploadActivity extends FragmentActivity implements OnUploadListener {

    private static final String TAG = UploadActivity.class
                                           .getSimpleName();

    /**
     * Set true in onResume and false in onCreate and onStop; UploadRecordService reads it to skip
     * notifications while this screen is visible.
     */
    public static boolean sOnResume;
    /**
     * True between onUploadStarted and onUploadFinished.
     */
    public static boolean sStartUpload;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sOnResume = false;
        cancelNotification();
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // These extras come from the notification PendingIntent built by UploadRecordService,
            // whose STATE is the last message code it handled.
            boolean isStartByUploadService = bundle.getBoolean(UploadRecordService.START_BY_UPLOAD_SERVICE, false);
            if (isStartByUploadService == true) {
                int uploadServiceState = bundle.getInt(UploadRecordService.STATE, 0);
                // Only the finish state closes the screen right away; any other state leaves the
                // activity to show the upload fragment.
                if (uploadServiceState == UploadRecordService.MESSAGE_STATE_FINISH_UPLOAD) {
                    onUploadFinished();
                }
            }
        }
        setContentView(R.layout.fragment_stack);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Looking the fragment up by tag lets a recreated activity reuse the one the fragment
        // manager restored instead of stacking a second copy.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("FRAGMENT_UPLOAD_DIALOG");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (frag == null) {
            frag = new UploadFragment();
            ft.add(R.id.fragment_stack, frag, "FRAGMENT_UPLOAD_DIALOG");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        } else {
            ft.attach(frag);
        }
        ft.commit();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    @Override
    public synchronized void onPause() {
        super.onPause();
    }


    @Override
    public void onShowAlertDialog() {
        clearKeepScreenOnFlag();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Cleared so the service posts notifications again while this screen is hidden.
        sOnResume = false;
        clearKeepScreenOnFlag();
    }


    @Override
    public void onUploadFinished() {
        sStartUpload = false;
        // Returns the service's shared last state and message to their initial values, 0 and
        // empty.
        UploadRecordService.sLastState = UploadRecordService.MESSAGE_BIND_SERVICE;
        UploadRecordService.sLastMessage = "";
        cancelNotification();
        Intent intent = new Intent(UploadActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Marks to MainActivity that it was reopened from this screen.
        intent.putExtra("BACK_FROM_UPLOAD_ACTIVITY", true);
        startActivity(intent);
        finish();
    }


    @Override
    public void onUploadStarted() {
        sStartUpload = true;
    }


    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // same id as the upload notification posted by UploadRecordService
        notificationManager.cancel(78312013);
    }


    private void clearKeepScreenOnFlag() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    protected void onResume() {
        super.onResume();
        sOnResume = true;
    }


    @Override
    protected void onStart() {
        super.onStart();

    }

}
