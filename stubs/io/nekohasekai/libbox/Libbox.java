// Stand-in for the libbox VPN engine bindings (outside code, not served): only what this app calls.
package io.nekohasekai.libbox;

public final class Libbox {
    // The options of the last setup; the command server listens on their port.
    static SetupOptions setupOptions;

    private Libbox() {
    }

    public static void setup(SetupOptions options) {
        setupOptions = options;
    }
}
