package app.vpn.bridge;

import config.SslContextInitializer;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Holds the TLS probe's shared SSLContext, created on first use.
 */
public abstract class SslContextHolder {
    public static final Lazy sslContext;

    static {
        sslContext = LazyKt.lazy(new SslContextInitializer(4));
    }
}
