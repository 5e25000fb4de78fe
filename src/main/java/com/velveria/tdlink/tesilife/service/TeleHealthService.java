package com.velveria.tdlink.tesilife.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.dao.MedicalRecordDao;
import com.velveria.tdlink.tesilife.dao.TeleHealthSystemURLDao;
import com.velveria.tdlink.tesilife.exception.UploadException;
import com.velveria.tdlink.tesilife.model.TeleHealthSystemUrl;
import com.velveria.tdlink.tesilife.util.MySSLSocketFactory;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Uploads the records not yet uploaded to the tele-health site, one form POST a record to the
 * TELEHEALTH_URL itself:
 * GatewayID, GatewayType, DeviceType, DeviceID, Encryption ("1" or "0") and Data. Data is the
 * record as form fields (MType, MDate as yyyyMMddHHmm, Value1 to Value5, Low, High, State, Slot,
 * Type2, Extension and Note when the record has one). When the tele_health_system_url row of that
 * URL has encryption on, Data is Base64 of a random 16-byte IV followed by the AES/CBC/PKCS5
 * encryption of those fields under the row's key.
 * The site answers a result code of UploadStatusEnum on the first line of the body; a taken
 * record may follow it with DataSysID=, GID= and PID= lines, which are stored with the record.
 */
public class TeleHealthService {

    /** The UploadRecordService message codes that the upload sends to the handler it is given. */
    private static final int MESSAGE_STATE_UPLOADING = 1;
    private static final int MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE = 2;
    private static final int MESSAGE_STATE_UPLOAD_DONE = 3;
    private static final int MESSAGE_STATE_NO_RECORD_TO_UPLOAD = 5;

    private static final int TIMEOUT = 30000;

    /**
     * Device ids whose records the site answered NoMappingAccount (2002) in the last upload. Their
     * records stay not uploaded, and the upload ends without UPLOAD_DONE when there are any.
     */
    public List<String> m2002DevIds;

    private MedicalRecordDao mMedicalRecordDao;
    private TeleHealthSystemURLDao mTeleHealthSystemURLDao;

    public TeleHealthService(SQLiteDatabase db) {
        mMedicalRecordDao = new MedicalRecordDao(db);
        mTeleHealthSystemURLDao = new TeleHealthSystemURLDao(db);
    }

    /**
     * Every tele-health site with its encryption flag and key.
     */
    public List<TeleHealthSystemUrl> findTeleHealthUrlInfo() {
        return mTeleHealthSystemURLDao.findTeleHealthInfo();
    }

    /**
     * An empty or blank TELEHEALTH_URL gives UnknownURL; one that is not an http or https web
     * address gives InvalidURL.
     */
    public TDLinkEnum.UploadParamErrorCode checkUploadParams(HashMap<String, Object> uploadParams) {
        Object url = uploadParams.get("TELEHEALTH_URL");
        if (url == null || TextUtils.isEmpty(url.toString().trim())) {
            return TDLinkEnum.UploadParamErrorCode.UnknownURL;
        }
        String sUrl = url.toString();
        if (!(URLUtil.isHttpUrl(sUrl) || URLUtil.isHttpsUrl(sUrl)) || !Patterns.WEB_URL.matcher(sUrl).matches()) {
            return TDLinkEnum.UploadParamErrorCode.InvalidURL;
        }
        return TDLinkEnum.UploadParamErrorCode.NoError;
    }

    /**
     * Sends NO_RECORD_TO_UPLOAD when nothing waits; otherwise UPLOADING, then ONE_RECORD_UPLOAD_DONE
     * for each record the site takes (Bundle ints UPLOAD_RECORDS so far and UPLOAD_RECORD_SIZE), and
     * UPLOAD_DONE at the end unless some meter had no mapping account. A record the site already
     * has (2003) is marked like a taken one. Any other answer throws UploadException.
     */
    public void uploadMedicalRecordToTelHealthSystem(HashMap<String, Object> uploadParams, Handler handler,
            boolean isDemo, Context context) throws IOException, GeneralSecurityException {
        m2002DevIds = new ArrayList<String>();
        String url = uploadParams.get("TELEHEALTH_URL").toString();
        TeleHealthSystemUrl site = findSite(url, uploadParams.get("TELE_HEALTH_SYSTEM_URL"));

        List<Object[]> records = mMedicalRecordDao.findNotUploadedMedicalRecord(isDemo);
        if (records.size() == 0) {
            handler.sendEmptyMessage(MESSAGE_STATE_NO_RECORD_TO_UPLOAD);
            return;
        }
        handler.sendEmptyMessage(MESSAGE_STATE_UPLOADING);

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
        HttpClient httpClient = MySSLSocketFactory.createMyHttpClient(httpParameters);
        try {

        int uploadedCount = 0;
        for (Object[] record : records) {
            // Slot 10 is the meter's device id; records of a meter without account are not sent again.
            String deviceId = record[10] == null ? "" : record[10].toString();
            if (m2002DevIds.contains(deviceId)) {
                continue;
            }
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(toUploadForm(uploadParams, site, record), "UTF-8"));
            HttpResponse response = httpClient.execute(httpPost);
            int httpStatus = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            String[] lines = body.trim().split("\\s*\n\\s*");
            String resultCode = lines[0];

            if (isUploadSuccessful(httpStatus, resultCode) || (httpStatus == HttpURLConnection.HTTP_OK
                    && resultCode.equals(TDLinkEnum.UploadStatusEnum.AlreadyExistRecord.getValue()))) {
                Map<String, String> answer = new HashMap<String, String>();
                for (int i = 1; i < lines.length; i++) {
                    int index = lines[i].indexOf('=');
                    if (index > 0) {
                        answer.put(lines[i].substring(0, index), lines[i].substring(index + 1));
                    }
                }
                mMedicalRecordDao.updateMedicalRecordRecStatus((Integer) record[0], answer.get("DataSysID"),
                        answer.get("GID"), answer.get("PID"));
                uploadedCount++;
                Message msg = handler.obtainMessage(MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE);
                Bundle data = new Bundle();
                data.putInt("UPLOAD_RECORDS", uploadedCount);
                data.putInt("UPLOAD_RECORD_SIZE", records.size());
                msg.setData(data);
                msg.sendToTarget();
            } else if (httpStatus == HttpURLConnection.HTTP_OK
                    && resultCode.equals(TDLinkEnum.UploadStatusEnum.NoMappingAccount.getValue())) {
                m2002DevIds.add(deviceId);
            } else {
                throw new UploadException(String.format(Locale.US, "Upload of record %s failed: HTTP %d, result %s",
                        record[0], httpStatus, resultCode), httpStatus, resultCode);
            }
        }
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        if (m2002DevIds.size() == 0) {
            handler.sendEmptyMessage(MESSAGE_STATE_UPLOAD_DONE);
        }
    }

    /**
     * The daily times that split the day into measure slots, with the app's defaults.
     */
    public static Map<String, String> getTimeMap(Context context) {
        Map<String, String> timeMap = new HashMap<String, String>();
        timeMap.put("GET_UP_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "GET_UP_TIME", "07:00")));
        timeMap.put("BREAKFAST_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "BREAKFAST_TIME", "08:00")));
        timeMap.put("LUNCH_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "LUNCH_TIME", "12:00")));
        timeMap.put("DINNER_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DINNER_TIME", "18:00")));
        timeMap.put("SLEEP_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "SLEEP_TIME", "23:00")));
        return timeMap;
    }

    /**
     * HTTP 200 with Successful ("200"), DiarySuccessful ("2000") or no result code at all. Every
     * other status or code is a failure.
     */
    public static boolean isUploadSuccessful(int httpStatus, String resultCode) {
        if (httpStatus != HttpURLConnection.HTTP_OK) {
            return false;
        }
        String code = resultCode == null ? "" : resultCode.trim();
        return code.length() == 0
                || code.equals(TDLinkEnum.UploadStatusEnum.Successful.getValue())
                || code.equals(TDLinkEnum.UploadStatusEnum.DiarySuccessful.getValue());
    }

    /**
     * The site row whose URL is the upload URL, ignoring case; null for a custom URL.
     */
    private TeleHealthSystemUrl findSite(String url, Object teleHealthSystemUrls) {
        if (teleHealthSystemUrls instanceof List) {
            for (Object item : (List<?>) teleHealthSystemUrls) {
                TeleHealthSystemUrl site = (TeleHealthSystemUrl) item;
                if (url.equalsIgnoreCase(site.getUrl())) {
                    return site;
                }
            }
        }
        return null;
    }

    /**
     * Record slots as findNotUploadedMedicalRecord gives them: 1 m_type, 2 m_datetime, 3-7 value_1
     * to value_5, 8 measure_slot, 9 device_type, 10 device_id, 16 extension_id, 17 content, 18
     * value_6, 19 value_7, 20 value_8, 21 type2.
     */
    private List<NameValuePair> toUploadForm(HashMap<String, Object> uploadParams, TeleHealthSystemUrl site,
            Object[] record) throws GeneralSecurityException {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair("MType", String.valueOf(record[1])));
        fields.add(new BasicNameValuePair("MDate",
                new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date((Long) record[2]))));
        for (int i = 1; i <= 5; i++) {
            fields.add(new BasicNameValuePair("Value" + i, String.valueOf(record[2 + i])));
        }
        fields.add(new BasicNameValuePair("Low", String.valueOf(record[18])));
        fields.add(new BasicNameValuePair("High", String.valueOf(record[19])));
        fields.add(new BasicNameValuePair("State", String.valueOf(record[20])));
        fields.add(new BasicNameValuePair("Slot", String.valueOf(record[8])));
        fields.add(new BasicNameValuePair("Type2", String.valueOf(record[21])));
        fields.add(new BasicNameValuePair("Extension", String.valueOf(record[16])));
        if (record[17] != null) {
            fields.add(new BasicNameValuePair("Note", record[17].toString()));
        }
        String data = URLEncodedUtils.format(fields, "UTF-8");
        boolean encryption = site != null && site.isEncryption();
        if (encryption) {
            data = encrypt(data, site.getEncryptionKey());
        }

        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("GatewayID", String.valueOf(uploadParams.get("GATEWAY_ID"))));
        form.add(new BasicNameValuePair("GatewayType", String.valueOf(uploadParams.get("GATEWAY_TYPE"))));
        form.add(new BasicNameValuePair("DeviceType", record[9] == null ? "" : record[9].toString()));
        form.add(new BasicNameValuePair("DeviceID", record[10] == null ? "" : record[10].toString()));
        form.add(new BasicNameValuePair("Encryption", encryption ? "1" : "0"));
        form.add(new BasicNameValuePair("Data", data));
        return form;
    }

    private static String encrypt(String data, byte[] key) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data.getBytes(Charset.forName("UTF-8")));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
