/*
 * Stand-in for a tele-health site, which can't be had here: a small HTTP server on 127.0.0.1 (the
 * JDK's com.sun.net.httpserver) for the app's record upload and registration calls.
 *
 * - POST /DeliverData takes one record a request, in the form TeleHealthService sends (GatewayID,
 *   GatewayType, DeviceType, DeviceID, Encryption, Data), keeps every request it got and every
 *   record it took, and answers an UploadStatusEnum code worked out from the request: 4007 for a
 *   missing field, 4008 when encrypted Data does not decrypt under its key, 4005 when the record
 *   fields are missing, 4004 for a non-numeric MType, 2004 for an MDate not in yyyyMMddHHmm, 2002
 *   for a meter no account has, 2003 for a record it already has, else 200. 200 and 2003 are
 *   followed by DataSysID=, GID= and PID= lines.
 * - POST /WebService/WS_DataInterchangeService.asmx answers the SOAP 1.2 DataInterchange call for
 *   A0001 (new account), A0002 (add meter: maps the meter to the account) and A0005 (caregiver)
 *   with an AddNewResult (ReCode 0 done, 1 already there, 2 data missing, 9 unknown function).
 *   Group and AP accounts are accepted as they come.
 *
 * Start: java -cp target/classes telehealthstub.TeleHealthStubServer PORT [-key HEX] [METER=ACCOUNT ...]
 */
package telehealthstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class TeleHealthStubServer {

    public static final String UPLOAD_PATH = "/DeliverData";
    public static final String SOAP_PATH = "/WebService/WS_DataInterchangeService.asmx";

    private final HttpServer server;
    private final byte[] key;
    private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> records = new ArrayList<Map<String, String>>();
    private final Map<String, String> meterAccounts = new HashMap<String, String>();
    private final Map<String, String> accounts = new HashMap<String, String>();
    private final Set<String> caregivers = new HashSet<String>();

    /** Port 0 takes a free port. key is the site's AES key for encrypted uploads, or null. */
    public TeleHealthStubServer(int port, byte[] key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(UPLOAD_PATH, this::handleUpload);
        server.createContext(SOAP_PATH, this::handleSoap);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** What an add-meter call does: the meter's records belong to the account from now on. */
    public synchronized void mapMeter(String meterId, String account) {
        meterAccounts.put(meterId, account);
    }

    /** Every upload request as it came. */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<Map<String, String>>(requests);
    }

    /** The records taken, decrypted, with the device fields and the ids given to them. */
    public synchronized List<Map<String, String>> records() {
        return new ArrayList<Map<String, String>>(records);
    }

    public synchronized Set<String> accounts() {
        return new HashSet<String>(accounts.keySet());
    }

    /** Meter to account, as add-meter calls (or mapMeter) set them. */
    public synchronized Map<String, String> meterAccounts() {
        return new HashMap<String, String>(meterAccounts);
    }

    /** Caregiver mappings taken, each as "UMapping\nLMapping". */
    public synchronized Set<String> caregivers() {
        return new HashSet<String>(caregivers);
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "");
            return;
        }
        String answer = takeRecord(parseForm(readBody(exchange)));
        send(exchange, 200, "text/plain; charset=utf-8", answer);
    }

    private synchronized String takeRecord(Map<String, String> form) {
        requests.add(form);
        String gatewayId = form.get("GatewayID");
        String deviceId = form.get("DeviceID");
        String data = form.get("Data");
        if (isEmpty(gatewayId) || isEmpty(deviceId) || isEmpty(data)) {
            return "4007";
        }
        if ("1".equals(form.get("Encryption"))) {
            try {
                data = decrypt(data);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                return "4008";
            }
        }
        Map<String, String> record = parseForm(data);
        String type = record.get("MType");
        String date = record.get("MDate");
        if (isEmpty(type) || isEmpty(date) || isEmpty(record.get("Value1"))) {
            return "4005";
        }
        if (!type.matches("\\d+")) {
            return "4004";
        }
        if (!isMeasureDate(date)) {
            return "2004";
        }
        String account = meterAccounts.get(deviceId);
        if (account == null) {
            return "2002";
        }
        for (Map<String, String> known : records) {
            if (deviceId.equals(known.get("DeviceID")) && type.equals(known.get("MType"))
                    && date.equals(known.get("MDate")) && record.get("Value1").equals(known.get("Value1"))) {
                return "2003" + ids(known);
            }
        }
        record.put("DeviceID", deviceId);
        record.put("DeviceType", form.get("DeviceType"));
        record.put("GID", gatewayId);
        record.put("PID", account);
        record.put("DataSysID", String.valueOf(records.size() + 1));
        records.add(record);
        return "200" + ids(record);
    }

    private static String ids(Map<String, String> record) {
        return "\nDataSysID=" + record.get("DataSysID") + "\nGID=" + record.get("GID") + "\nPID=" + record.get("PID");
    }

    private static boolean isMeasureDate(String date) {
        if (!date.matches("\\d{12}")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        format.setLenient(false);
        try {
            format.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private String decrypt(String data) throws GeneralSecurityException {
        if (key == null) {
            throw new GeneralSecurityException("no key");
        }
        byte[] bytes = Base64.getDecoder().decode(data);
        if (bytes.length <= 16) {
            throw new GeneralSecurityException("too short");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(bytes, 0, 16)));
        return new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
    }

    private void handleSoap(HttpExchange exchange) throws IOException {
        Element call = null;
        try {
            Document request = parseXml(readBody(exchange), true);
            call = (Element) request.getElementsByTagNameNS("*", "DataInterchange").item(0);
        } catch (Exception e) {
            // answered below as a fault
        }
        if (call == null) {
            send(exchange, 400, "application/soap+xml; charset=utf-8", envelope(
                    "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code>"
                            + "<soap:Reason><soap:Text xml:lang=\"en\">No DataInterchange call</soap:Text></soap:Reason></soap:Fault>"));
            return;
        }
        String result = addNew(childText(call, "FuncID"), childText(call, "IData"));
        send(exchange, 200, "application/soap+xml; charset=utf-8", envelope(
                "<DataInterchangeResponse xmlns=\"" + escape(call.getNamespaceURI()) + "\">"
                        + "<DataInterchangeResult>" + escape(result) + "</DataInterchangeResult>"
                        + "</DataInterchangeResponse>"));
    }

    private synchronized String addNew(String funcId, String iData) {
        Element data;
        try {
            data = parseXml(iData, false).getDocumentElement();
        } catch (Exception e) {
            return addNewResult("2", "IData is not XML", null, null);
        }
        String group = childText(data, "Account");
        if ("A0001".equals(funcId)) {
            String account = childText(data, "PAcct");
            if (isEmpty(account) || isEmpty(childText(data, "PPwd"))) {
                return addNewResult("2", "PAcct and PPwd are needed", group, account);
            }
            if (accounts.containsKey(account)) {
                return addNewResult("1", "Account already exists", group, account);
            }
            accounts.put(account, childText(data, "PPwd"));
            return addNewResult("0", "Account created", group, account);
        } else if ("A0002".equals(funcId)) {
            Element meterData = (Element) data.getElementsByTagName("CaseMeterData").item(0);
            String account = meterData == null ? "" : meterData.getAttribute("PID");
            String meterId = childText(data, "MeterID");
            if (isEmpty(account) || isEmpty(meterId)) {
                return addNewResult("2", "PID and MeterID are needed", group, account);
            }
            String mapped = meterAccounts.get(meterId);
            if (mapped != null && !mapped.equals(account)) {
                return addNewResult("1", "Meter belongs to another account", group, account);
            }
            meterAccounts.put(meterId, account);
            return addNewResult("0", "Meter added", group, account);
        } else if ("A0005".equals(funcId)) {
            String upper = childText(data, "UMapping");
            String lower = childText(data, "LMapping");
            if (isEmpty(upper) || isEmpty(lower)) {
                return addNewResult("2", "UMapping and LMapping are needed", upper, lower);
            }
            if (!caregivers.add(upper + "\n" + lower)) {
                return addNewResult("1", "Caregiver already mapped", upper, lower);
            }
            return addNewResult("0", "Caregiver mapped", upper, lower);
        }
        return addNewResult("9", "Unknown function " + funcId, null, null);
    }

    /** Empty elements are left out: the app reads the text of every child it gets. */
    private static String addNewResult(String reCode, String reMsg, String caregiver, String cName) {
        StringBuilder sb = new StringBuilder("<AddNewResult>");
        sb.append("<ReCode>").append(reCode).append("</ReCode>");
        sb.append("<ReMsg>").append(escape(reMsg)).append("</ReMsg>");
        if (!isEmpty(caregiver)) {
            sb.append("<Caregiver>").append(escape(caregiver)).append("</Caregiver>");
        }
        if (!isEmpty(cName)) {
            sb.append("<CName>").append(escape(cName)).append("</CName>");
        }
        return sb.append("</AddNewResult>").toString();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    /** Text of the first descendant with that local name, or "" when there is none. */
    private static String childText(Element parent, String name) {
        Node node = parent.getElementsByTagNameNS("*", name).item(0);
        if (node == null) {
            node = parent.getElementsByTagName(name).item(0);
        }
        return node == null ? "" : node.getTextContent().trim();
    }

    private static Document parseXml(String xml, boolean namespaceAware) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                form.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: TeleHealthStubServer PORT [-key HEX] [METER=ACCOUNT ...]");
            System.exit(2);
        }
        byte[] key = null;
        List<String> meters = new ArrayList<String>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("-key") && i + 1 < args.length) {
                String hex = args[++i];
                key = new byte[hex.length() / 2];
                for (int j = 0; j < key.length; j++) {
                    key[j] = (byte) Integer.parseInt(hex.substring(2 * j, 2 * j + 2), 16);
                }
            } else {
                meters.add(args[i]);
            }
        }
        TeleHealthStubServer server = new TeleHealthStubServer(Integer.parseInt(args[0]), key);
        for (String meter : meters) {
            int index = meter.indexOf('=');
            server.mapMeter(meter.substring(0, index), meter.substring(index + 1));
        }
        server.start();
        System.out.println("Tele-health stand-in: upload URL http://127.0.0.1:" + server.getPort() + UPLOAD_PATH
                + ", registration http://127.0.0.1:" + server.getPort() + SOAP_PATH);
    }
}
