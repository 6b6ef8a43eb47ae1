/*
 * Measures whether host:port is reachable, working on a worker thread and trying each network from
 * MainActivity.candidateNetworks in turn until one succeeds or the shared timeout runs out. Mode 0
 * runs a TLS probe that reports the time to the first response byte, and only once 32 KB have been
 * received. Mode 1 times a bare TCP connect. Both report -1 on failure, or -2 when the failure
 * happens while another VPN is active, and hand the value to the UI thread through UiCallbackTask.
 */
package app.vpn.bridge

import android.net.Network
import android.os.Build
import com.syrevex.red1rect.MainActivity
import com.syrevex.red1rect.VpnService
import callback.ResultCallback
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * The primary constructor is private; the two public constructors differ only in argument order,
 * and that order is what picks the mode.
 */
class PingTask private constructor(
    private val mode: Int,
    private val activity: MainActivity,
    private val port: Int,
    private val host: String,
    private val timeout: Int,
    private val callback: ResultCallback,
) : Runnable {

    constructor(activity: MainActivity, host: String, port: Int, timeout: Int, callback: ResultCallback)
        : this(0, activity, port, host, timeout, callback)

    constructor(activity: MainActivity, timeout: Int, host: String, port: Int, callback: ResultCallback)
        : this(1, activity, port, host, timeout, callback)

    override fun run() {
        if (this.mode == 0) runTlsProbe() else runConnectPing()
    }

    private fun runTlsProbe() {
        // The deadline is fixed once, so with a timeout of 3000 a first network that uses 2500 ms
        // leaves only 500 ms for the next.
        val deadline = System.currentTimeMillis() + this.timeout
        var result = -1
        for (net in this.activity.candidateNetworks()) {
            if (((deadline - System.currentTimeMillis()).toInt()) <= 0) break
            // A failed TCP connect moves on to the next network; any other outcome ends the loop.
            result = tcpTlsProbe(net, deadline) ?: continue
            break
        }
        if (result < 0) {
            // -2 marks a failed probe while another VPN is active.
            if (this.activity.isForeignVpnActive()) result = -2
        }
        this.activity.runOnUiThread(UiCallbackTask(callback, result, 1))
    }

    /**
     * A given Network binds the socket through that network's own factory. With null, a plain
     * socket is protected through the running VPN service, when there is one, so its traffic
     * bypasses the tunnel.
     */
    private fun openSocket(net: Network?): Socket =
        if (net != null) net.socketFactory.createSocket()
        else Socket().also { VpnService.instance?.protect(it) }

    /**
     * TCP connect, TLS handshake with www.microsoft.com as SNI, then an HTTP-GET drain loop.
     *
     * Returns the time to the first response byte, -1 when the probe doesn't complete,
     * or null when the TCP connect fails.
     */
    private fun tcpTlsProbe(net: Network?, deadline: Long): Int? {
        var tcp: Socket? = null
        try {
            // 1. TCP connect within the remaining budget
            tcp = openSocket(net)
            // The connect is bounded by whatever is left of the overall deadline, not by the full
            // timeout.
            tcp.connect(InetSocketAddress(host, port), ((deadline - System.currentTimeMillis()).toInt()))
        } catch (e: Exception) {
            android.util.Log.d("SampleVPN", "realPing ${host}:$port via ${net ?: "default"}: connect failed: ${e.message}")
            closeQuietly(tcp)
            return null
        }
        var tls: SSLSocket? = null
        try {
            // 2. TLS handshake presenting www.microsoft.com as SNI.
            val sslCtx = SslContextHolder.sslContext.value as SSLContext
            // The TLS socket is layered over the already connected TCP socket with autoClose true,
            // so closing tls also closes tcp.
            tls = sslCtx.socketFactory.createSocket(
                tcp, host, port, true,
            ) as SSLSocket
            val params = tls.sslParameters
            // The SNI carries a fixed name in place of host.
            params.serverNames = listOf(SNIHostName("www.microsoft.com"))
            if (Build.VERSION.SDK_INT >= 29) {
                // Setting ALPN is guarded because SSLParameters.setApplicationProtocols exists on
                // Android only from API 29.
                params.applicationProtocols = arrayOf("http/1.1")
            }
            tls.sslParameters = params
            val tlsTimeout = (deadline - System.currentTimeMillis()).toInt()
            // soTimeout is clamped to at least 1 ms because a value of 0 would mean waiting
            // forever.
            tls.soTimeout = if (tlsTimeout < 1) 1 else tlsTimeout
            tls.startHandshake()

            // 3. Send 24 pipelined GETs and read up to 32 KB, resending them
            //    whenever another 8 KB boundary is crossed.
            val payload = java.lang.StringBuilder(1944)
            // Each request block is 16+25+25+15 = 81 bytes, so 24 blocks make 1944 bytes, which
            // matches the builder's capacity.
            for (i in 0 until 24) {
                payload.append("GET / HTTP/1.1\r\n")
                payload.append("Host: www.microsoft.com\r\n")
                payload.append("User-Agent: Mozilla/5.0\r\n")
                payload.append("Accept: */*\r\n\r\n")
            }
            val request = payload.toString().toByteArray(Charsets.UTF_8)

            val out = tls.outputStream
            val `in` = tls.inputStream
            val scan = ByteArray(65536)
            val ceiling = 32768
            // firstByteMs is measured from here, just before the first write, so it covers both
            // sending the request and the server's response.
            val start = System.currentTimeMillis()
            var firstByteMs = -1
            var drained = 0

            out.write(request)
            out.flush()
            while (drained < ceiling) {
                val remain = (deadline - System.currentTimeMillis()).toInt()
                if (remain <= 0) break
                // Each read waits only for the time left until the deadline.
                tls.soTimeout = remain
                val n = `in`.read(scan)
                if (n < 0) break
                if (firstByteMs < 0) {
                    firstByteMs = (System.currentTimeMillis() - start).toInt()
                }
                val next = drained + n
                // Reaching the 32 KB ceiling ends the loop before any resend.
                if (next >= ceiling) {
                    drained = next
                    break
                }
                // For example, drained 6000 plus n 4000 gives next 10000; 6000/8192 is 0 and
                // 10000/8192 is 1, so a boundary was crossed and the GETs are written again.
                val outOld = drained / 8192
                val outNew = next / 8192
                if (outOld != outNew) {
                    out.write(request)
                    out.flush()
                }
                drained = next
            }

            // Only a full 32 KB drain counts as success; an early EOF or the deadline yields -1
            // even when bytes did arrive.
            if (drained >= ceiling) {
                android.util.Log.d("SampleVPN", "realPing ${host}:$port = ${firstByteMs}ms (net=${net ?: "default"})")
                return firstByteMs
            }
            return -1
        } catch (e: Exception) {
            android.util.Log.d("SampleVPN", "realPing ${host}:$port via ${net ?: "default"}: ${e.message}")
            return -1
        } finally {
            // Both sockets are closed on every path, including the successful return.
            closeQuietly(tls)
            closeQuietly(tcp)
        }
    }

    private fun connectPing(net: Network?, remaining: Int): Int {
        var socket: Socket? = null
        try {
            socket = openSocket(net)
            val start = System.currentTimeMillis()
            // The measured rtt covers only the connect call, which is bounded by the remaining
            // budget.
            socket.connect(InetSocketAddress(this.host, this.port), remaining)
            val rtt = (System.currentTimeMillis() - start).toInt()
            android.util.Log.d("SampleVPN", "ping ${this.host}:${this.port} = ${rtt}ms (net=${net ?: "default"})")
            closeQuietly(socket)
            return rtt
        } catch (e: Exception) {
            android.util.Log.d("SampleVPN", "ping ${this.host}:${this.port} via ${net ?: "default"} failed: ${e.message}")
            if (socket != null) {
                try {
                    socket.close()
                } catch (_: Exception) {
                }
            }
            return -1
        } catch (t: Throwable) {
            closeQuietly(socket)
            throw t
        }
    }

    private fun closeQuietly(s: Socket?) {
        try {
            s?.close()
        } catch (_: Exception) {
        }
    }

    private fun runConnectPing() {
        val deadline = System.currentTimeMillis() + this.timeout
        var rtt = -1
        for (net in this.activity.candidateNetworks()) {
            val remaining = (deadline - System.currentTimeMillis()).toInt()
            if (remaining <= 0) break
            rtt = connectPing(net, remaining)
            // The first non-negative rtt wins, and later networks are not tried.
            if (rtt >= 0) break
        }
        // Same -2 marker as runTlsProbe.
        if (rtt < 0 && this.activity.isForeignVpnActive()) rtt = -2
        this.activity.runOnUiThread(UiCallbackTask(this.callback, rtt, 2))
    }
}
