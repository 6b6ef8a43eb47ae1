/*
 * Runs the app's latency probes through AndroidHost against servers that each test opens on the
 * loopback address: a TLS server that answers with a set number of bytes, a plain listening
 * socket, and a UDP echo that answers from a chosen packet on. ping and pingQuic each send one
 * call on the VPN channel and read the reply's value as an Int. The tests treat zero or more as a
 * measured latency, -1 as a failure, and -2 as a failure while a VPN network is present. Several
 * tests also check which sockets the app protected from its own VPN.
 */
package com.syrevex.red1rect

import android.net.NetworkCapabilities

import java.io.Closeable
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

import kotlin.concurrent.thread

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

/** The probes against servers on this machine that each test starts itself. */
@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    /**
     * JUnit 4 builds a new ProbeTest for every test, so each test gets its own host and the
     * networks one test adds never reach another.
     */
    private val host = AndroidHost()
    private val loopback = InetAddress.getLoopbackAddress()
    /**
     * Port 0 lets the system pick a free port, and use closes the socket at once, keeping only the
     * number. The tests then expect nothing to be listening there.
     */
    private val closedPort = ServerSocket(0, 1, loopback).use { it.localPort }
    /**
     * Each test adds everything it opens. Closing a socket here also makes the blocked accept or
     * receive on its thread throw, which ends that thread.
     */
    private val servers = mutableListOf<Closeable>()

    @After
    fun closeServers() = servers.forEach { it.close() }

    /**
     * The probe always targets the loopback address, and tcp picks the plain TCP probe over the
     * default TLS one. A reply whose value is not an Int throws at the cast and fails the test.
     */
    private fun ping(port: Int, tcp: Boolean = false, timeout: Int = 3000) = host.call(
        VPN, "ping", mapOf("host" to loopback.hostAddress, "port" to port, "timeout" to timeout, "tcp" to tcp)
    ).value as Int

    /**
     * Sends the QUIC probe the same way. packets are the datagrams it sends, and the shorter
     * default timeout keeps the failing cases quick.
     */
    private fun pingQuic(port: Int, packets: List<ByteArray>, timeout: Int = 1000) = host.call(
        VPN, "pingQuic", mapOf("host" to loopback.hostAddress, "port" to port, "timeout" to timeout, "packets" to packets)
    ).value as Int

    /** A TLS server with the key of [store]; it answers the first request with [size] bytes. */
    private fun tlsServer(store: String, size: Int): Int {
        val password = "changeit".toCharArray()
        // The key stores are looked up beside the JVM trust store, so the run must set
        // javax.net.ssl.trustStore. If it is unset, File gets null and throws.
        val folder = File(System.getProperty("javax.net.ssl.trustStore")).parentFile
        val keys = KeyStore.getInstance("PKCS12").apply { File(folder, store).inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        // No trust managers or random source are given, so the defaults apply and the server only
        // presents its key. tlsPingFailures expects -1 when that key comes from tls-untrusted.p12.
        val server = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
            .serverSocketFactory.createServerSocket(0, 1, loopback)
        servers += server
        // The thread accepts only once, so a second probe of the same port is never served.
        // runCatching swallows what accept throws once closeServers closes the socket.
        thread(isDaemon = true) {
            runCatching {
                server.accept().use { socket ->
                    val input = socket.getInputStream()
                    // One read is taken as the request. On an SSLSocket the handshake runs inside
                    // this first read.
                    input.read(ByteArray(4096))
                    // The answer's size separates the cases. With 1000 bytes and a 1000 ms timeout
                    // tlsPingFailures expects -1, while 40000 bytes gives a latency in
                    // tlsPingMeasuresFirstByte.
                    socket.getOutputStream().apply { write(ByteArray(size)); flush() }
                    // Open until the client closes, so no unread request resets what was sent.
                    while (input.read(ByteArray(4096)) >= 0) continue
                }
            }
        }
        return server.localPort
    }

    /** A UDP server that echoes each packet from the [answerFrom]th on. */
    private fun udpResponder(answerFrom: Int): Int {
        // Binds a system-chosen port on loopback. Once closeServers closes the socket, receive
        // throws and the loop below breaks.
        val socket = DatagramSocket(0, loopback)
        servers += socket
        thread(isDaemon = true) {
            var seen = 0
            while (true) {
                val packet = DatagramPacket(ByteArray(2048), 2048)
                if (runCatching { socket.receive(packet) }.isFailure) break
                // seen counts every packet received. With answerFrom 1 every packet is echoed;
                // with 2 the first is dropped and each later one echoed; Int.MAX_VALUE never
                // answers within a test. The echo reuses the received bytes and length and goes
                // back to the sender's address.
                if (++seen >= answerFrom) socket.send(DatagramPacket(packet.data, packet.length, packet.socketAddress))
            }
        }
        return socket.localPort
    }

    @Test
    fun tlsPingMeasuresFirstByte() {
        // Any value of zero or more passes, so the exact loopback latency is never checked.
        assertTrue(ping(tlsServer("tls-server.p12", 40000)) >= 0)
    }

    @Test
    fun tlsPingFailures() {
        // Three failures each give -1: too short an answer for the timeout, a server with the
        // untrusted key store, and nothing listening.
        assertEquals(-1, ping(tlsServer("tls-server.p12", 1000), timeout = 1000))
        assertEquals(-1, ping(tlsServer("tls-untrusted.p12", 40000)))
        assertEquals(-1, ping(closedPort))
    }

    @Test
    fun tcpPing() {
        // This socket never accepts, but the system still completes a connection into its backlog
        // of 1, so the TCP connect succeeds.
        val server = ServerSocket(0, 1, loopback).also { servers += it }
        assertTrue(ping(server.localPort, tcp = true) >= 0)
        assertEquals(-1, ping(closedPort, tcp = true))
    }

    @Test
    fun quicPing() {
        val packet = byteArrayOf(0xC0.toByte(), 1, 2, 3)
        // Both cases send the same one-packet list, and only the responder differs.
        assertTrue(pingQuic(udpResponder(1), listOf(packet)) >= 0)
        // A responder that never answers, with a 300 ms budget so the failure comes fast.
        assertEquals(-1, pingQuic(udpResponder(Int.MAX_VALUE), listOf(packet), timeout = 300))
        // An empty packet list fails even though this responder would echo.
        assertEquals(-1, pingQuic(udpResponder(1), emptyList()))
    }

    @Test
    fun quicPingCountsFromTheAnsweredPacket() {
        val port = udpResponder(2)
        // With a 2000 ms budget, half is 1000 ms, so the elapsed time must reach at least 900.
        val started = System.currentTimeMillis()
        val latency = pingQuic(port, listOf(byteArrayOf(1), byteArrayOf(2)), timeout = 2000)
        // The first packet waits half the budget unanswered; the second is answered at once.
        assertTrue(System.currentTimeMillis() - started >= 900)
        // The latency counts from the second, answered packet and not from the start, so it stays
        // near zero rather than near 1000.
        assertTrue(latency in 0..500)
    }

    @Test
    fun failureIsMinusTwoOnlyWhileAnotherAppsVpnIsUp() {
        // Once a network with the VPN transport is added, both kinds of failure below give -2
        // instead of -1.
        host.addNetwork(9, NetworkCapabilities.TRANSPORT_VPN, true)
        assertEquals(-2, ping(closedPort, tcp = true))
        assertEquals(-2, pingQuic(udpResponder(1), emptyList()))

        // This app's own VPN: a failure is -1 again, and the default-route sockets bypass it.
        ShadowVpnService.setPrepareResult(null)
        // An empty inbounds list is enough to reach vpn_connected.
        host.call(VPN, "start", mapOf("config" to """{"inbounds": []}"""))
        assertTrue(host.runUntil(15000) { "vpn_connected" in host.events })
        // Cleared after the start, so the checks below see only the sockets that the two probes
        // protected.
        VpnHostShadow.protectedSockets.clear()
        assertEquals(-1, ping(closedPort, tcp = true))
        assertTrue(pingQuic(udpResponder(1), listOf(byteArrayOf(1))) >= 0)
        assertTrue(VpnHostShadow.protectedSockets.any { it is Socket })
        assertTrue(VpnHostShadow.protectedSockets.any { it is DatagramSocket })
    }

    @Test
    fun candidateNetworksAreNonVpnWithInternetThenDefault() {
        val wifi = host.addNetwork(5, NetworkCapabilities.TRANSPORT_WIFI, true)
        host.addNetwork(6, NetworkCapabilities.TRANSPORT_VPN, true)
        host.addNetwork(7, NetworkCapabilities.TRANSPORT_CELLULAR, false)
        // Only the wifi network is both non-VPN and added with true as its last argument, so the
        // list is that network followed by null, the default.
        assertEquals(listOf(wifi, null), host.activity.candidateNetworks())
    }
}
