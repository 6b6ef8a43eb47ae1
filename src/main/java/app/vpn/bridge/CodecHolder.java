package app.vpn.bridge;

import config.CodecConfig;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Holds one shared codec, created once when the class loads.
 */
public abstract class CodecHolder {
    public static final Lazy codec;

    static {
        CodecConfig initializer = new CodecConfig(4);
        codec = LazyKt.lazy(initializer);
    }
}
