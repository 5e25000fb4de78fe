/*
 * Shows the license text from an HTML asset inside a full-screen dialog and reports the user's
 * decision. onCreateView inflates the layout, binds the widgets, picks a language folder from the
 * device locale, works out which asset file exists and loads it into the WebView. The OK button
 * hands the checkbox state to the onResult handler given to newInstance. The fragment never
 * dismisses itself, so closing it is left to that handler.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import com.velveria.tdlink.tesilife.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

/**
 * @Description 人機同意協議DialogFragment
 */
public class EulaDialogFragment extends FullScreenDialogFragmentBase {

    private CheckBox mCbAgree;
    private Button mBtnOk;
    private WebView mWvEula;
    private String mEulaPath;
    /**
     * Callback set only by newInstance and called when OK is pressed.
     */
    private onResult mHandler;

    /**
     * DialogFragment責任轉移Interface
     */
    public static interface onResult {
        /**
         * Receives the dialog itself, so the receiver can act on it, plus whether the agree box
         * was checked when OK was pressed.
         */
        public void onFinish(DialogFragment dialogFragment, boolean isAgree);
    }

    public static EulaDialogFragment newInstance(onResult handler) {
        EulaDialogFragment f = new EulaDialogFragment();

        f.mHandler = handler;

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.eula_dialog, container, false);

        // Widgets must be bound first because setListeners and setContent dereference these
        // fields.
        findViews(view);
        setListeners();

        Locale locale = this.getResources().getConfiguration().locale;
        String mLang = getWebSiteLanguageCode(locale);

        try {
            URL mURL[];
            // Two candidates: the locale folder first, then the English folder as fallback;
            // getRealUrl keeps the first only if its file is found among the assets.
            mURL = new URL[]{
                    new URL(String.format("file:///android_asset/EULA/%1$s/eula.html", mLang)),
                    new URL(String.format("file:///android_asset/EULA/%1$s/eula.html",
                            getWebSiteLanguageCode(Locale.ENGLISH)))
            };

            // If building a URL throws, mEulaPath stays null and setContent is skipped, so the
            // WebView stays empty.
            mEulaPath = getRealUrl(mURL);
            setContent();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * find all ui control widgets
     *
     * @param v view
     */
    private void findViews(View v) {
        mCbAgree = (CheckBox) v.findViewById(R.id.cb_agree);
        mBtnOk = (Button) v.findViewById(R.id.btn_ok);
        mWvEula = (WebView) v.findViewById(R.id.wv_eula);
    }

    /**
     * set all ui control widgets' listeners
     */
    private void setListeners() {
        mBtnOk.setOnClickListener(mOnClickListener);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_ok:
                    // The checkbox is read at click time, so OK reports even when the box is
                    // unchecked, with isAgree false.
                    mHandler.onFinish(EulaDialogFragment.this, mCbAgree.isChecked());
                    break;
                default:
            }
        }
    };

    /**
     * @param locale locale
     * @return "zh_TW" for Taiwan, otherwise the locale's language code, or "en" if locale is null
     */
    private String getWebSiteLanguageCode(Locale locale) {
        // Defaults to the US locale's language, "en", which is returned when locale is null.
        String langCode = Locale.US.getLanguage();
        if (locale != null) {
            // Any locale whose country is TW maps to "zh_TW" whatever its language, e.g. en_TW;
            // otherwise only the language is kept, so ja_JP gives "ja".
            if (locale.getCountry().equals(Locale.TAIWAN.getCountry())) {
                langCode = Locale.TAIWAN.toString();
            } else {
                langCode = locale.getLanguage();
            }
        }
        return langCode;
    }

    /**
     * Returns the first url if its asset file exists, otherwise the second one.
     */
    private String getRealUrl(URL[] url) {
        String u;
        try {
            u = url[0].toString();
            String subStr = u.substring(u.indexOf("android_asset/") + "android_asset/".length());
            String fileName = subStr.substring(subStr.lastIndexOf("/") + 1);
            String dir = subStr.substring(0, subStr.length() - fileName.length() - 1);

            // AssetManager.list returns the entries of the folder, so a missing folder and a
            // missing file both lead to the second URL, which is not itself checked.
            if (!Arrays.asList(getResources().getAssets().list(dir)).contains(fileName)) {
                u = url[1].toString();
            }

        } catch (Exception e) {
            // Any failure, such as an I/O error while listing assets, yields an empty path for
            // loadUrl.
            u = "";
        }
        return u;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setContent() {
        mWvEula.getSettings().setJavaScriptEnabled(true);
        mWvEula.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in the same view and returning true keeps navigation inside the
                // dialog instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        mWvEula.loadUrl(mEulaPath);
    }

}
