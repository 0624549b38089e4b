/*
 * Builds TLS pieces that trust a given set of X.509 certificates instead of the system ones.
 * loadTrustManager parses the certificates into a fresh in-memory key store and returns the single
 * X509TrustManager made from it. createSocketFactory then wraps any trust manager in a TLS
 * SSLContext.
 */
package com.renterel.app.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslUtils {

    public static SSLSocketFactory createSocketFactory(TrustManager trustManager) {
        SSLSocketFactory result;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are given, so the factory presents no client certificate and trusts
            // only what trustManager accepts.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            result = sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    public static X509TrustManager loadTrustManager(InputStream certStream) throws GeneralSecurityException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Every certificate in the stream is read, so one resource can hold several.
        Collection<? extends Certificate> certificates = cf.generateCertificates(certStream);
        if (certificates.isEmpty()) {
            throw new IllegalArgumentException("expected non-empty set of trusted certificates");
        }

        char[] password = "password".toCharArray();
        KeyStore keyStore = createKeyStore(password);
        int index = 0;
        for (Certificate certificate : certificates) {
            // Aliases are just positions (0, 1 and so on), which keeps them unique within the
            // store.
            String certificateAlias = Integer.toString(index++);
            keyStore.setCertificateEntry(certificateAlias, certificate);
        }

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm
                ());
        keyManagerFactory.init(keyStore, password);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
                .getDefaultAlgorithm());
        // Because the store holds only these certificates, the trust manager accepts only chains
        // that lead to them.
        trustManagerFactory.init(keyStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // Exactly one X509TrustManager is expected; anything else is reported with the full array.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:"
                    + Arrays.toString(trustManagers));
        }

        X509TrustManager result = (X509TrustManager) trustManagers[0];
        return result;
    }

    private static KeyStore createKeyStore(char[] password) throws GeneralSecurityException {
        try {
            KeyStore result = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading from a null stream creates an empty store. With no stream to read, an
            // IOException is not expected, so one is raised as an AssertionError.
            result.load(null, password);
            return result;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
