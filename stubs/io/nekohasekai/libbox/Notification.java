// Stand-in for the libbox VPN engine bindings (outside code, not served): only what this app calls.
package io.nekohasekai.libbox;

public interface Notification {
}
