/*
 * Shared base for fragments that fetch FAQ content over HTTP and show it, holding state that
 * subclasses read: the language code, the FAQ hosts loaded from shared preferences in onStart, and
 * an error flag set by the download task. onStart must run before these fields are read, and it
 * also decides whether the no-connection alert is needed. The nested download task shows a
 * progress dialog, tries each given URL in turn and returns the body bytes. Dialogs are shown and
 * dismissed by fixed tags in the child fragment manager, so each show and its dismiss must use the
 * same tag.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.PreferenceDefaultValue;
import com.velveria.tdlink.tesilife.constant.PreferenceKey;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.InternetUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

/**
 * FAQ Process Base class
 *
 */
public class FAQFragmentBase extends Fragment {

    /**
     * Set to the US language code in onStart, and reset to it by the download task when a URL
     * answers 404; the reset is written from the background thread.
     */
    protected String mLang;
    /**
     * Set true by the download task when a request or read throws; cleared at the start of each
     * download and in onStart.
     */
    protected boolean mDownloadContentError;
    protected boolean mShowInternetDialog;
    protected Locale mLocale;
    /**
     * Both hosts are read from preferences as strings, falling back to the default constants when
     * no value is stored.
     */
    protected String mFaqHost;
    protected String mFaqSiteHost;

    @Override
    public void onStart() {
        super.onStart();
        // Cleared first so that needShowDialog at the end of onStart depends only on connectivity,
        // not on a failure from an earlier visit.
        mDownloadContentError = false;
        mLocale = getResources().getConfiguration().locale;
        // The device locale is kept in mLocale, but the language starts as English; a code for the
        // device locale can be derived with getWebSiteLanguageCode.
        mLang = Locale.US.getLanguage();
        mFaqHost = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), PreferenceKey.FAQ_HOST,
                PreferenceDefaultValue.FAQ_HOST).toString();
        mFaqSiteHost = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), PreferenceKey.FAQ_SITE_HOST,
                PreferenceDefaultValue.FAQ_SITE_HOST).toString();

        mShowInternetDialog = needShowDialog();
    }

    /**
     * True when the device is offline or the last download failed.
     */
    public boolean needShowDialog() {
        return !InternetUtils.isOnLine(getActivity()) || mDownloadContentError;
    }

    protected void dismissNoConnectionAlerDialog() {
        // Uses the same tag that showNoConnectionAlertDialog shows the alert under.
        GuiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    /**
     * Maps a locale to the code used for the FAQ site: a locale whose country is Taiwan gives the
     * full Locale.TAIWAN string zh_TW, any other locale gives only its language (fr_FR gives fr),
     * and null gives en.
     */
    protected String getWebSiteLanguageCode(Locale locale) {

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

    protected void showFAQDialog(String url) {
        DialogFragment dialogFragment = FAQDialogFragmet.newInstance(url);
        dialogFragment.show(getChildFragmentManager(), "FRAGMENT_FAQ_DIALOG");
    }

    protected void showNoConnectionAlertDialog() {
        AlertDialogFragment dailogFragment = AlertDialogFragment.newInstance();
        // Pressing OK leaves this screen by popping the parent fragment's child back stack, the
        // same step as softBackButtonToPopBackStack.
        dailogFragment.setOnDialogFragmentResult(new AlertDialogFragment.OnDialogFragmentResult() {
            @Override
            public void onResult(Dialog result) {
                getParentFragment().getChildFragmentManager().popBackStack();
            }
        });
        dailogFragment.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    /**
     * Needs this fragment to be nested in a parent fragment; pops one entry from that parent's
     * child back stack.
     */
    protected void softBackButtonToPopBackStack() {
        getParentFragment().getChildFragmentManager().popBackStack();
    }

    /**
     * Progress dialog shown while the download task runs; it is not cancelable, so the user cannot
     * close it and the task removes it by the FRAGMENT_PROCESS_DIALOG tag.
     */
    public static class ProcessDialogFragment extends NoFrameDialogFragmetBase {

        public static ProcessDialogFragment newInstance() {
            ProcessDialogFragment f = new ProcessDialogFragment();
            return f;

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setCancelable(false);
        }

        @SuppressWarnings("deprecation")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.process_dialog, container, false);
            ProgressBar pb = (ProgressBar) view.findViewById(R.id.progress_bar);
            pb.setIndeterminate(false);
            // Both the progress and the indeterminate drawables use the same animation resource.
            pb.setProgressDrawable(getResources().getDrawable(R.anim.progress));
            pb.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
            pb.setMinimumHeight(20);
            return view;
        }

    }

    /**
     * Downloads the first URL that does not answer 404 and returns its body; as an inner class it
     * reads and writes the enclosing fragment's fields.
     */
    protected class DownloadContentAsyncTaskBase extends AsyncTask<URL, Integer, ByteArrayBuffer> {

        protected URL mDownloadedUrl;

        public void dismissProgressDialog() {
            GuiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_PROCESS_DIALOG");
        }

        /**
         * Each URL is first probed with its own HttpGet, whose client is shut down right after. A
         * 404 resets mLang to English and moves on to the next URL; any other status records the
         * URL, opens a new URLConnection with 15 second timeouts and ends the loop. Example: given
         * a localized URL and then an English one, a 404 on the first makes the second the source.
         */
        @Override
        protected ByteArrayBuffer doInBackground(URL... params) {

            ByteArrayBuffer baf = null;
            BufferedInputStream bis = null;

            try {
                mDownloadContentError = false;

                if (!isCancelled()) {

                    for (URL url : params) {

                        HttpGet httpRequest = new HttpGet(url.toURI());
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpResponse response = null;

                        try {
                            response = httpclient.execute(httpRequest);
                        } finally {
                            httpclient.getConnectionManager().shutdown();
                        }
                        if (response.getStatusLine().getStatusCode() == 404) {
                            mLang = Locale.US.getLanguage();// change language to English
                        } else {
                            mDownloadedUrl = url;
                            URLConnection ucon = url.openConnection();
                            ucon.setConnectTimeout(15000);
                            ucon.setReadTimeout(15000);
                            InputStream is = ucon.getInputStream();

                            bis = new BufferedInputStream(is);

                            if (isCancelled()) {
                                return null;
                            }
                            if (bis != null)
                                // If one source is on error, change another to
                                // try again.
                                break;
                        }
                    }

                    // Reached when no URL opened a stream, because none were given or every one
                    // answered 404; null is returned with the error flag still false.
                    if (bis == null)
                        return null;

                    baf = new ByteArrayBuffer(5000);
                    int current;

                    // Reads one byte, blocking until data or end of stream, then drains whatever
                    // is already buffered in chunks sized by available(); the 5000 byte buffer
                    // grows as needed.
                    while ((current = bis.read()) != -1) {
                        baf.append((byte) current);

                        // On cancel, the partial data read so far is returned.
                        if (isCancelled())
                            return baf;

                        // read whatever is already buffered in chunks
                        int availableBufferSize;
                        while ((availableBufferSize = bis.available()) > 0) {

                            byte[] b = new byte[availableBufferSize];
                            int bReadBufferSize = bis.read(b, 0, availableBufferSize);

                            baf.append(b, 0, bReadBufferSize);

                            // Cancelling here only leaves the inner loop; the outer loop checks
                            // again after its next byte.
                            if (isCancelled())
                                break;
                        }
                    }
                }

            } catch (IOException e) {
                // On failure the result is null, and the flag lets needShowDialog report an error.
                mDownloadContentError = true;
                baf = null;
                Log.e(DownloadContentAsyncTaskBase.class.getName(), "get faq content error", e);
            } catch (URISyntaxException e) {
                mDownloadContentError = true;
                baf = null;
                Log.e(DownloadContentAsyncTaskBase.class.getName(), "get faq content error", e);
            } finally {
                // The stream is closed on every path that opened it, including the early returns
                // on cancel.
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        Log.e(DownloadContentAsyncTaskBase.class.getName(), "close faq stream error", e);
                    }
                }
            }

            // return the byte array of the downloaded data.
            return baf;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // The progress dialog shown in onPreExecute is closed here when the task is cancelled.
            dismissProgressDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            DialogFragment downloadProgress = ProcessDialogFragment.newInstance();
            downloadProgress.show(getChildFragmentManager(), "FRAGMENT_PROCESS_DIALOG");
        }
    }

    /**
     * Confirmation dialog asking the user to connect to the internet; its OK button forwards to
     * the callback given to setOnDialogFragmentResult.
     */
    public static class AlertDialogFragment extends DialogFragment {

        public interface OnDialogFragmentResult {
            void onResult(Dialog result);
        }

        /**
         * May be null, in which case OK only closes the dialog.
         */
        OnDialogFragmentResult mResult;

        public void setOnDialogFragmentResult(OnDialogFragmentResult result) {
            mResult = result;
        }

        static AlertDialogFragment newInstance() {
            AlertDialogFragment f = new AlertDialogFragment();
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirm).setMessage(R.string.connet_to_internet)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            if (mResult != null) {
                                // Passes the fragment's own Dialog rather than the clicked
                                // DialogInterface.
                                mResult.onResult(getDialog());
                            }
                        }
                    });

            return builder.create();
        }
    }

}
