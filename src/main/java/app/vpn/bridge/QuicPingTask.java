/*
 * Measures UDP round-trip latency to host:port by sending the caller's datagrams from the
 * "packets" argument and timing the first reply, all within one timeoutMs budget. The activity's
 * candidate networks are tried in order. A network whose attempt throws is logged and the next one
 * is tried, while a network that simply gets no reply ends the search. The result reaches the UI
 * thread through UiCallbackTask: milliseconds, -1 for no reply, or -2 for no reply while the
 * activity reports a foreign VPN.
 */
package app.vpn.bridge;

import android.net.Network;
import android.util.Log;

import callback.ResultCallback;

import channel.MethodCall;

import com.syrevex.red1rect.MainActivity;
import com.syrevex.red1rect.VpnService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class QuicPingTask implements Runnable {
    public final MethodCall options;
    public final MainActivity activity;
    public final String host;
    public final int port;
    public final int timeoutMs;
    public final ResultCallback callback;

    public QuicPingTask(MethodCall options, MainActivity activity, String host, int port, int timeoutMs, ResultCallback callback) {
        this.options = options;
        this.activity = activity;
        this.host = host;
        this.port = port;
        this.timeoutMs = timeoutMs;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Raw list; each element is cast to byte[] later, so a wrong element type throws inside
        // the try and counts as a failed network.
        List packets = options.argument("packets");
        if (packets == null) {
            packets = CollectionsKt.emptyList();
        }
        ArrayList<Network> networks = activity.candidateNetworks();
        int latencyMs;
        // Labelled block: break measured carries a real latency past the -1 assignment, and every
        // other exit reaches that assignment.
        measured: {
            if (!packets.isEmpty()) {
                // One deadline covers every network and every packet, not each one separately.
                long deadline = System.currentTimeMillis() + timeoutMs;
                InetSocketAddress address = new InetSocketAddress(host, port);
                int count = networks.size();
                int index = 0;
                while (index < count) {
                    Network network = networks.get(index);
                    index++;
                    if (System.currentTimeMillis() >= deadline) {
                        break;
                    }
                    DatagramSocket socket = null;
                    try {
                        socket = new DatagramSocket();
                        if (network != null) {
                            network.bindSocket(socket);
                        } else {
                            // keep the default-route socket outside the VPN tunnel
                            android.net.VpnService service = VpnService.instance;
                            if (service != null) {
                                service.protect(socket);
                            }
                        }
                        socket.connect(address);
                        byte[] buffer = new byte[2048];
                        // Iterates a copy of the list; the contents of buffer are never read,
                        // since only the reply's arrival time matters.
                        Iterator iterator = CollectionsKt.toList(packets).iterator();
                        int attempt = 0;
                        while (iterator.hasNext()) {
                            byte[] packet = (byte[]) iterator.next();
                            int remaining = (int) (deadline - System.currentTimeMillis());
                            if (remaining <= 0) {
                                break;
                            }
                            long sentAt = System.currentTimeMillis();
                            socket.send(new DatagramPacket(packet, packet.length, address));
                            // the first of several packets waits at most half of the remaining time
                            if (attempt == 0 && packets.size() > 1) {
                                // Example: with 1000 ms left and three packets, the first waits
                                // 500 ms and later packets get whatever remains.
                                remaining /= 2;
                            }
                            // setSoTimeout(0) would mean wait forever, so the wait is at least 1
                            // ms; for example, 1 ms left, halved to 0, becomes 1.
                            socket.setSoTimeout(Math.max(1, remaining));
                            try {
                                socket.receive(new DatagramPacket(buffer, 2048));
                            } catch (SocketTimeoutException e) {
                                attempt++;
                                continue;
                            }
                            latencyMs = (int) (System.currentTimeMillis() - sentAt);
                            break measured;
                        }
                        // no reply to any packet: stop without trying further networks
                        break;
                    } catch (Exception e) {
                        Object via = network != null ? network : "default";
                        Log.d("Red1rectVPN", "quic ping " + host + ":" + port + " via " + via + " failed: " + e.getMessage());
                    } finally {
                        // Runs on every exit, including break measured, so each socket that was
                        // opened is closed.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
            // Reached when there are no packets, no networks, an expired deadline or no reply, or
            // when every network fails.
            latencyMs = -1;
        }
        // Only a missing result is turned into -2; a measured latency is reported even while a
        // foreign VPN is active.
        int reported = latencyMs < 0 && activity.isForeignVpnActive() ? -2 : latencyMs;
        activity.runOnUiThread(new UiCallbackTask(callback, reported, 0));
    }
}
