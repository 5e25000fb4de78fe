/*
 * Runs a full-screen, non-cancelable progress screen for an upload done by UploadRecordService. On
 * start it registers a broadcast receiver for the service's status actions. It then either binds
 * the service, which starts the upload once connected, and spins an indicator, or shows the final
 * message in an alert if the service's static last state or message show the upload is already
 * over. Broadcasts update a progress text, and outcome actions open a child alert whose OK button
 * reports back to the host through OnUploadListener. The static fields sBound, sLastState and
 * sLastMessage on UploadRecordService are state shared with the service and every fragment
 * instance.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.UploadActivity;
import com.velveria.tdlink.tesilife.UploadRecordService;
import com.velveria.tdlink.tesilife.interfaces.OnUploadListener;
import com.velveria.tdlink.tesilife.util.GuiUtils;

public class UploadFragment extends FullScreenDialogFragmentBase {
	private static final String TAG = UploadFragment.class.getSimpleName();
	private UploadReceiver mUploadReceiver;
	private OnUploadListener mCallBack;
	/**
	 * Set only in onServiceConnected; unbindService uses a non-null value to tell whether this
	 * instance ever got the service.
	 */
	private UploadRecordService mUploadRecordervice;

	/**
	 * Broadcast actions this screen listens for; the receiver reads each one's text from an
	 * UPLOAD_MESSAGE extra.
	 */
	public final static String INTENT_KEEP_SCREEN_ON =
			"com.velveria.tdlink.tesilife.KEEP_SCREEN_ON";
	public final static String INTENT_UPLOADING =
			"com.velveria.tdlink.tesilife.UPLOADING";
	public final static String INTENT_ONE_RECORD_UPLOAD_DONE =
			"com.velveria.tdlink.tesilife.ONE_RECORD_UPLOAD_DONE";
	public final static String INTENT_UPLOAD_DONE =
			"com.velveria.tdlink.tesilife.UPLOAD_DONE";
	public final static String INTENT_FINISH_UPLOAD =
			"com.velveria.tdlink.tesilife.FINISH_UPLOAD";
	public final static String INTENT_UPLOAD_FAIL =
			"com.velveria.tdlink.tesilife.UPLOAD_FAIL";
	public final static String INTENT_NO_RECORD_TO_UPLOAD =
			"com.velveria.tdlink.tesilife.NO_RECORD_TO_UPLOAD";
	public final static String INTENT_UPLOAD_PARAMS_ERROR =
			"com.velveria.tdlink.tesilife.UPLOAD_PARAMS_ERROR";
	public final static String INTENT_CONNECT_FAIL =
			"com.velveria.tdlink.tesilife.CONNECT_FAIL";
	public final static String INTENT_UPLOAD_EXCEPTION =
			"com.velveria.tdlink.tesilife.UPLOAD_EXCEPTION";
	public final static String INTENT_NO_INTERNET =
			"com.velveria.tdlink.tesilife.NO_INTERNET";

	private ImageView mImportCircle;
	private RelativeLayout mRootView;
	private TextView mProcessDescription;

	public UploadFragment() {
	}

	public static UploadFragment newInstance() {
		UploadFragment fragment = new UploadFragment();

		return fragment;
	}

	/**
	 * Fails fast when the host activity does not implement OnUploadListener, since the alert,
	 * start and finish events are all reported through mCallBack.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallBack = (OnUploadListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement "
					+ OnUploadListener.class.getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With cancel disabled, back and outside taps do not close the screen, so the usual way
		// out is the alert's OK button.
		setCancelable(false);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.upload_record, container, false);

		// findViews must run first because setViews and setListeners dereference the fields it
		// fills.
		findViews(view);
		setViews();
		setListeners();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering before bindService means broadcasts from the upload started in
		// onServiceConnected already have a receiver.
		registerUploadReceiver();

		// The upload is continued or started unless the service's last state is FINISH_UPLOAD or
		// its last message equals the success string; for example, coming back after a successful
		// upload shows that message in an alert instead of binding again.
		if ((UploadRecordService.sLastState != UploadRecordService.MESSAGE_STATE_FINISH_UPLOAD)
				&& (!getString(R.string.upload_message_upload_successful).equals(UploadRecordService.sLastMessage))) {

			bindService();
			mImportCircle.startAnimation(AnimationUtils
					.loadAnimation(getActivity(), R.anim.rotate_selft));
		} else {
			unbindService();
			showAlertDialog(UploadRecordService.sLastMessage);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The alert is dropped on stop because the else branch in onStart shows a new one from
		// sLastMessage when the screen returns.
		GuiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
		mImportCircle.clearAnimation();

		// After this, broadcasts arriving while stopped no longer reach the views.
		unregisterUploadReciver();
	}

	private void bindService() {
		// The sBound check skips a second bind while a connection is recorded; binding through the
		// application context keeps the binding from being tied to the activity.
		if (!UploadRecordService.sBound) {
			Intent intent = new Intent(getActivity(), UploadRecordService.class);
			getActivity().getApplicationContext().bindService(intent,
					mUploadRecordServiceConnection, Context.BIND_AUTO_CREATE);

		}
	}

	private void findViews(View view) {
		mRootView = (RelativeLayout) view.findViewById(R.id.root_layout);
		mImportCircle = (ImageView) view.findViewById(R.id.import_circle);
		mProcessDescription = (TextView) view.findViewById(R.id.process_description);
	}

	/**
	 * A new receiver is made on each start because unregisterUploadReciver clears the field.
	 */
	private void registerUploadReceiver() {
		mUploadReceiver = new UploadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_UPLOADING);
		filter.addAction(INTENT_ONE_RECORD_UPLOAD_DONE);
		filter.addAction(INTENT_UPLOAD_DONE);
		filter.addAction(INTENT_UPLOAD_FAIL);
		filter.addAction(INTENT_NO_RECORD_TO_UPLOAD);
		filter.addAction(INTENT_NO_INTERNET);
		filter.addAction(INTENT_UPLOAD_PARAMS_ERROR);
		filter.addAction(INTENT_UPLOAD_EXCEPTION);
		filter.addAction(INTENT_KEEP_SCREEN_ON);
		filter.addAction(INTENT_FINISH_UPLOAD);
		filter.addAction(INTENT_CONNECT_FAIL);

		getActivity().registerReceiver(mUploadReceiver, filter);
	}

	private void setListeners() {
		// The listener only gets keys while the root view has focus, which setViews requests.
		mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
	}

	private void setViews() {
		// Focusable in touch mode lets the root view take focus on touch devices so the key
		// listener below receives events.
		mRootView.setFocusableInTouchMode(true);
		mRootView.requestFocus();
		mProcessDescription.setVisibility(View.VISIBLE);
		// Shows the service's last message at once, before any new broadcast arrives.
		mProcessDescription.setText(UploadRecordService.sLastMessage);
	}

	private void showAlertDialog(String message) {
		// The host is told first, then the spinner and progress text are cleared because the
		// dialog carries the message.
		mCallBack.onShowAlertDialog();
		mImportCircle.clearAnimation();
		mProcessDescription.setVisibility(View.INVISIBLE);
		DialogFragment alertDialogFragment = AlertDialogFragment.newInstance(message);
		alertDialogFragment.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
	}

	private ServiceConnection mUploadRecordServiceConnection =
			new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					// The cast relies on the service returning an UploadBinder from its bind call.
					UploadRecordService.UploadBinder binder =
							(UploadRecordService.UploadBinder) service;
					mUploadRecordervice = binder.getService();
					UploadRecordService.sBound = true;
					if (UploadRecordService.sBound) {
						mUploadRecordervice.setUploadRecordServiceConnection(this);
						// The upload is started only after a connection exists and the service
						// holds this connection, then the host is notified.
						mUploadRecordervice.startUpload();
						mCallBack.onUploadStarted();
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					// Clearing the flags lets a later onStart bind again; no more progress is
					// expected, so the receiver is removed.
					UploadRecordService.sBound = false;
					UploadActivity.sStartUpload = false;
					unregisterUploadReciver();
				}
			};

	private void unbindService() {
		// Only unbinds when this instance received the service; a fresh fragment that goes
		// straight to the alert path has a null reference, so nothing happens.
		if (UploadRecordService.sBound && (mUploadRecordervice != null)) {
			getActivity().getApplicationContext().unbindService(
					mUploadRecordServiceConnection);
			UploadRecordService.sBound = false;
		}
	}

	private void unregisterUploadReciver() {
		// The null check makes this safe to call twice, from onStop and from
		// onServiceDisconnected.
		if (mUploadReceiver != null) {
			getActivity().unregisterReceiver(mUploadReceiver);
			mUploadReceiver = null;
		}
	}

	public class UploadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action maps to two flags: whether the progress text stays visible and whether
			// an alert opens.
			String action = intent.getAction();
			boolean isShowProgressDescription = false;
			boolean isShowDialog = false;
			String message = intent.getExtras().getString("UPLOAD_MESSAGE");

			// Broadcasts are ignored while hidden; a final state is then picked up from sLastState
			// and sLastMessage on the next onStart.
			if (isVisible()) {
				if (action.equals(INTENT_KEEP_SCREEN_ON)) {
					isShowProgressDescription = false;
					isShowDialog = false;
				} else if (action.equals(INTENT_FINISH_UPLOAD)) {
					isShowProgressDescription = false;
					isShowDialog = false;

					// FINISH_UPLOAD releases the binding but opens no dialog; the text is hidden.
					unbindService();
				} else if (action.equals(INTENT_UPLOADING)) {
					isShowProgressDescription = true;
					isShowDialog = false;
				} else if (action.equals(INTENT_ONE_RECORD_UPLOAD_DONE)) {
					isShowProgressDescription = true;
					isShowDialog = false;
				} else if (action.equals(INTENT_UPLOAD_DONE)) {
					// UPLOAD_DONE and UPLOAD_FAIL keep the text visible under the alert, while the
					// error actions below hide it; an unknown action leaves both flags false, so
					// the text is hidden.
					isShowProgressDescription = true;
					isShowDialog = true;
				} else if (action.equals(INTENT_UPLOAD_FAIL)) {
					isShowProgressDescription = true;
					isShowDialog = true;
				} else if (action.equals(INTENT_NO_RECORD_TO_UPLOAD)) {
					isShowProgressDescription = false;
					isShowDialog = true;
				} else if (action.equals(INTENT_UPLOAD_PARAMS_ERROR)) {
					isShowProgressDescription = false;
					isShowDialog = true;
				} else if (action.equals(INTENT_CONNECT_FAIL)) {
					isShowProgressDescription = false;
					isShowDialog = true;
				} else if (action.equals(INTENT_UPLOAD_EXCEPTION)) {
					isShowProgressDescription = false;
					isShowDialog = true;
				} else if (action.equals(INTENT_NO_INTERNET)) {
					isShowProgressDescription = false;
					isShowDialog = true;
				}

				if (isShowProgressDescription) {
					// Visibility is written only when it differs from the current state.
					if (mProcessDescription.getVisibility() != View.VISIBLE) {
						mProcessDescription.setVisibility(View.VISIBLE);
					}
				} else {
					if (mProcessDescription.getVisibility() != View.INVISIBLE) {
						mProcessDescription.setVisibility(View.INVISIBLE);
					}
				}

				// The text is updated even when hidden, so it holds the latest message.
				mProcessDescription.setText(message);

				if (isShowDialog) {
					showAlertDialog(message);
				}
			}
		}

	}

	// Consumes every key except HOME and POWER while the upload screen is shown
	private View.OnKeyListener mRootViewKeyResponseOnKeyListener =
			new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean isDispatch = true;
					switch (keyCode) {
						case KeyEvent.KEYCODE_HOME:
						case KeyEvent.KEYCODE_POWER:
							isDispatch = false;
							break;
					}
					return isDispatch;
				}
			};

	/**
	 * Child dialog that shows an upload result; the message travels in the arguments so it
	 * survives the fragment being recreated.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		OnUploadListener mCallBack;
		private String mMessage;

		static AlertDialogFragment newInstance(String message) {
			AlertDialogFragment f = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putString("MESSAGE", message);
			f.setArguments(args);

			return f;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			try {
				mCallBack = (OnUploadListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement "
						+ OnUploadListener.class.getName());
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Reads the MESSAGE argument, so instances must come from newInstance.
			mMessage = getArguments().getString("MESSAGE");
			// Both the fragment and the built dialog are non-cancelable, leaving OK as the only
			// way to close it.
			setCancelable(false);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.data_upload)
					.setMessage(mMessage)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// OK hands control to the host's onUploadFinished; the button
									// itself closes the dialog.
									mCallBack.onUploadFinished();
								}
							});

			return builder.create();
		}
	}
}
