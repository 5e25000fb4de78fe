/*
 * Checks new-account registration through WebServiceFunc against the local server, whose URL setUp
 * stores in the TEMP_TELEHEALTH_URL preference. Each call finishes off the test thread and reports
 * through the listener, which adds one line to calls for each callback. awaitCall sleeps and idles
 * the main looper until a line appears. Stopping the server before a call makes the same URL
 * unreachable, so the error path can be checked.
 */
package com.velveria.tdlink.tesilife.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.os.Looper;

import com.velveria.tdlink.tesilife.interfaces.WebServiceFuncListener;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

import telehealthstub.TeleHealthStubServer;

/** Registration calls through WebServiceFunc and CallWebService against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private Context context;
    private TeleHealthStubServer server;
    /**
     * One entry per listener callback, naming the callback and the values the tests check.
     */
    private final List<String> calls = new ArrayList<String>();

    private final WebServiceFuncListener listener = new WebServiceFuncListener() {
        public void onAfterNewAccount(String reCode, String reMsg, String caregiver, String cName) {
            calls.add("NewAccount " + reCode + " " + cName);
        }
        public void onAfterCaregiver(String reCode, String reMsg, String caregiver, String cName) {
            calls.add("Caregiver " + reCode);
        }
        public void onAfterAddMeter(String reCode, String reMsg, String caregiver, String cName) {
            calls.add("AddMeter " + reCode);
        }
        public void onErrorXmlParse() {
            calls.add("XmlParse");
        }
        public void onErrorConnectionTimeout() {
            calls.add("ConnectionTimeout");
        }
        public void onErrorUnknow() {
            calls.add("Unknow");
        }
        public void onErrorResponseCode(int responseCode) {
            calls.add("ResponseCode " + responseCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The server here is built with no key.
        server = new TeleHealthStubServer(0, null);
        server.start();
        // What the upload settings page stores for the chosen site.
        SharePreferencesUtils.setValueToSharedPreferences(context, "TEMP_TELEHEALTH_URL",
                "http://127.0.0.1:" + server.getPort() + TeleHealthStubServer.UPLOAD_PATH);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for CallWebService's background work and its result on the main looper. */
    private void awaitCall() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. The loop stops at the first recorded
        // callback, so any callback that arrives after it is not awaited.
        for (int i = 0; i < 500 && calls.isEmpty(); i++) {
            Thread.sleep(10);
            // Results are delivered on the main looper, so it has to be idled for the listener to
            // run.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The account string fills both name arguments, and the registration wrapper takes the
     * new-account content, giving the text newAccountFunc sends.
     */
    private String newAccountContent(String account) {
        WebServiceIDataNewAccount idata = new WebServiceIDataNewAccount("group", "secret", account, account,
                "pw", "1980/01/02", "0", "a@b.example", "07:00", "08:00", "12:00", "18:00", "23:00", false, false);
        return new WebServiceRegister("ifora", "ifora", "A0001", idata.getContent(), false, false).getContent();
    }

    @Test
    public void newAccountReachesTheSiteAndItsReCodeComesBack() throws Exception {
        new WebServiceFunc(context, listener).newAccountFunc(newAccountContent("alice"), false, false);
        awaitCall();

        // reCode 0 and the account name come back through onAfterNewAccount.
        assertEquals("[NewAccount 0 alice]", calls.toString());
        assertTrue(server.accounts().contains("alice"));
    }

    @Test
    public void newAccountWithAnAmpersandInItsNameOrPasswordIsCreated() throws Exception {
        // Ampersands and angle brackets in the name and password must reach the site intact: the
        // callback and the server's account list both show "tom&jerry".
        WebServiceIDataNewAccount idata = new WebServiceIDataNewAccount("group", "secret", "tom&jerry", "tom&jerry",
                "salt&pepper<1>", "1980/01/02", "0", "a@b.example", "07:00", "08:00", "12:00", "18:00", "23:00", false, false);
        String content = new WebServiceRegister("ifora", "ifora", "A0001", idata.getContent(), false, false).getContent();
        new WebServiceFunc(context, listener).newAccountFunc(content, false, false);
        awaitCall();

        assertEquals("[NewAccount 0 tom&jerry]", calls.toString());
        assertTrue(server.accounts().contains("tom&jerry"));
    }

    @Test
    public void unreachableSiteEndsInConnectionTimeout() throws Exception {
        // The URL still points at the stopped port, so the call must end in
        // onErrorConnectionTimeout rather than another error.
        server.stop();
        new WebServiceFunc(context, listener).newAccountFunc(newAccountContent("bob"), false, false);
        awaitCall();

        assertEquals("[ConnectionTimeout]", calls.toString());
    }
}
