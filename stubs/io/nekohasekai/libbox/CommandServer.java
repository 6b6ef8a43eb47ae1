// Stand-in for the libbox VPN engine bindings (outside code, not served): only what this app calls.
package io.nekohasekai.libbox;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;

// Listens on the setup port and runs the config's tun inbound through the platform.
public final class CommandServer {
    private final PlatformInterface platform;
    private ServerSocket listener;
    private InterfaceUpdateListener monitor;

    /**
     * The handler is never kept, so serviceStop or serviceReload never come from here, unlike the
     * libbox command server.
     */
    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.platform = platform;
    }

    public void start() throws Exception {
        int port = Libbox.setupOptions.commandServerListenPort;
        ServerSocket socket = new ServerSocket();
        try {
            socket.bind(new InetSocketAddress("127.0.0.1", port));
        } catch (BindException e) {
            socket.close();
            throw new Exception("listen tcp 127.0.0.1:" + port + ": bind: address already in use");
        }
        listener = socket;
    }

    /**
     * Only opens tun inbounds and reports interfaces, whereas libbox runs the whole config as a
     * service.
     */
    public void startOrReloadService(String config, OverrideOptions options) throws Exception {
        JSONArray inbounds = new JSONObject(config).optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) {
                int fd = platform.openTun(new TunOptions(inbound));
                platform.writeDebugMessage("tun fd " + fd);
            }
        }
        monitor = (name, index, expensive, constrained) ->
                platform.writeDebugMessage("default interface " + name + " index " + index);
        platform.startDefaultInterfaceMonitor(monitor);
        NetworkInterfaceIterator interfaces = platform.getInterfaces();
        while (interfaces.hasNext()) {
            platform.writeDebugMessage("interface " + interfaces.next().name);
        }
    }

    public void closeService() throws Exception {
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
        monitor = null;
    }

    public void close() throws Exception {
        if (listener != null) listener.close();
        listener = null;
    }
}
