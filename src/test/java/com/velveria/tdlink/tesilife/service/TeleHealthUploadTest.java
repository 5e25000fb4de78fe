/*
 * Checks record upload through TeleHealthService against a local HTTP server that accepts uploads
 * under a key. Each test starts with an emptied record table and a fresh server. The upload helper
 * builds the parameter map, requires the parameter check to pass and runs the upload with a
 * handler on the main looper. It then drains the looper and returns, in order, the what codes of
 * the messages the handler saw. Tests compare those codes, the records and requests the server
 * received, and the records the DAO still lists as not uploaded; two more tests cover URL
 * validation and the success rule for status and result codes.
 */
package com.velveria.tdlink.tesilife.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velveria.tdlink.tesilife.constant.TDLinkEnum.UploadParamErrorCode;
import com.velveria.tdlink.tesilife.Records;
import com.velveria.tdlink.tesilife.dao.MedicalRecordDao;
import com.velveria.tdlink.tesilife.exception.UploadException;
import com.velveria.tdlink.tesilife.util.DbHelper;

import telehealthstub.TeleHealthStubServer;

/** Record upload through TeleHealthService against the stand-in site, as UploadRecordService runs it. */
@RunWith(RobolectricTestRunner.class)
public class TeleHealthUploadTest {

    /**
     * The key the server is built with; the encrypted-site test writes it into the site row so the
     * upload succeeds after a different key has failed.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    private Context context;
    private SQLiteDatabase db;
    private MedicalRecordDao dao;
    private TeleHealthStubServer server;
    private String url;
    /**
     * Filled only when the main looper is idled, in the order the handler received the messages;
     * upload clears it before each run.
     */
    private final List<Message> messages = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper may recycle the Message once handleMessage returns, which would clear its
            // what and data before the test reads them, so a copy is kept instead.
            Message copy = new Message();
            copy.copyFrom(msg);
            messages.add(copy);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        db = DbHelper.getDbHelper(context).openDb();
        dao = new MedicalRecordDao(db);
        // Clearing the record table means the not-uploaded counts below come only from the
        // readings each test adds.
        dao.deleteAllRecord(false);
        server = new TeleHealthStubServer(0, KEY);
        server.start();
        // The URL uses the port the server reports after starting, so it matches whichever port
        // the server took.
        url = "http://127.0.0.1:" + server.getPort() + TeleHealthStubServer.UPLOAD_PATH;
    }

    @After
    public void tearDown() {
        server.stop();
    }


    /** Runs the upload as UploadRecordService.UploadThread does and returns the message codes sent. */
    private List<Integer> upload(TeleHealthService service, String uploadUrl) throws Exception {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("TELEHEALTH_URL", uploadUrl);
        params.put("GATEWAY_ID", "1122334455667788");
        params.put("GATEWAY_TYPE", "TDLink");
        params.put("TELE_HEALTH_SYSTEM_URL", service.findTeleHealthUrlInfo());
        // Asserting that the check passes here means a later failure points at the upload itself,
        // not at the parameters.
        assertEquals(UploadParamErrorCode.NoError, service.checkUploadParams(params));
        messages.clear();
        try {
            service.uploadMedicalRecordToTelHealthSystem(params, handler, false, context);
        } finally {
            // Idling in finally still delivers the messages posted before an exception, which lets
            // the encrypted-site test count them after the upload throws.
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Integer> codes = new ArrayList<Integer>();
        for (Message msg : messages) {
            codes.add(msg.what);
        }
        return codes;
    }

    @Test
    public void recordsNotUploadedArePostedOnceAndMarkedUploaded() throws Exception {
        // Two readings, 120 and 95, for the same meter.
        Records.meterReadings("4277100001", 120, 95);
        // Without this mapping the meter has no account and its records wait, as the next test
        // shows.
        server.mapMeter("4277100001", "patient-1");
        TeleHealthService service = new TeleHealthService(db);

        // Two records give one 1, a 2 for each record and a closing 3.
        assertEquals(Arrays.asList(1, 2, 2, 3), upload(service, url));
        // Index 2 is the second 2 message; its data reports 2 records uploaded out of 2.
        Message last = messages.get(2);
        assertEquals(2, last.getData().getInt("UPLOAD_RECORDS"));
        assertEquals(2, last.getData().getInt("UPLOAD_RECORD_SIZE"));
        List<Map<String, String>> records = server.records();
        assertEquals(2, records.size());
        assertEquals("120.0", records.get(0).get("Value1"));
        assertEquals("95.0", records.get(1).get("Value1"));
        // The device type is the first four digits of the meter id: "4277100001" gives "4277".
        assertEquals("4277", records.get(0).get("DeviceType"));
        assertEquals(0, dao.findNotUploadedMedicalRecord(false).size());
        int posts = server.requests().size();

        // With nothing left to send, the second run only sends code 5 and posts no request, so the
        // request count stays the same.
        assertEquals(Arrays.asList(5), upload(service, url));
        assertEquals(posts, server.requests().size());
    }

    @Test
    public void meterWithoutAccountIsListedAndItsRecordsWait() throws Exception {
        Records.meterReadings("4277100002", 110, 130);
        TeleHealthService service = new TeleHealthService(db);

        assertEquals(Arrays.asList(1), upload(service, url));
        // The unmapped meter's id ends up in m2002DevIds.
        assertEquals(Arrays.asList("4277100002"), service.m2002DevIds);
        assertEquals(1, server.requests().size());
        // Both readings stay not uploaded, so they are still there to send once the meter has an
        // account.
        assertEquals(2, dao.findNotUploadedMedicalRecord(false).size());
    }

    @Test
    public void encryptedSiteGetsRecordsUnderItsKeyAndAWrongKeyThrows() throws Exception {
        Records.meterReadings("4277100003", 140);
        server.mapMeter("4277100003", "patient-3");
        ContentValues site = new ContentValues();
        site.put("url", url);
        site.put("encryption", 1);
        // A key that differs from the server's KEY, so this first run must fail.
        site.put("encryption_key", "fedcba9876543210".getBytes());
        db.update("tele_health_system_url", site, "site_name = ?", new String[] { "Studio A HK" });
        TeleHealthService service = new TeleHealthService(db);
        // The finally block restores the row's url, encryption and key even when an assertion
        // fails, so the shared site row is not left encrypted.
        try {
            try {
                upload(service, url);
                fail("a wrong key must fail the upload");
            } catch (UploadException e) {
                assertEquals(200, e.getHttpResponseStatusCode());
                // The exception carries both values: HTTP 200 with the result code 4008.
                assertEquals("4008", e.getResponseResultCode());
            }
            // Only the first message reached the handler before the throw, and the record stays
            // not uploaded.
            assertEquals(1, messages.size());
            assertEquals(1, dao.findNotUploadedMedicalRecord(false).size());

            site.put("encryption_key", KEY);
            db.update("tele_health_system_url", site, "site_name = ?", new String[] { "Studio A HK" });
            // One record gives 1, a single 2, then 3.
            assertEquals(Arrays.asList(1, 2, 3), upload(service, url));
            // Request 0 was the failed run, so index 1 is the run with the right key.
            assertEquals("1", server.requests().get(1).get("Encryption"));
            // The posted Data no longer shows the field name in plain text, yet the server decodes
            // the value as 140.0.
            assertFalse(server.requests().get(1).get("Data").contains("Value1"));
            assertEquals("140.0", server.records().get(0).get("Value1"));
        } finally {
            site.put("url", "https://hk.vendor-care.example/DeliverData");
            site.put("encryption", 0);
            site.putNull("encryption_key");
            db.update("tele_health_system_url", site, "site_name = ?", new String[] { "Studio A HK" });
        }
    }

    @Test
    public void emptyOrMalformedUrlStopsAtTheParameterCheck() {
        TeleHealthService service = new TeleHealthService(db);
        // Empty or blank input gives UnknownURL; text that is not a URL, an ftp scheme or a URL
        // with no scheme gives InvalidURL.
        String[][] cases = { { "", "UnknownURL" }, { "   ", "UnknownURL" }, { "not a url", "InvalidURL" },
                { "ftp://127.0.0.1/DeliverData", "InvalidURL" }, { "127.0.0.1/DeliverData", "InvalidURL" } };
        for (String[] c : cases) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("TELEHEALTH_URL", c[0]);
            // The input is the assertion message, so a failing case names itself.
            assertEquals(c[0], UploadParamErrorCode.valueOf(c[1]), service.checkUploadParams(params));
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        // A map with no TELEHEALTH_URL is treated like an empty one.
        assertEquals(UploadParamErrorCode.UnknownURL, service.checkUploadParams(params));
        assertEquals(0, server.requests().size());
    }

    @Test
    public void onlyOkWithASuccessCodeCountsAsUploaded() {
        // Only status 200 with an empty, "200" or "2000" result code counts as uploaded; 2002,
        // 4008 and a status of 500 do not.
        assertTrue(TeleHealthService.isUploadSuccessful(200, ""));
        assertTrue(TeleHealthService.isUploadSuccessful(200, "200"));
        assertTrue(TeleHealthService.isUploadSuccessful(200, "2000"));
        assertFalse(TeleHealthService.isUploadSuccessful(200, "2002"));
        assertFalse(TeleHealthService.isUploadSuccessful(200, "4008"));
        assertFalse(TeleHealthService.isUploadSuccessful(500, ""));
    }
}
