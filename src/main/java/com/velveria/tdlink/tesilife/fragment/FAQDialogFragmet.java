/*
 * Shows a web page in a frameless dialog whose WebView is sized to the screen minus fixed margins.
 * The URL travels in the arguments Bundle under "URL", and onStart sets the size and loads the
 * page each time the dialog starts.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.util.GuiUtils;

import java.util.Map;

/**
 * @Description FAQ使用者頁面
 */
public class FAQDialogFragmet extends NoFrameDialogFragmetBase {

    private WebView mContent;

    public static FAQDialogFragmet newInstance(String url) {
        FAQDialogFragmet f = new FAQDialogFragmet();

        Bundle args = new Bundle();
        // Kept in the arguments rather than a field, so it is available again when the fragment is
        // recreated.
        args.putString("URL", url);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.faq_dialog, container, false);

        findViews(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs in onStart, after the view exists, so the WebView's layout params can be read; the
        // page is also reloaded on every start.
        setDialogSize();
        setContent();
    }

    private void findViews(View view) {
        mContent = (WebView) view.findViewById(R.id.wv_faq_content);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setContent() {
        String url = getArguments().getString("URL");

        mContent.getSettings().setJavaScriptEnabled(true);
        mContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        mContent.loadUrl(url);
    }

    private void setDialogSize() {
        // Margins are 24dp on each side and 96dp at top and bottom, converted to pixels.
        float paddingLeft = GuiUtils.convertTypeValueToPixel(getActivity(), 24, TypedValue.COMPLEX_UNIT_DIP);
        float paddingRight = GuiUtils.convertTypeValueToPixel(getActivity(), 24, TypedValue.COMPLEX_UNIT_DIP);
        float paddingTop = GuiUtils.convertTypeValueToPixel(getActivity(), 96, TypedValue.COMPLEX_UNIT_DIP);
        float paddingBottom = GuiUtils.convertTypeValueToPixel(getActivity(), 96, TypedValue.COMPLEX_UNIT_DIP);

        Map<String, Integer> screenResolutionMap = GuiUtils.getScreenResolution(getActivity());

        // Example: on a 1080x1920 screen at density 3, 24dp is 72px and 96dp is 288px, giving
        // width 1080-144=936 and height 1920-576=1344.
        int height = Math.round(screenResolutionMap.get("SCREEN_HEIGHT") - paddingTop - paddingBottom);
        int width = Math.round(screenResolutionMap.get("SCREEN_WIDTH") - paddingLeft - paddingRight);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContent.getLayoutParams();

        // With no params yet, new FrameLayout params are made; otherwise the existing ones are
        // resized in place.
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }

        mContent.setLayoutParams(lp);
    }

}
