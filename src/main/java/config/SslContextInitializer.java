package config;

import app.vpn.bridge.PlatformTrustManager;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import kotlin.jvm.functions.Function0;

/**
 * Lazy initializer. Kind 4 makes the TLS context of the ping probe.
 */
public final class SslContextInitializer implements Function0<Object> {
    public final int kind;

    public SslContextInitializer(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new PlatformTrustManager()}, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
