package com.syrevex.red1rect

import android.app.Activity
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.ParcelFileDescriptor
import android.os.Looper
import android.service.quicksettings.TileService

import app.vpn.bridge.VpnState

import callback.ResultCallback

import channel.EventBridge

import java.net.DatagramSocket
import java.net.Socket
import java.util.Collections

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowTileService
import org.robolectric.shadows.ShadowVpnService

/*
 * Android's part for the tests and the start example, where Robolectric lacks it: the VPN
 * subsystem (VpnService.Builder, protect of a UDP socket) and a tile's pending-intent start.
 */

/** Protects sockets as Android does, and counts them. */
@Implements(android.net.VpnService::class)
class VpnHostShadow : ShadowVpnService() {
    companion object {
        @JvmField
        val protectedSockets: MutableList<Any> = Collections.synchronizedList(mutableListOf())
    }

    @Implementation
    override fun protect(socket: Socket): Boolean = protectedSockets.add(socket)

    @Implementation
    fun protect(socket: DatagramSocket): Boolean = protectedSockets.add(socket)

    @Implementation
    fun protect(fd: Int): Boolean = protectedSockets.add(fd)
}

/** Records the tunnel an app builds and hands back a real descriptor (a pipe). */
@Implements(android.net.VpnService.Builder::class)
class BuilderHostShadow {
    companion object {
        val addresses = mutableListOf<String>()
        val routes = mutableListOf<String>()
        val dnsServers = mutableListOf<String>()
        val disallowed = mutableListOf<String>()
        var established = 0

        fun reset() {
            listOf(addresses, routes, dnsServers, disallowed).forEach { it.clear() }
            established = 0
        }
    }

    @RealObject
    lateinit var builder: android.net.VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int) = builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String) = builder.also { dnsServers += address }

    /** Like Android, an app that is not installed can't be excluded. */
    @Implementation
    fun addDisallowedApplication(packageName: String): android.net.VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        return builder.also { disallowed += packageName }
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        established++
        val pipe = ParcelFileDescriptor.createPipe()
        pipe[1].close()
        return pipe[0]
    }
}

/** Starts the activity of a tile's pending intent, as the system UI does. */
@Implements(TileService::class)
class TileHostShadow : ShadowTileService() {
    @Implementation
    fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()
}

/** The UI side's reply to one call. */
class UiReply : ResultCallback {
    @Volatile
    var text: String? = null
    var value: Any? = null

    override fun success(result: Any?) {
        value = result
        text = "success $result"
    }

    override fun error(code: String?, message: String?, details: Any?) {
        text = "error $code $message"
    }

    override fun notImplemented() {
        text = "notImplemented"
    }
}

/**
 * Android and the absent UI around the app: launches MainActivity, sends the UI's calls over the
 * channels, runs the main looper, lets the user grant VPN consent when the app asks, and creates
 * and starts the services the app starts (destroying those that stop themselves).
 */
class AndroidHost(private val onEvent: (String) -> Unit = {}) {
    val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val services = HashMap<String, ServiceController<out Service>>()
    val activity: MainActivity

    init {
        VpnService.instance?.closeCommandServer()
        VpnService.instance = null
        VpnService.state = VpnState.IDLE
        VpnTileService.instance = null
        BuilderHostShadow.reset()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        MainActivity.eventBridge!!.setEventHandler { call, _ -> events += call.method; onEvent(call.method) }
    }

    fun call(channel: String, method: String, args: Map<String, Any?>? = null, timeoutMs: Long = 15000): UiReply {
        val reply = UiReply()
        EventBridge.find(channel)!!.call(method, args, reply)
        runUntil(timeoutMs) { reply.text != null }
        return reply
    }

    fun runUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            step()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        val consent = shadowOf(activity).nextStartedActivityForResult
        if (consent != null && consent.requestCode == 100) {
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        }
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) start(application.nextStartedService ?: break)
        services.values.removeIf { controller ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
    }

    /** A network as Android reports it, with the INTERNET capability or without. */
    fun addNetwork(netId: Int, transport: Int, internet: Boolean): Network {
        val cm = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(netId)
        cm.addNetwork(network, ShadowNetworkInfo.newInstance(null, 0, 0, true, NetworkInfo.State.CONNECTED))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        cm.setNetworkCapabilities(network, capabilities)
        return network
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent) {
        val name = intent.component!!.className
        val controller = services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, 0)
    }
}
