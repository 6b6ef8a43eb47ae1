// Stand-in for the libbox VPN engine bindings (outside code, not served): only what this app calls.
package io.nekohasekai.libbox;

public final class OverrideOptions {
    boolean autoRedirect;

    public void setAutoRedirect(boolean autoRedirect) {
        this.autoRedirect = autoRedirect;
    }
}
