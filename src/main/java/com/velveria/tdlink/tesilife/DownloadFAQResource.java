/*
 * Keeps two sets of FAQ content, medicine (type 0) and knowledge (type 1), mirrored from a host
 * read from shared preferences into a hidden folder on external storage. The two update methods
 * build localized and US-English fallback URLs, then updateState downloads a small state text
 * file, compares its first line with a backup of the previous copy and, when it changed or files
 * are missing, fetches the zip, which DownloadContentAsyncTask2 writes and unpacks. Progress is
 * reported through static flags and indices shared by every instance, read via isNewestContent and
 * isNewestContent2, plus per-instance mDownloadStarted flags. Offline, updateState only checks
 * what is already on disk.
 */
package com.velveria.tdlink.tesilife;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.velveria.tdlink.tesilife.constant.PreferenceDefaultValue;
import com.velveria.tdlink.tesilife.constant.PreferenceKey;
import com.velveria.tdlink.tesilife.util.InternetUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.util.ByteArrayBuffer;

public class DownloadFAQResource {
    public Context mContext;
    protected Locale mLocale;
    private String mLang;
    private String mHost;
    /**
     * Which of the two URL candidates supplied the medicine content: 0 is the device language, 1
     * the US-English fallback. Static, so shared across instances.
     */
    public static int mContentIdx = 0;
    /**
     * Same as mContentIdx, for the knowledge content (type 1).
     */
    public static int mContentIdx2 = 0;
    /**
     * Static presence flags for medicine content; isNewestContent is true only when this and
     * mZipFileExisted are both set.
     */
    public static boolean mCategoryFileExisted = false;
    public static boolean mZipFileExisted = false;
    public static boolean mCategoryFileExisted2 = false;
    public static boolean mZipFileExisted2 = false;
    /**
     * True from the start of updateMedicineState until the offline check, the no-download case or
     * the zip task's callback clears it.
     */
    public boolean mDownloadStarted = false;
    public boolean mDownloadStarted2 = false;

    /**
     * Always set by the constructor to the inner listener below; updateState checks it for null
     * before setting the presence flags.
     */
    private onUpdateContentStateFinishedListener mUpdateContentStateFinished;

    public DownloadFAQResource(Context context)
    {
        mContext = context;
        Configuration userConfig = context.getResources().getConfiguration();
        mLocale = userConfig.locale;
        mLang = java.util.Locale.US.getLanguage();
        // Read once per instance, so later preference changes need a new DownloadFAQResource.
        mHost = SharePreferencesUtils.getValueFromSharedPreferences(context, PreferenceKey.FAQ_HOST,
                PreferenceDefaultValue.FAQ_HOST).toString();

        setListeners();
    }

    private void setListeners()
    {
        setonUpdateContentStateFinishedListener(mOnUpdateContentStateFinishedListener);
    }

    private void setonUpdateContentStateFinishedListener(onUpdateContentStateFinishedListener listener)
    {
        mUpdateContentStateFinished = listener;
    }

    public void updateMedicineState(){
        try{
            mDownloadStarted = true;

            // Example: a French locale gives mLang "fr", so the first candidate is
            // <host>/content/faq_v2/fr/medicine_fr.txt and the fallback
            // <host>/content/faq_v2/en/medicine_en.txt; index 0 is always the localized URL and
            // index 1 the fallback, which the listeners rely on.
            mLang = getWebSiteLanguageCode(mLocale);
            String langTxtFileName = String.format("medicine_%1$s", mLang);
            String defaultLangTxtFileName = String.format("medicine_%1$s", Locale.US.getLanguage());
            URL[] urls = new URL[]{
                    new URL(String.format(mHost + "/content/faq_v2/%1$s/%2$s.txt", mLang, langTxtFileName)),
                    new URL(String.format(mHost + "/content/faq_v2/%1$s/%2$s.txt",java.util.Locale.US.getLanguage(), defaultLangTxtFileName))
            };

            String stateLangTxtFileName = String.format("medicine_state_%1$s", mLang);
            String defaultStateLangTxtFileName = String.format("medicine_state_%1$s", Locale.US.getLanguage());
            URL[] stateUrls = new URL[]{
                    new URL(String.format(mHost + "/content/faq_v2/%1$s/%2$s.txt", mLang, stateLangTxtFileName)),
                    new URL(String.format(mHost + "/content/faq_v2/%1$s/%2$s.txt",java.util.Locale.US.getLanguage(), defaultStateLangTxtFileName))
            };

            URL[] zipUrls = new URL[]{
                    new URL(String.format(mHost + "/content/faq_v2/%1$s/%2$s.zip", mLang, langTxtFileName)),
                    new URL(String.format(mHost + "/content/faq_v2/%1$s/%2$s.zip",java.util.Locale.US.getLanguage(), defaultLangTxtFileName))
            };

            // Type 0 selects the medicine flags and indices throughout updateState and its
            // callbacks.
            this.updateState(urls, stateUrls, zipUrls, 0);
        }
        catch (IOException e) {
            Log.e ("Medication" , "URL error", e);
        }
    }

    /**
     * Same as updateMedicineState but with knowledge_ file names and type 1.
     */
    public void updateDiabete101State(){
        try{
            mDownloadStarted2 = true;

            mLang = getWebSiteLanguageCode(mLocale);
            String langTxtFileName = String.format("knowledge_%1$s", mLang);
            String defaultLangTxtFileName = String.format("knowledge_%1$s", Locale.US.getLanguage());
            URL[] urls = new URL[]{
                    new URL(String.format(mHost + "/content/faq_v2/%1$s/%2$s.txt", mLang, langTxtFileName)),
                    new URL(String.format(mHost + "/content/faq_v2/%1$s/%2$s.txt",java.util.Locale.US.getLanguage(), defaultLangTxtFileName))
            };

            String stateLangTxtFileName = String.format("knowledge_state_%1$s", mLang);
            String defaultStateLangTxtFileName = String.format("knowledge_state_%1$s", Locale.US.getLanguage());
            URL[] stateUrls = new URL[]{
                    new URL(String.format(mHost + "/content/faq_v2/%1$s/%2$s.txt", mLang, stateLangTxtFileName)),
                    new URL(String.format(mHost + "/content/faq_v2/%1$s/%2$s.txt",java.util.Locale.US.getLanguage(), defaultStateLangTxtFileName))
            };

            URL[] zipUrls = new URL[]{
                    new URL(String.format(mHost + "/content/faq_v2/%1$s/%2$s.zip", mLang, langTxtFileName)),
                    new URL(String.format(mHost + "/content/faq_v2/%1$s/%2$s.zip",java.util.Locale.US.getLanguage(), defaultLangTxtFileName))
            };

            this.updateState(urls, stateUrls, zipUrls, 1);
        }
        catch (IOException e) {
            Log.e ("Medication" , "URL error", e);
        }
    }

    public static boolean isNewestContent()
    {
        // Non-short-circuit & on booleans; the result equals && here since both operands are plain
        // fields.
        return (mCategoryFileExisted & mZipFileExisted);
    }

    public static boolean isNewestContent2()
    {
        return (mCategoryFileExisted2 & mZipFileExisted2);
    }

    /**
     * Runs after the state check; when both files for that type are present, records which
     * candidate URL matched downloadedURL as the content index. On the success path urls are the
     * state URLs, so index 1 means the English fallback state file was used.
     */
    private onUpdateContentStateFinishedListener mOnUpdateContentStateFinishedListener = new onUpdateContentStateFinishedListener() {

        @Override
        public void onFinish(URL[] urls, URL downloadedURL, int type) {
            if ((type == 0 && isNewestContent()) || (type == 1 && isNewestContent2()))
            {
                // Assumes urls has at least two entries, as every array built by the update
                // methods does.
                for (int i = 0; i < 2; i++)
                {
                    if (downloadedURL != null && urls[i].toString().equals(downloadedURL.toString()))
                    {
                        if (type == 0) {
                            mContentIdx = i;
                        } else if (type == 1) {
                            mContentIdx2 = i;
                        }
                        break;
                    }
                }

            }
        }
    };

    /**
     * Maps a content URL to its local copy: everything up to and including "faq_v2/" is dropped,
     * the rest is split on "/", and ".ifora_hm" is put in front. For example
     * <host>/content/faq_v2/en/medicine_en.txt becomes <external
     * storage>/.ifora_hm/en/medicine_en.txt. With makeFolder, missing parent folders are created
     * one level at a time. Returns null when storage is removed or on any exception.
     */
    public static File convertUrlToSDFile(Context context, String url, boolean makeFolder)
    {
        StringBuffer buffer = new StringBuffer(url);
        String urlRelatedIdentify = "faq_v2/";
        int idx = buffer.indexOf(urlRelatedIdentify);
        if (idx != -1){
            // url related path
            buffer.delete(0, urlRelatedIdentify.length()+ idx);
        }

        File rootDir = null;
        try {
            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
                rootDir = Environment.getExternalStorageDirectory();
                List<String> dirs = new ArrayList<String>(Arrays.asList(buffer.toString().split("/")))	;
                dirs.add(0, ".ifora_hm");

                for (int i=0; i < dirs.size() - 1; i++){
                    rootDir = new File(rootDir, dirs.get(i));
                    if (makeFolder) {
                        if (!rootDir.exists()){
                            rootDir.mkdir();
                        }
                    }
                }
                // The last segment is the file name and is never created as a folder.
                rootDir = new File(rootDir, dirs.get(dirs.size() - 1));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return rootDir;
    }

    /**
     * Reads a whole file into a ByteArrayBuffer using the same blocking-read-then-drain loop as
     * the download task. Returns null if the file cannot be opened, and the bytes read so far if a
     * later read fails.
     */
    public static ByteArrayBuffer GetByteArrayBufferFromFile(File file)
    {
        ByteArrayBuffer baf = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;

        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            baf = new ByteArrayBuffer(5000);

            while (true) {
                int word = bis.read();
                if (word == -1) {
                    break;
                }
                baf.append((byte) word);

                while (true) {
                    int len = bis.available();
                    if (len <= 0) {
                        break;
                    }
                    byte[] buffer = new byte[len];
                    len = bis.read(buffer, 0, len);

                    baf.append(buffer, 0, len);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return baf;
    }

    private void updateState(final URL[] urls, final URL[] stateUrls, final URL[] zipUrls, final int type){
        // stateIdx ends as the first candidate, localized before fallback, whose state file
        // already exists locally, or -1 if neither does.
        int stateIdx = -1;
        for (int i=0; i < 2; i++) {
             File stateFile = convertUrlToSDFile(mContext, stateUrls[i].toString(), true);
             File tmpStateFile = new File(stateFile.getAbsolutePath().replace(".txt", "_back.txt"));
             if (!stateFile.exists()) {
                 continue;
             }

             // The current state file is copied to a _back.txt backup before any download, because
             // the download task deletes and rewrites the same path; the backup is what the new
             // file is later compared with. A failed copy is ignored.
             try {
                 copyFile(stateFile, tmpStateFile);
             }
             catch ( IOException e ) {
             }
             stateIdx = i;
             break;
        }

        // Offline with a local state file, nothing is downloaded: the first existing zip at or
        // after stateIdx marks both files present and sets the content index, and when no zip
        // exists the flags are left as they were. Online, or with no local state file, execution
        // continues to the download.
        if (!InternetUtils.isOnLine(mContext) && (stateIdx != -1))
        {
            for (int i=stateIdx; i < 2; i++){
                File zipFile = convertUrlToSDFile(mContext, zipUrls[i].toString(), true);
                if (!zipFile.exists()) {
                    continue;
                }

                if(type == 0) {
                    mCategoryFileExisted = true;
                    mZipFileExisted = true;
                    mContentIdx = i;
                } else if (type == 1) {
                    mCategoryFileExisted2 = true;
                    mZipFileExisted2 = true;
                    mContentIdx2 = i;
                }
                break;
            }
            if (type == 0) {
                mDownloadStarted = false;
            } else if (type == 1) {
                mDownloadStarted2 = false;
            }
            return;
        }

        // Downloads the state file from the localized URL, or the fallback on 404; the task writes
        // it to local storage before this callback runs.
        this.downloadStateFile(new DownloadFAQResource.onFinishListener() {
            @Override
            public void onFinish(int errNo, ByteArrayBuffer result, URL downloadedURL) {
                // errNo 0 means the file was stored; -1 or a null URL sends the content URLs and
                // the URL to the listener without touching the flags.
                if (errNo >= 0 && downloadedURL != null && !TextUtils.isEmpty(downloadedURL.toString())) {
                    boolean downloadCategoryFile = false;
                    boolean downloadZipFile = false;

                    // idx is which state candidate was served; it picks the matching content and
                    // zip paths, defaulting to 0 when nothing matches.
                    int idx = 0;
                    for (int i = 0; i < 2; i++) {
                        if (downloadedURL.toString().equals(stateUrls[i].toString())) {
                            idx = i;
                            break;
                        }
                    }

                    File categoryFile = (urls == null) ? null : convertUrlToSDFile(mContext, urls[idx].toString(), true);
                    File zipFile = convertUrlToSDFile(mContext, zipUrls[idx].toString(), true);
                    File stateFile = convertUrlToSDFile(mContext, downloadedURL.toString(), false);

                    // Same backup path as the one made before the download began.
                    File tmpStateFile = new File(stateFile.getAbsolutePath().replace(".txt", "_back.txt"));
                    // No backup means there is no previous state to compare with, so everything is
                    // treated as new.
                    if (!tmpStateFile.exists()) {
                        downloadCategoryFile = true;
                        downloadZipFile = true;
                    } else {
                        // isSameFileContent compares only the first line and deletes the backup
                        // itself when asked; for example a backup starting "3" and a new file
                        // starting "4" forces both downloads.
                        if (!isSameFileContent(stateFile, tmpStateFile, true)) {
                            tmpStateFile.delete();
                            downloadCategoryFile = true;
                            downloadZipFile = true;
                        }
                    }

                    // Even when the state is unchanged, a missing local file is fetched again.
                    if (!downloadCategoryFile && !categoryFile.exists()) {
                        downloadCategoryFile = true;
                    }

                    if (!downloadZipFile && !zipFile.exists()) {
                        downloadZipFile = true;
                    }

                    // Only the zip is actually fetched; the category flag only feeds
                    // mCategoryFileExisted below. downloadFile gets both zip URLs, so the zip may
                    // come from a different candidate than the state file.
                    if (downloadZipFile) {
                        // need to download
                        downloadFile(type, zipUrls);
                    } else {
                        // has been downloaded
                        if (type == 0) {
                            mDownloadStarted = false;
                        } else if (type == 1) {
                            mDownloadStarted2 = false;
                        }
                    }

                    // These flags are set before the zip task finishes; downloadFile's callback
                    // later sets the zip flag true on success.
                    if (mUpdateContentStateFinished != null) {
                        if (type == 0) {
                            mCategoryFileExisted = !downloadCategoryFile;
                            mZipFileExisted = !downloadZipFile;
                        } else if (type == 1) {
                            mCategoryFileExisted2 = !downloadCategoryFile;
                            mZipFileExisted2 = !downloadZipFile;
                        }

                        mUpdateContentStateFinished.onFinish(stateUrls, downloadedURL, type);
                    }
                } else {
                    if (mUpdateContentStateFinished != null) {
                        mUpdateContentStateFinished.onFinish(urls, downloadedURL, type);
                    }
                }
            }
        }, stateUrls);
    }

    /**
     * Any locale whose country is Taiwan maps to "zh_TW" (Locale.TAIWAN.toString()); others use
     * the bare language code, e.g. "de" for de_DE. A null locale gives "en".
     */
    private String getWebSiteLanguageCode(Locale locale)
    {
        String langCode = java.util.Locale.US.getLanguage();
        if(locale != null ){
            if (locale.getCountry().equals(java.util.Locale.TAIWAN.getCountry())) {
                langCode = java.util.Locale.TAIWAN.toString() ;
            } else {
                langCode = locale.getLanguage();
            }
        }

        return langCode;
    }

    /**
     * Returns true when the first lines of both files are equal; later lines are not compared.
     * With deleteDestFile the destination is deleted once the lines are read. On an IOException it
     * returns false.
     */
    private boolean isSameFileContent(File sour, File dest, boolean deleteDestFile)
    {
        boolean flag = false;
        try {
            FileInputStream isSour = new FileInputStream(sour);
            FileInputStream isDest = new FileInputStream(dest);
            InputStreamReader isrSour = new InputStreamReader(isSour);
            InputStreamReader isrDest = new InputStreamReader(isDest);
            BufferedReader brSour = new BufferedReader(isrSour);
            BufferedReader brDest = new BufferedReader(isrDest);

            String sourWord = brSour.readLine();
            String destWord = brDest.readLine();
            flag = sourWord.equals(destWord);

            brSour.close();
            brDest.close();
            isrSour.close();
            isrDest.close();
            isSour.close();
            isDest.close();

            if (deleteDestFile) {
                dest.delete();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return flag;
    }

    /**
     * Download task that stores its result on external storage at the path derived from the served
     * URL, unpacks it when it is a zip, then reports to an onFinishListener.
     */
    public static class DownloadContentAsyncTask2 extends DownloadContentAsyncTaskBase2{
        private onFinishListener mListener;
        private int errNo;

        public DownloadContentAsyncTask2(Context context){
            super(context);
        }

        public void setFinishListener(onFinishListener listener) {
            mListener = listener;
        }

        /**
         * Creates every folder in relatedPath except the final file segment under .ifora_hm and
         * returns that parent folder; null when storage is removed.
         */
        private  File getExternalDir(String relatedPath){
            File rootDir = null;
            try {
                if(!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
                    rootDir = Environment.getExternalStorageDirectory();

                    List<String> dirs = new ArrayList<String>(Arrays.asList(relatedPath.split("/")))	;
                    dirs.add(0, ".ifora_hm");
                    for (int i=0; i < dirs.size() - 1; i++){
                        rootDir = new File(rootDir, dirs.get(i));
                        if (!rootDir.exists()){
                            rootDir.mkdir();
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            return rootDir;
        }

        /**
         * Relative path after "faq_v2/", the same mapping convertUrlToSDFile uses, so files land
         * where updateState looks for them.
         */
        private String getRelatedpath() {
            StringBuffer buffer = new StringBuffer(mDownloadedUrl.toString());
            String urlRelatedIdentify = "faq_v2/";
            int idx = buffer.indexOf(urlRelatedIdentify);
            if (idx != -1){
                buffer.delete(0, urlRelatedIdentify.length()+ idx);
            }

            return buffer.toString();
        }

        @Override
        protected void onPostExecute(ByteArrayBuffer result) {
            super.onPostExecute(result);
            // Empty or null results, including the all-404 case, report errNo -1.
            if (result != null && result.length() > 0){
                String relatedpath = getRelatedpath();
                File dir = getExternalDir(relatedpath);
                try {
                    List<String> dirs = new ArrayList<String>(Arrays.asList(relatedpath.split("/")))	;
                    File file = new File(dir, dirs.get(dirs.size() - 1 ));
                    // The old file is removed first so the new bytes replace it wholly.
                    if (file.exists()){
                        file.delete();
                    }
                    boolean isZip = file.getAbsolutePath().endsWith(".zip");

                    FileOutputStream fileOutput = new FileOutputStream(file);
                    try {
                        fileOutput.write(result.toByteArray());
                    } finally {
                        fileOutput.close();
                    }

                    if(isZip){
                        // The archive is extracted next to itself; on failure the zip is deleted
                        // and the IOException routes to the -1 report below.
                        if (!unpackZip(file.getParent() + "/", file.getName())) {
                            file.delete();
                            throw new IOException("Unable to extract " + file.getName());
                        }
                    }

                    if(mListener != null){
                        mListener.onFinish(0, result, mDownloadedUrl);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    if(mListener != null){
                        mListener.onFinish(-1, result, mDownloadedUrl);
                    }
                }
            }
            else{
                if(mListener != null){
                    mListener.onFinish(-1, result, mDownloadedUrl);
                }
            }
        }

        private void deleteFiles(String path)
        {
            File file = new File(path);
            if (file.exists()) {
                String deleteCmd = "rm -r " + path;
                Runtime runtime = Runtime.getRuntime();
                try {
                    runtime.exec(deleteCmd);
                }
                catch (IOException e) {
                }
            }
        }

        /**
         * Extracts every entry of path+zipname into path, overwriting existing files. Returns
         * false on any IOException and true otherwise.
         */
        private boolean unpackZip(String path, String zipname)
        {
            InputStream is = null;
            ZipInputStream zis = null;
            FileOutputStream fout = null;
            try
            {
                is = new FileInputStream(path + zipname);
                zis = new ZipInputStream(new BufferedInputStream(is));
                ZipEntry ze;
                byte[] buffer = new byte[1024];
                int count;

                while ((ze = zis.getNextEntry()) != null)
                {
                    // write to file
                    String filename = ze.getName();

                    // skip entries that would resolve outside the target folder
                    File target = new File(path + filename);
                    // Compares canonical paths so entries such as "../x" that leave the target
                    // folder are skipped; the separator suffix stops a sibling folder like "enX"
                    // from passing for "en".
                    if (!target.getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator)) {
                        zis.closeEntry();
                        continue;
                    }

                    // Need to create directories if not exists, or
                    // it will generate an Exception...
                    if (ze.isDirectory()) {
                        File fmd = new File(path + filename);
                        fmd.mkdirs();
                        continue;
                    }

                    fout = new FileOutputStream(path + filename);

                    // read the zip and write
                    while ((count = zis.read(buffer)) != -1)
                    {
                        fout.write(buffer, 0, count);
                    }

                    // Nulling fout keeps the finally block from closing it a second time.
                    fout.close();
                    fout = null;
                    zis.closeEntry();
                }

                zis.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
                return false;
            }
            finally
            {
                try {
                    if (fout != null) {
                        fout.close();
                    }
                } catch (IOException e) {
                }
                try {
                    // Closing zis also closes the wrapped stream, so is is closed directly only
                    // when zis was never built.
                    if (zis != null) {
                        zis.close();
                    } else if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
            }

            return true;
        }
    }

    /**
     * Downloads the first non-404 zip candidate; on success marks the zip present and records its
     * index. The started flag is cleared on failure as well as success.
     */
    private void downloadFile(final int type, URL... urls) {
        this.downloadWebClientConent(new DownloadFAQResource.onFinishListener() {
            @Override
            public void onFinish(int errNo, ByteArrayBuffer result, URL downloadedURL) {
                if (errNo >= 0) {
                    for (int i = 0; i < 2; i++) {
                        if (downloadedURL != null && urls[i].toString().equals(downloadedURL.toString())) {
                            if (type == 0) {
                                mZipFileExisted = true;
                                mContentIdx = i;
                            } else if (type == 1) {
                                mZipFileExisted2 = true;
                                mContentIdx2 = i;
                            }
                            break;
                        }
                    }
                }
                if (type == 0) {
                    mDownloadStarted = false;
                } else if (type == 1) {
                    mDownloadStarted2 = false;
                }
            }
        }, urls);
    }

    private void downloadStateFile( DownloadFAQResource.onFinishListener listener, URL... urls )
    {
        this.downloadWebClientConent(listener, urls);
    }

    /**
     * Copies the whole of src over dst with a channel transfer; both streams are closed even if
     * the transfer throws.
     */
    private void copyFile( File src, File dst ) throws IOException
    {
        FileInputStream inStream = new FileInputStream( src );
        try {
            FileOutputStream outStream = new FileOutputStream( dst );
            try {
                FileChannel inChannel = inStream.getChannel();
                FileChannel outChannel = outStream.getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                outStream.close();
            }
        } finally {
            inStream.close();
        }
    }

    /**
     * errNo is 0 when the task stored the content and -1 otherwise; downloadedURL is the candidate
     * that was served, or null when no candidate got past the status check.
     */
    public interface onFinishListener{
        void onFinish(int errNo, ByteArrayBuffer result, URL downloadedURL);
    }

    /**
     * Starts a fresh AsyncTask per call, since an AsyncTask runs only once; the listener is called
     * from onPostExecute on the main thread.
     */
    private void downloadWebClientConent(DownloadFAQResource.onFinishListener listener, URL... urls) {
        DownloadFAQResource.DownloadContentAsyncTask2  task = new DownloadFAQResource.DownloadContentAsyncTask2(mContext);
        task.setFinishListener(listener);
        task.execute(urls);
    }

    /**
     * type is 0 for medicine and 1 for knowledge; urls are the candidates that downloadURL was
     * matched against.
     */
    public interface onUpdateContentStateFinishedListener{
        void onFinish(URL[] urls, URL downloadURL, int type);
    }
}
