/*
 * Shows the stored health messages as a chat-style list, newest entry of the loaded list at the
 * top, and opens a message's linked local HTML page in an overlay WebView panel. onCreateView
 * opens the database and service, binds views and listeners, then fills the list; the adapter's
 * row click marks a message viewed, persists it and asks the activity to refresh its badge.
 * Opening the panel switches the window to resize mode and makes the fourth tab unfocusable. The
 * close button and onDestroy undo both changes and show the tab bar again. A second keyboard
 * listener hides the tab bar while the panel's WebView is shrunk.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.model.HealthMessage;
import com.velveria.tdlink.tesilife.service.HealthMessageService;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.view.KeyboardAwareRelativeLayout;
import com.velveria.tdlink.tesilife.widget.edittext.AEditText;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/** 夥伴頁 */
public class PartnerFragment extends Fragment {

	public static PartnerFragment newInstance() {
		PartnerFragment f = new PartnerFragment();
		return f;
	}

	public static final String TAG = PartnerFragment.class.getSimpleName();

	// Variable
	private MainActivity mActivity;
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private HealthMessageService mService;
	private List<HealthMessage> mTips;
	// TimerTask
	private Timer mTimerInit;
	// Adapter
	private MsgAdapter mAdapter;

	// Widget
	private KeyboardAwareRelativeLayout mRlRoot, mRlExtra;
	private ImageButton mBtnBack, mBtnClose;
	private Button mBtnSend;
	private AEditText mEtMsg;
	private ListView mLvMsg;
	private WebView mWvExtra;
	/**
	 * Baseline bottom of the WebView, taken on the first keyboard callback; 0 means not yet
	 * recorded.
	 */
	private int mRlExtraBottom;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mActivity = (MainActivity) getActivity();
		// Must run before init, which reads records through mService.
		setInstance();
		View view = inflater.inflate(R.layout.partner, container, false);
		findViews(view);
		setListeners();

		init();
		return view;
	}

	@Override
	public void onDestroy() {
		// Puts back the window and tab state that showContent may have changed, so other tabs are
		// not left in resize mode or with the tab bar hidden.
		if (mEtMsg.isFocused()) {
			mEtMsg.clearFocus();
		}

		if (mTimerInit != null) {
			mTimerInit.cancel();
			mTimerInit = null;
		}

		mActivity.setTabBarVisible(View.VISIBLE);
		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		mActivity.getTabBar().getTabWidget().getChildAt(3).setFocusable(true);
		super.onDestroy();
	}

	private void findViews(View view) {
		mRlRoot = (KeyboardAwareRelativeLayout) view.findViewById(R.id.root);
		mBtnBack = (ImageButton) view.findViewById(R.id.btn_back);
		mBtnSend = (Button) view.findViewById(R.id.btn_send);
		mEtMsg = (AEditText) view.findViewById(R.id.et_msg);
		mLvMsg = (ListView) view.findViewById(R.id.lv_msg);
		mRlExtra = (KeyboardAwareRelativeLayout) view.findViewById(R.id.rl_extra);
		mBtnClose = (ImageButton) view.findViewById(R.id.btn_close);
		mWvExtra = (WebView) view.findViewById(R.id.wv_extra);
	}

	private void setListeners() {
		mRlRoot.setOnKeyboardStateChangedListener(mOnKeyboardStateChangedListener);
		mEtMsg.setOnEditTextImeBackListener(mEditTextListener);
		mBtnBack.setOnClickListener(mOnClickListener);
		mRlExtra.setOnKeyboardStateChangedListener(mOnKeyboardStateChangedListener2);
		mBtnClose.setOnClickListener(mOnClickListener);
	}

	private void setInstance() {
		mDbHelper = DbHelper.getDbHelper(mActivity);
		mDb = mDbHelper.openDb();
		mService = new HealthMessageService(mDb);
	}

	private void init() {
		mTips = mService.findShownRecords();
		mAdapter = new MsgAdapter(mActivity, mTips);
		mLvMsg.setAdapter(mAdapter);

		// Posted so the scroll runs after the ListView has laid out its new adapter; scrolling to
		// getCount() lands on the last row, which shows tips.get(0).
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mLvMsg.smoothScrollToPosition(mAdapter.getCount());
			}
		});
	}

	private void viewedMessage() {
		// Each message still at viewed 0 is set to 1 and written back one record at a time; a null
		// or empty list does nothing.
		if (mTips != null && mTips.size() > 0) {
			for (HealthMessage msg : mTips) {
				if (msg.getViewed() == 0) {
					msg.setViewed(1);
					mService.updateRecordContent(msg);
				}
			}
		}
	}

	/**
	 * @param tips
	 *            List
	 * @return 未讀message數量, 0表示沒有
	 */
	public static int needUpdateTab(List<HealthMessage> tips) {
		// Counts messages that are shown and not viewed. For example, (shown 1, viewed 0), (1, 1)
		// and (0, 0) give 1; null or empty gives 0.
		int result = 0;
		if (tips != null && tips.size() > 0) {
			for (HealthMessage msg : tips) {
				if (msg.getShown() == 1 && msg.getViewed() == 0) {
					result++;
				}
			}
		}
		return result;
	}

	@SuppressWarnings("deprecation")
	public boolean onBackPressed(TDLinkEnum.LeavePageState state, Object param) {
		boolean result = false;
		// Consumes back only while the web panel is open, closing it through the close button's
		// click path so the same restore steps run; otherwise returns false.
		if (mRlExtra.getVisibility() == View.VISIBLE) {
			mBtnClose.performClick();
			result = true;
		}
		return result;
	}

	/**
	 * 糖化知識 Html 路徑
	 *
	 * @param context
	 * @return 糖化知識 Html 路徑, 找不到檔案時為空字串
	 */
	public static String getHba1cPath(Context context) {
		String path = "";
		Locale locale = context.getResources().getConfiguration().locale;
		String lang = getWebSiteLanguageCode(locale);
		// Two candidates, the device-language folder first, then the "en" folder as a fallback.
		String[] paths = { String.format("file:////storage/emulated/0/.ifora_hm/%1$s/knowledge/o004.html", lang),
				String.format("file:////storage/emulated/0/.ifora_hm/%1$s/knowledge/o004.html",
						Locale.US.getLanguage()) };

		for (String tmpPath : paths) {
			File file = new File(tmpPath.replace("file:///", ""));
			if (file.exists()) {
				path = tmpPath;
				break;
			}
		}

		return path;
	}

	private static String getWebSiteLanguageCode(Locale locale) {
		// Null locale gives "en". Any locale whose country is TW gives "zh_TW"; any other gives
		// its bare language, e.g. Locale.JAPAN gives "ja".
		String langCode = Locale.US.getLanguage();
		if (locale != null) {
			if (locale.getCountry().equals(Locale.TAIWAN.getCountry())) {
				langCode = Locale.TAIWAN.toString();
			} else {
				langCode = locale.getLanguage();
			}
		}
		return langCode;
	}

	@SuppressWarnings("deprecation")
	private void showContent(String url) {
		mWvExtra.getSettings().setJavaScriptEnabled(true);
		// Resize mode lets the keyboard shrink the panel, which drives
		// mOnKeyboardStateChangedListener2; close and onDestroy set it back to pan.
		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mActivity.getTabBar().getTabWidget().getChildAt(3).setFocusable(false);

		// setWebView
		mWvExtra.requestFocus(View.FOCUS_DOWN);
		mWvExtra.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					// Gives the WebView focus on touch so page inputs can take the keyboard;
					// returning false leaves the touch to the WebView's own handling.
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		mWvExtra.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads every link inside this WebView instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The panel becomes visible only once a page has finished loading, and it starts
				// scrolled to the top.
				mRlExtra.setVisibility(View.VISIBLE);
				view.scrollTo(0, 0);
			}
		});
		mWvExtra.loadUrl(url);
	}

	// Listener
	private KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener mOnKeyboardStateChangedListener =
			new KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener() {
				@Override
				public void onKeyboardStateChanged(int state) {
					switch (state) {
					// Only state -2 is handled: it drops focus from the message field.
					case -2:
						if (mEtMsg.isFocused()) {
							mEtMsg.clearFocus();
						}
						break;
					}
				}
			};

	private KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener mOnKeyboardStateChangedListener2 =
			new KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener() {
				@Override
				public void onKeyboardStateChanged(int state) {
					// The first callback only records the baseline. Later, a bottom at or below
					// the baseline hides nothing, while a smaller bottom hides the tab bar, e.g.
					// baseline 1200 then 800 gives INVISIBLE.
					if (mRlExtraBottom == 0) {
						mRlExtraBottom = mWvExtra.getBottom();
					} else {
						if (mRlExtraBottom <= mWvExtra.getBottom()) {
							mActivity.setTabBarVisible(View.VISIBLE);
						} else {
							mActivity.setTabBarVisible(View.INVISIBLE);
						}
					}
				}
			};

	private AEditText.AEditTextListener mEditTextListener = new AEditText.AEditTextListener() {
		@Override
		public void onImeBack(AEditText ctrl, String text) {
			// On IME back, drops focus and hides the keypad together so the field doesn't keep a
			// cursor with no keyboard.
			ctrl.clearFocus();
			GuiUtils.setKeypadVisibility(mActivity, ctrl, View.GONE);
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any click first takes focus off the message field.
			if (mEtMsg.isFocused()) {
				mEtMsg.clearFocus();
			}

			switch (v.getId()) {
			case R.id.btn_back:
				onBackPressed(TDLinkEnum.LeavePageState.Back, null);
				break;
			case R.id.btn_close:
				// Same restore steps as onDestroy, plus hiding the panel.
				mRlExtra.setVisibility(View.GONE);
				mActivity.setTabBarVisible(View.VISIBLE);
				mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				mActivity.getTabBar().getTabWidget().getChildAt(3).setFocusable(true);
				break;
			}
		}
	};

	// Adapter
	private class MsgAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<HealthMessage> tips;

		public MsgAdapter(Context context, List<HealthMessage> list) {
			inflater = LayoutInflater.from(context);
			tips = list;
		}

		@Override
		public int getCount() {
			return tips.size();
		}

		@Override
		public Object getItem(int pos) {
			return tips.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.lvcontent_partner, null);
				holder = new ViewHolder();

				holder.ivTitle = (ImageView) convertView.findViewById(R.id.iv_title);
				holder.tvValue = (TextView) convertView.findViewById(R.id.tv_value);
				holder.ivExtra = (ImageView) convertView.findViewById(R.id.iv_extra);
				holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);

				convertView.setTag(holder);

				// Attached once per inflated row. It finds the row's holder through the icon's
				// grandparent tag and uses holder.pos, which each bind refreshes, so a recycled
				// row opens its current message. Nothing happens if the message's file is missing.
				holder.ivExtra.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewHolder holder = (ViewHolder) ((View) v.getParent().getParent()).getTag();
						HealthMessage msg = tips.get(tips.size() - 1 - holder.pos);
						File file = new File(msg.getUrl().replace("file:///", ""));
						if (file.exists()) {
							// Opening a message reads it: its unread mark goes.
							if (msg.getViewed() == 0) {
								msg.setViewed(1);
								mService.updateRecordContent(msg);
								mActivity.updatePartnerBadge();
							}
							showContent(msg.getUrl());
						}
					}
				});

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Must be set on every bind, not only on inflate, because the click listener reads it.
			holder.pos = position;
			HealthMessage msg = tips.get(tips.size() - 1 - position);

			// The title icon keeps its space (INVISIBLE) for non-zero senders, whereas the extra
			// icon is removed (GONE) when there is no resource.
			holder.ivTitle.setVisibility((msg.getSender() == 0 ? View.VISIBLE : View.INVISIBLE));
			holder.tvValue.setText(msg.getValue());
			if (msg.getResId() > 0) {
				holder.ivExtra.setBackgroundResource(msg.getResId());
				holder.ivExtra.setVisibility(View.VISIBLE);
			} else {
				holder.ivExtra.setVisibility(View.GONE);
			}

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(msg.getDateTime());
			Locale locale = mActivity.getResources().getConfiguration().locale;
			String dateStr = DateUtils.getDateString(mActivity, locale, cal.getTime(), true, false);
			holder.tvDate.setText(dateStr);

			return convertView;
		}

		class ViewHolder {
			/**
			 * List position last bound to this row, used to map clicks back to a message.
			 */
			int pos;
			ImageView ivTitle;
			TextView tvValue;
			ImageView ivExtra;
			TextView tvDate;
		}
	}

}
