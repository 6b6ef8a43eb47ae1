/*
 * Implements X509TrustManager by forwarding each client check, server check and accepted-issuers
 * query to the platform's default X509TrustManager. That manager is looked up once, when the
 * instance is built. If no such manager exists or the factory fails, construction throws
 * IllegalStateException.
 */
package app.vpn.bridge;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Checks certificates against the platform's default trust store.
public final class PlatformTrustManager implements X509TrustManager {
    /**
     * Filled during construction, so a failed lookup surfaces from the constructor rather than
     * from a later certificate check.
     */
    private final X509TrustManager platform = platformTrustManager();

    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the system's default trust anchors.
            factory.init((KeyStore) null);
            // Only the first X509TrustManager is used; any other managers returned are ignored.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        platform.checkClientTrusted(certificates, authType);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        platform.checkServerTrusted(certificates, authType);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }
}
