package app.vpn.bridge;

import config.CodecConfig;

/**
 * Holds one shared codec, created once when the class loads.
 */
public abstract class CodecHolder {
    public static final Z1.e_2 codec;

    static {
        CodecConfig initializer = new CodecConfig(4);
        codec = new Z1.e_2(initializer);
    }
}
