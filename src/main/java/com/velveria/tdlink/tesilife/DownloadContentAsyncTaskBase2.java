/*
 * Downloads one resource in the background into an in-memory byte buffer, trying the given URLs in
 * order and using the first whose probe request does not return 404. Each URL is first probed with
 * an Apache HttpClient GET just for its status code, then the body is read through a fresh
 * URLConnection. The URL that was used is kept in mDownloadedUrl for subclasses, which handle the
 * result in onPostExecute. mDownloadContentError records whether the last run failed on an I/O or
 * URI error.
 */
package com.velveria.tdlink.tesilife;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;

import com.velveria.tdlink.tesilife.util.InternetUtils;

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

public class DownloadContentAsyncTaskBase2 extends AsyncTask<URL, Integer, ByteArrayBuffer> {
    protected Context mContext;
    protected boolean mDownloadContentError;
    protected boolean mShowInternetDialog;
    protected URL mDownloadedUrl;
    protected Locale mLocale;
    protected String mLang;

    public DownloadContentAsyncTaskBase2(Context context) {
        mContext = context;

        mDownloadContentError = false;
        Configuration userConfig = context.getResources().getConfiguration();
        mLocale = userConfig.locale;
        mLang = java.util.Locale.US.getLanguage();            //default language

        // Evaluated once here, while mDownloadContentError is still false, so it reflects only
        // whether the device was online at construction.
        mShowInternetDialog = needShowDialog(context);
    }

    private boolean needShowDialog(Context context) {
        return !InternetUtils.isOnLine(context) || (mDownloadContentError == true);
    }

    @Override
    protected ByteArrayBuffer doInBackground(URL... urls) {
        BufferedInputStream bis = null;
        ByteArrayBuffer baf = null;

        try
        {
            mDownloadContentError = false;
            if (!isCancelled())
            {
                for (URL url : urls) {
                    HttpGet httpRequest = new HttpGet(url.toURI());
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse response;
                    // The client is shut down right after the request; only the status line is
                    // read from this response, never its body.
                    try {
                        response = httpclient.execute(httpRequest);
                    } finally {
                        httpclient.getConnectionManager().shutdown();
                    }
                    // Only 404 moves on to the next URL; any other status, including other errors,
                    // falls through and the body is fetched from this URL.
                    if(response.getStatusLine().getStatusCode() == 404) {
                        mLang = java.util.Locale.US.getLanguage();
                        continue;
                    }

                    mDownloadedUrl = url;
                    URLConnection ucon = url.openConnection();
                    // The 15 s timeouts apply only to this second connection, not to the probe
                    // request above.
                    ucon.setConnectTimeout(15000);
                    ucon.setReadTimeout(15000);
                    InputStream is = ucon.getInputStream();
                    bis = new BufferedInputStream(is);
                    if (isCancelled()) {
                        return null;
                    }
                    if (bis != null) break;
                }


                // Null when every URL returned 404 or the urls array was empty.
                if (bis == null) {
                    return null;
                }

                baf = new ByteArrayBuffer(5000);

                // Blocks on a single-byte read to detect end of stream, then drains whatever
                // available() reports in chunks. For example, with 3 bytes left, the outer read
                // takes 1, available() gives 2 and the inner loop appends them, then the next
                // outer read returns -1.
                while (true) {
                    int word = bis.read();
                    if (word == -1) {
                        break;
                    }
                    baf.append((byte) word);

                    // On cancellation the loop stops and the bytes read so far are still returned.
                    if (isCancelled()) {
                        break;
                    }

                    while (true) {
                        int len = bis.available();
                        if (len <= 0) {
                            break;
                        }
                        byte[] buffer = new byte[len];
                        len = bis.read(buffer, 0, len);

                        baf.append(buffer, 0, len);

                        if (isCancelled()) {
                            break;
                        }
                    }
                }
            }

        } catch (IOException e) {
            // Any I/O or URI failure discards partial data so callers receive null.
            mDownloadContentError = true;
            baf = null;
            Log.e(DownloadContentAsyncTaskBase2.class.getName(),  "get faq content error", e);
        } catch (URISyntaxException e) {
            mDownloadContentError = true;
            baf = null;
            Log.e(DownloadContentAsyncTaskBase2.class.getName(),  "get faq content error", e);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    Log.e(DownloadContentAsyncTaskBase2.class.getName(),  "close stream error", e);
                }
            }
        }

        return baf;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
