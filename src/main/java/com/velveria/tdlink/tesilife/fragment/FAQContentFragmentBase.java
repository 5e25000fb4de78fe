/*
 * Base fragment for FAQ pages that pairs a searchable list area with a WebView answer panel.
 * Subclasses fill the protected views. showFAQContent loads a page and switches the window to
 * resize mode so the keyboard shrinks the layout, and once the page finishes it swaps the list and
 * search areas for the answer panel. A layout listener compares the WebView's bottom edge with the
 * first one seen, hiding the activity's tab bar while the keyboard is up. The close button and
 * onStop undo the window mode, tab bar and tab focusability changes.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.view.KeyboardAwareRelativeLayout;

/**
 * Manage FAQ content page layout.
 *
 * @Description FAQ子頁面
 */
public class FAQContentFragmentBase extends FAQFragmentBase {

    protected ExpandableListView mContent;
    protected EditText mFiledSearch;
    protected ImageButton mBack;
    protected ImageView mTitleIcon;
    protected TextView mTitle;
    protected RelativeLayout mSearchBG;
    protected RelativeLayout mContentBG;
    protected KeyboardAwareRelativeLayout mFAQContentBG;
    protected ImageButton mClose;
    protected WebView mFAQContent;
    /**
     * Bottom edge recorded on the first layout pass; 0 means nothing has been recorded yet.
     */
    protected int mFAQContentBottom;
    private MainActivity activity;

    /**
     * 以此判斷虛擬按鍵有無出現
     */
    private KeyboardAwareRelativeLayout.OnLayoutListener mFAQContentBGOnLayoutListener =
            new KeyboardAwareRelativeLayout.OnLayoutListener() {
                // Example: if the first pass records bottom 1700 and the keyboard then shrinks the
                // layout so the bottom is 900, the tab bar is hidden; once the bottom is back to
                // 1700 or more it is shown again. While the recorded value is still 0, each call
                // records again instead.
                @Override
                public void onLayoutChanged(boolean isRelayout, int l, int t, int r, int b) {
                    //如果是初始時,要記錄原始畫面的大小範圍
                    if (mFAQContentBottom == 0)
                        mFAQContentBottom = mFAQContent.getBottom();
                        //當mFAQContentBG畫面下回復,則代表又開啟底層TabBar
                    else if (mFAQContentBottom <= mFAQContent.getBottom())
                        activity.setTabBarVisible(View.VISIBLE);
                        //當mFAQContentBG畫面縮小,則代表出現虛擬按鍵,於是隱藏底層TabBar
                    else
                        activity.setTabBarVisible(View.INVISIBLE);
                }
            };
    /**
     * 返回鍵回到上一頁
     */
    private View.OnClickListener mBackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Delegates to softBackButtonToPopBackStack from the parent class.
            softBackButtonToPopBackStack();
        }
    };
    /**
     * keypad出現後,按下關閉鍵會收掉keypad,並切換畫面到本來的狀態
     */
    private View.OnClickListener mCloseOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //隱藏自身及搜尋背景,顯示內容及Title BackButton
            mFAQContentBG.setVisibility(View.INVISIBLE);
            mSearchBG.setVisibility(View.VISIBLE);
            mContentBG.setVisibility(View.VISIBLE);
            mBack.setVisibility(View.VISIBLE);

            //顯示底層TabBar
            activity.setTabBarVisible(View.VISIBLE);
            //恢復Activity設定
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // Restores the focusability turned off in showFAQContent; onStop repeats the same
            // three restore steps.
            activity.getTabBar().getTabWidget().getChildAt(2).setFocusable(true);
            // Hides the keypad using the WebView as the view that held it.
            GuiUtils.setKeypadVisibility(getActivity(), mFAQContent, View.GONE);

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.faq_content, container, false);

        findViews(view);
        setListeners();

        // activity is assigned after the listeners are registered; they use it only when they
        // fire, after this method returns.
        activity = (MainActivity) getActivity();

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Repeats the close-button restore, so leaving the page while the answer panel is open
        // does not leave the window in resize mode or the tab bar hidden.
        activity.setTabBarVisible(View.VISIBLE);
        //恢復Activity設定
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        activity.getTabBar().getTabWidget().getChildAt(2).setFocusable(true);
    }

    /**
     * find all ui control widgets
     *
     * @param view view
     */
    private void findViews(View view) {
        mContent = (ExpandableListView) view.findViewById(R.id.elv_content);
        mFiledSearch = (EditText) view.findViewById(R.id.edit_search);
        mBack = (ImageButton) view.findViewById(R.id.btn_back);
        mTitleIcon = (ImageView) view.findViewById(R.id.img_title);
        mTitle = (TextView) view.findViewById(R.id.tv_title);
        mSearchBG = (RelativeLayout) view.findViewById(R.id.search_background);
        mContentBG = (RelativeLayout) view.findViewById(R.id.content_background);
        mFAQContentBG = (KeyboardAwareRelativeLayout) view.findViewById(R.id.faq_content_background);
        mClose = (ImageButton) view.findViewById(R.id.btn_close);
        mFAQContent = (WebView) view.findViewById(R.id.wv_faq_content);
    }

    /**
     * set all ui control widgets' listeners
     */
    protected void setListeners() {
        // The layout listener drives tab bar visibility, which follows the keyboard once
        // showFAQContent has switched the window to resize mode.
        mFAQContentBG.setOnLayoutChangedListener(mFAQContentBGOnLayoutListener);
        mBack.setOnClickListener(mBackOnClickListener);
        mClose.setOnClickListener(mCloseOnClickListener);
    }

    /**
     * 切換到顯示內容頁面
     *
     * @param url url
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void showFAQContent(String url) {
        mFAQContent.getSettings().setJavaScriptEnabled(true);
        //設定Activity預設下開啟Keypad時讓View可壓縮,才可正確監聽keyboard的開閉
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The tab widget's child at index 2 is made non-focusable while the answer panel is in
        // use; close and onStop set it back.
        activity.getTabBar().getTabWidget().getChildAt(2).setFocusable(false);
        //將內容頁面重Focus才會觸發Activity Layout改變
        mFAQContent.requestFocus(View.FOCUS_DOWN);
        // Returns false so the WebView still handles the touch itself; the listener only takes
        // focus back on press and release.
        mFAQContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        mFAQContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links load in this same WebView, and returning true stops the system from
                // opening them elsewhere.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //Content頁面初始化完成,設定顯示
                mFAQContentBG.setVisibility(View.VISIBLE);
                mContentBG.setVisibility(View.INVISIBLE);
                mSearchBG.setVisibility(View.INVISIBLE);
                mBack.setVisibility(View.INVISIBLE);

                // Each loaded page starts scrolled to the top.
                view.scrollTo(0, 0);
            }
        });

        // The panels swap only in onPageFinished, so the list stays visible until the page has
        // loaded.
        mFAQContent.loadUrl(url);
    }
}
