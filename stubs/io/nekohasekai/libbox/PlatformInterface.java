// Stand-in for the libbox VPN engine bindings (outside code, not served): only what this app calls.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    LocalDNSTransport localDNSTransport();

    boolean usePlatformAutoDetectInterfaceControl();

    void autoDetectInterfaceControl(int fd) throws Exception;

    int openTun(TunOptions options) throws Exception;

    void writeDebugMessage(String message);

    boolean useProcFS();

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort) throws Exception;

    void setSystemProxyEnabled(boolean isEnabled) throws Exception;

    void sendNotification(Notification notification) throws Exception;

    void cancelNotification(String identifier, int id) throws Exception;

    void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    void registerMyInterface(String name);

    void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    WIFIState readWIFIState();

    NetworkInterfaceIterator getInterfaces() throws Exception;

    void clearDNSCache();

    String readSystemSSHHostKey() throws Exception;

    SystemProxyStatus getSystemProxyStatus() throws Exception;

    String tailscaleHostname();

    void triggerNativeCrash() throws Exception;

    int connectSSHAgent() throws Exception;

    void checkPlatformShell() throws Exception;

    ShellSession openShellSession(PlatformUser user, String command, StringIterator env, String workDir,
                                  int width, int height) throws Exception;

    String lookupSFTPServer() throws Exception;

    PlatformUser lookupUser(String username) throws Exception;

    boolean usePlatformBridge();

    BridgeSession createBridge(BridgeOptions options) throws Exception;

    boolean usePlatformShell();
}
