/*
 * Builds the HttpClient used for web calls and supplies the socket factory it uses for https.
 * createMyHttpClient puts a plain factory for http and a new instance of this class for https into
 * a pooled connection manager, with timeouts copied from old-style HttpParams. For each https
 * connection the pool calls createSocket and then connectSocket, which connects the raw socket and
 * hands it to createLayeredSocket for the handshake and the host-name check.
 */
package com.velveria.tdlink.tesilife.util;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * The https sockets of the web service and upload calls: a plain socket is connected, then
 * MySSLSocketFactory2 layers TLS on it (platform trust, filtered cipher suites), and the host name
 * must match the certificate. The legacy org.apache.http.conn.ssl factories of the Android
 * platform are not used, as their classes clash with the HttpClient library's.
 */
public class MySSLSocketFactory implements LayeredConnectionSocketFactory {

    /**
     * Each createMyHttpClient call makes a new instance, so clients do not share this wrapper.
     */
    private final MySSLSocketFactory2 mSSLSocketFactory = new MySSLSocketFactory2();

    /**
     * HttpClient for http and https; the connection and socket timeouts come from the parameters.
     */
    public static HttpClient createMyHttpClient(HttpParams params) {
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new MySSLSocketFactory())
                .build();
        // The builder-made client takes its defaults from RequestConfig, so both timeouts are
        // moved there out of the legacy params; a 0 in either means no timeout.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(HttpConnectionParams.getConnectionTimeout(params))
                .setSocketTimeout(HttpConnectionParams.getSoTimeout(params))
                .build();
        // The pool takes the registry, so every https connection it opens goes through
        // connectSocket below.
        return HttpClients.custom()
                .setConnectionManager(new PoolingHttpClientConnectionManager(registry))
                .setDefaultRequestConfig(config)
                .build();
    }

    @Override
    public Socket createSocket(HttpContext context) throws IOException {
        return new Socket();
    }

    @Override
    public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
            InetSocketAddress localAddress, HttpContext context) throws IOException {
        // A null socket is replaced with a new one, so the method also works when no socket is
        // passed in.
        Socket sock = socket != null ? socket : createSocket(context);
        if (localAddress != null) {
            sock.bind(localAddress);
        }
        try {
            sock.connect(remoteAddress, connectTimeout);
            // With no read timeout set yet, the connect timeout is reused for reads so the
            // handshake that follows cannot block forever; e.g. connectTimeout 10000 with
            // soTimeout 0 gives a 10 s limit.
            if (connectTimeout > 0 && sock.getSoTimeout() == 0) {
                sock.setSoTimeout(connectTimeout);
            }
        } catch (IOException e) {
            // The raw socket is closed on a failed connect so it is not left open.
            sock.close();
            throw e;
        }
        // The host name, not the resolved address, is passed on because the certificate check in
        // createLayeredSocket matches against it.
        return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
    }

    @Override
    public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
        // true makes closing the TLS socket also close the underlying plain socket.
        SSLSocket sslSocket = (SSLSocket) mSSLSocketFactory.createSocket(socket, target, port, true);
        // The handshake is started here so the session holds the peer certificates before verify
        // reads them.
        sslSocket.startHandshake();
        if (!new DefaultHostnameVerifier().verify(target, sslSocket.getSession())) {
            // On a mismatch the socket is closed and the SSLPeerUnverifiedException, an
            // IOException, reaches the client as a failed connection.
            sslSocket.close();
            throw new SSLPeerUnverifiedException("Certificate does not match " + target);
        }
        return sslSocket;
    }
}
