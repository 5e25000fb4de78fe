/*
 * Stand-in for the FAQ content hosts, which can't be had here: a small HTTP server on 127.0.0.1
 * (the JDK's com.sun.net.httpserver) that serves the FAQ files the app downloads from the files of
 * one folder, a request path naming the file under that folder:
 *
 * - <folder>/content/faq_v2/<lang>/{medicine,knowledge}_state_<lang>.txt: the content's version,
 *   whose first line changes when the content does; {medicine,knowledge}_<lang>.zip: the pages
 *   (medicine/<id>.html, <id>_pic.png; knowledge/<id>.html), which DownloadFAQResource unzips into
 *   <external storage>/.ifora_hm/<lang>/;
 * - <folder>/ifora/faq_v2/<lang>/medicine_<lang>.txt: the medication list, a line a medicine
 *   ("<id>_<brand>_<generic or action time>"), read by FAQMedicationFragment;
 * - <folder>/app/faq_v2/<lang>/knowledge_<lang>.txt: the Diabetes 101 list, a line a question
 *   ("<id>_<question>"), read by FAQGeneralFragment, and the pages under it.
 *
 * A GET answers 200 with the file, or 404 when the folder holds no such file (the app then falls
 * back to English).
 *
 * Point the app at it with the preferences FAQ_HOST and FAQ_SITE_HOST = http://127.0.0.1:PORT.
 * Start: java -cp target/classes faqstub.FaqContentServer PORT FOLDER
 */
package faqstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FaqContentServer {

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File root;

    /** Port 0 takes a free port. */
    public FaqContentServer(int port, File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, the value for FAQ_HOST and FAQ_SITE_HOST. */
    public String getHost() {
        return "http://127.0.0.1:" + getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(root.getPath() + File.separator);
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else if (!found) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".zip")) {
            return "application/zip";
        } else if (name.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: FaqContentServer PORT FOLDER");
            System.exit(2);
        }
        FaqContentServer server = new FaqContentServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("FAQ content from " + server.root + " at " + server.getHost()
                + " (set FAQ_HOST and FAQ_SITE_HOST to it)");
    }
}
