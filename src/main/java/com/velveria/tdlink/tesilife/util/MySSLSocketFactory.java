package com.velveria.tdlink.tesilife.util;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds the HttpClient of the web service and upload calls: http on plain sockets, https on
 * MySSLSocketFactory2's sockets (platform trust, filtered cipher suites) with host name checking.
 */
public class MySSLSocketFactory {

    /**
     * The connection and socket timeouts are taken from the given parameters.
     */
    public static HttpClient createMyHttpClient(HttpParams params) {
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new SSLConnectionSocketFactory(new MySSLSocketFactory2(),
                        SSLConnectionSocketFactory.getDefaultHostnameVerifier()))
                .build();
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(HttpConnectionParams.getConnectionTimeout(params))
                .setSocketTimeout(HttpConnectionParams.getSoTimeout(params))
                .build();
        return HttpClients.custom()
                .setConnectionManager(new PoolingHttpClientConnectionManager(registry))
                .setDefaultRequestConfig(config)
                .build();
    }
}
