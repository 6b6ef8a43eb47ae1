// Stand-in for the libbox VPN engine bindings (outside code, not served): only what this app calls.
package io.nekohasekai.libbox;

/**
 * Setters here only store the values, with no getters, unlike the gomobile-generated libbox class,
 * which also offers getters.
 */
public final class SetupOptions {
    String basePath;
    String workingPath;
    String tempPath;
    boolean fixAndroidStack;
    int commandServerListenPort;

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setWorkingPath(String workingPath) {
        this.workingPath = workingPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public void setFixAndroidStack(boolean fixAndroidStack) {
        this.fixAndroidStack = fixAndroidStack;
    }

    public void setCommandServerListenPort(int commandServerListenPort) {
        this.commandServerListenPort = commandServerListenPort;
    }
}
