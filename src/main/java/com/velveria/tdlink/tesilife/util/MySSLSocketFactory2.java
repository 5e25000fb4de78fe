/*
 * An SSLSocketFactory that builds its own SSLContext and limits each socket it creates to a
 * filtered list of cipher suites. The instance initializer sets up the context once per object,
 * using a trust manager that prints each chain to standard output and leaves the check to the
 * platform's default X509TrustManager, then keeps the context's socket factory in a field. Every
 * createSocket overload delegates to that factory and passes the result to configCipherSuites,
 * which enables the suites from getCipherSuites and drops any the socket refuses.
 * getDefaultCipherSuites and getSupportedCipherSuites report the same filtered list.
 */
package com.velveria.tdlink.tesilife.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MySSLSocketFactory2 extends SSLSocketFactory {
    /**
     * These fields are set only by init; if it throws, the error is printed, factory stays null
     * and any createSocket call throws NullPointerException.
     */
    SSLContext context;
    SSLSocketFactory factory;
    String type;


    {
        // Instance initializer: runs for every new object before any constructor body, so each
        // instance has its own context.
        try {
            init();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    void init() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        type = "SSL";
        context = SSLContext.getInstance(type);

        // Certificates are still validated by the platform's default trust manager.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trusted certificate store.
        trustManagerFactory.init((KeyStore) null);
        // The first trust manager is assumed to be an X509TrustManager; any other type makes the
        // cast throw ClassCastException.
        final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

        // The wrapper adds only logging; any CertificateException from the default manager passes
        // through and fails the handshake.
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                System.out.printf("[CLIENT] chain = %s, authType = %s%n", Arrays.toString(chain), authType);
                defaultTrustManager.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // The chain is printed before validation, so rejected chains are logged too.
                System.out.printf("[SERVER] chain = %s, authType = %s%n", Arrays.toString(chain), authType);
                defaultTrustManager.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // The accepted issuers are exactly those of the default trust manager.
                return defaultTrustManager.getAcceptedIssuers();
            }
        }}, new SecureRandom());

        factory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Both methods return a new array of the filtered list, not the lists of the underlying
        // factory.
        return toArray(getCipherSuites());
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return toArray(getCipherSuites());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the existing socket s; with autoClose set, closing the returned socket
        // also closes s.
        return configCipherSuites(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return configCipherSuites(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return configCipherSuites(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configCipherSuites(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return configCipherSuites(factory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * The list is rebuilt on every call, and only entries passing isAcceptableSuite are returned,
     * in the same order.
     */
    List<String> getCipherSuites() {
        List<String> result = new ArrayList<String>();
        result.add("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA");
        result.add("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA");
        result.add("SSL_DHE_DSS_WITH_DES_CBC_SHA");
        result.add("SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA");
        result.add("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA");
        result.add("SSL_DHE_RSA_WITH_DES_CBC_SHA");
        result.add("SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA");
        result.add("SSL_DH_anon_EXPORT_WITH_RC4_40_MD5");
        result.add("SSL_DH_anon_WITH_3DES_EDE_CBC_SHA");
        result.add("SSL_DH_anon_WITH_DES_CBC_SHA");
        result.add("SSL_DH_anon_WITH_RC4_128_MD5");
        result.add("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA");
        result.add("SSL_RSA_EXPORT_WITH_RC4_40_MD5");
        result.add("SSL_RSA_WITH_3DES_EDE_CBC_SHA");
        result.add("SSL_RSA_WITH_DES_CBC_SHA");
        result.add("SSL_RSA_WITH_NULL_MD5");
        result.add("SSL_RSA_WITH_NULL_SHA");
        result.add("SSL_RSA_WITH_RC4_128_MD5");
        result.add("SSL_RSA_WITH_RC4_128_SHA");
        result.add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA");
        result.add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256");
        result.add("TLS_DHE_DSS_WITH_AES_128_GCM_SHA256");
        result.add("TLS_DHE_DSS_WITH_AES_256_CBC_SHA");
        result.add("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256");
        result.add("TLS_DHE_DSS_WITH_AES_256_GCM_SHA384");
        result.add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
        result.add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256");
        result.add("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256");
        result.add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA");
        result.add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256");
        result.add("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384");
        result.add("TLS_DH_anon_WITH_AES_128_CBC_SHA");
        result.add("TLS_DH_anon_WITH_AES_128_CBC_SHA256");
        result.add("TLS_DH_anon_WITH_AES_128_GCM_SHA256");
        result.add("TLS_DH_anon_WITH_AES_256_CBC_SHA");
        result.add("TLS_DH_anon_WITH_AES_256_CBC_SHA256");
        result.add("TLS_DH_anon_WITH_AES_256_GCM_SHA384");
        result.add("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA");
        result.add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA");
        result.add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256");
        result.add("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
        result.add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA");
        result.add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384");
        result.add("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
        result.add("TLS_ECDHE_ECDSA_WITH_NULL_SHA");
        result.add("TLS_ECDHE_ECDSA_WITH_RC4_128_SHA");
        result.add("TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA");
        result.add("TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA");
        result.add("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA");
        result.add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
        result.add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
        result.add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        result.add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA");
        result.add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384");
        result.add("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
        result.add("TLS_ECDHE_RSA_WITH_NULL_SHA");
        result.add("TLS_ECDHE_RSA_WITH_RC4_128_SHA");
        result.add("TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA");
        result.add("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA");
        result.add("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256");
        result.add("TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256");
        result.add("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA");
        result.add("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384");
        result.add("TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384");
        result.add("TLS_ECDH_ECDSA_WITH_NULL_SHA");
        result.add("TLS_ECDH_ECDSA_WITH_RC4_128_SHA");
        result.add("TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA");
        result.add("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA");
        result.add("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256");
        result.add("TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256");
        result.add("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA");
        result.add("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384");
        result.add("TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384");
        result.add("TLS_ECDH_RSA_WITH_NULL_SHA");
        result.add("TLS_ECDH_RSA_WITH_RC4_128_SHA");
        result.add("TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA");
        result.add("TLS_ECDH_anon_WITH_AES_128_CBC_SHA");
        result.add("TLS_ECDH_anon_WITH_AES_256_CBC_SHA");
        result.add("TLS_ECDH_anon_WITH_NULL_SHA");
        result.add("TLS_ECDH_anon_WITH_RC4_128_SHA");
        result.add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV");
        result.add("TLS_FALLBACK_SCSV");
        result.add("TLS_PSK_WITH_3DES_EDE_CBC_SHA");
        result.add("TLS_PSK_WITH_AES_128_CBC_SHA");
        result.add("TLS_PSK_WITH_AES_256_CBC_SHA");
        result.add("TLS_PSK_WITH_RC4_128_SHA");
        result.add("TLS_RSA_WITH_AES_128_CBC_SHA");
        result.add("TLS_RSA_WITH_AES_128_CBC_SHA256");
        result.add("TLS_RSA_WITH_AES_128_GCM_SHA256");
        result.add("TLS_RSA_WITH_AES_256_CBC_SHA");
        result.add("TLS_RSA_WITH_AES_256_CBC_SHA256");
        result.add("TLS_RSA_WITH_AES_256_GCM_SHA384");
        result.add("TLS_RSA_WITH_NULL_SHA256");

        // For example, SSL_RSA_WITH_3DES_EDE_CBC_SHA is kept, while SSL_RSA_WITH_DES_CBC_SHA is
        // dropped by the _WITH_DES_ test.
        List<String> rResult = new ArrayList<String>();

        for (int i = 0; i < result.size(); i++) {
            if (isAcceptableSuite(result.get(i))) rResult.add(result.get(i));
        }

        return rResult;
    }

    private static boolean isAcceptableSuite(String suite) {
        // Upper-casing lets the mixed-case names such as TLS_DH_anon_... match the _ANON_ test.
        // TLS_EMPTY_RENEGOTIATION_INFO_SCSV matches no test and is kept.
        String upper = suite.toUpperCase();
        return !upper.contains("_ANON_")
                && !upper.contains("_NULL_")
                && !upper.contains("_EXPORT_")
                && !upper.contains("_WITH_DES_")
                && !upper.contains("_RC4_")
                && !upper.endsWith("_MD5")
                && !upper.contains("_PSK_")
                && !upper.equals("TLS_FALLBACK_SCSV");
    }


    String[] toArray(List<String> result) {
        // The array is sized to the list, so toArray fills it in place in list order.
        String[] rResult = new String[result.size()];

        rResult = result.toArray(rResult);

        return rResult;
    }

    Set<String> toSet(List<String> result) {
        // The HashSet removes duplicates but drops list order, so suites reach the socket in hash
        // order.
        Set<String> rResult = new HashSet<String>();

        rResult.addAll(result);

        return rResult;
    }

    Socket configCipherSuites(Socket socket) {
        // Sockets that are not SSLSocket are returned unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslsocket = (SSLSocket) socket;

            Set<String> suites = toSet(getCipherSuites());

            // Drop each suite the socket rejects until the rest are accepted.
            while (suites.size() > 0)
                try {
                    // setEnabledCipherSuites throws IllegalArgumentException for a suite the
                    // socket does not support; the catch below searches the message for a suite
                    // name. If the set empties before a call succeeds, the socket keeps its own
                    // default suites.
                    sslsocket.setEnabledCipherSuites(suites.toArray(new String[suites.size()]));

                    break;
                } catch (Throwable e) {
                    String message = e.getMessage();

                    for (String cipher : suites)
                        if (message.toLowerCase().contains(cipher.toLowerCase())) {
                            // The loop must break right after removing, since continuing to
                            // iterate a HashSet changed inside a for-each would throw
                            // ConcurrentModificationException; the next while pass retries with
                            // the smaller set.
                            suites.remove(cipher);

                            System.out.printf("Cipher suite %s has been removed.%n", cipher);

                            break;
                        }
                }
        }

        return socket;
    }

}
