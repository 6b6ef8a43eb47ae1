/*
 * Connection phases; VpnStartTask sets the static VpnService.state to CONNECTED after startup.
 */
package app.vpn.bridge;

public enum VpnState {
    IDLE,
    CONNECTING,
    CONNECTED
}
