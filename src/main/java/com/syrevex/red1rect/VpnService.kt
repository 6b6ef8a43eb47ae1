/*
 * Runs the device tunnel as an Android VpnService and answers the libbox core's platform
 * callbacks. onStartCommand handles START, STOP and RELEASE intents; START saves the launch
 * parameters to preferences and hands the blocking start work to VpnStartTask on a new thread, and
 * onConnected, onStartFailed and restart are its entry points back into the service. The core
 * later calls openTun to build the tunnel from its TunOptions, and queries networks through
 * getInterfaces and startDefaultInterfaceMonitor. The companion fields instance and state are
 * shared with other components. stopVpn, onStartFailed and onDestroy each release the command
 * server and the tun descriptor through closeCommandServer.
 */
package com.syrevex.red1rect

import adapters.ListAdapter

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import iterators.StringIteratorAdapter

import prefs.PreferenceStore

import app.vpn.bridge.VpnStartTask
import app.vpn.bridge.VpnState
import app.vpn.bridge.VpnStateTask

class VpnService : android.net.VpnService(), CommandServerHandler, PlatformInterface {

    /**
     * instance is non-null only between onCreate and onDestroy; both fields are Volatile so that
     * writes on one thread are seen by readers on others.
     */
    companion object {
        @Volatile
        @JvmField
        var instance: VpnService? = null

        @Volatile
        @JvmField
        var state: VpnState = VpnState.IDLE

        /**
         * Not Volatile, unlike the two fields above.
         */
        @JvmField
        var commandServerPort: Int = 9876
    }

    /**
     * Cleared to null by closeCommandServer after it has been shut down.
     */
    @JvmField
    var commandServer: CommandServer? = null
    /**
     * Holds the descriptor from the last establish in openTun; closeCommandServer closes it.
     */
    private var tunDescriptor: ParcelFileDescriptor? = null

    @JvmField
    var configJson: String = ""
    private var serverIp: String = ""
    @JvmField
    var title: String = ""
    /**
     * Used by openTun as the list of disallowed apps, so START must set it before the tunnel
     * opens.
     */
    private var excludedPackages: Collection<String> = emptyList()

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /**
     * Resets state to IDLE and refreshes the tile, so a service that dies without going through
     * stopVpn still shows as disconnected.
     */
    override fun onDestroy() {
        super.onDestroy()
        closeCommandServer()
        instance = null
        state = VpnState.IDLE
        requestTileUpdate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "START" -> {
                // Missing extras become empty strings or an empty list rather than null.
                configJson = intent.getStringExtra("config") ?: ""
                serverIp = intent.getStringExtra("serverIp") ?: ""
                title = intent.getStringExtra("title") ?: ""
                excludedPackages = intent.getStringArrayListExtra("excludedPackages") ?: emptyList()

                // Запоминаем последние параметры запуска.
                if (configJson.isNotEmpty()) {
                    // A failure to persist is only logged, so connecting still goes ahead.
                    runCatching {
                        val editor = PreferenceStore.open(this).edit()
                        editor.putString("config", configJson)
                        editor.putString("serverIp", serverIp)
                        editor.putString("title", title)
                        // Stored as a set, so duplicate package names and their order are lost.
                        editor.putStringSet("excluded", excludedPackages.toSet())
                        editor.apply()
                    }.onFailure { Log.e("VpnTile", "saveLast failed: ${it.message}") }
                }

                startConnecting()
            }
            "STOP" -> {
                try {
                    // A service started through startForegroundService must call startForeground,
                    // and the STOP action from the notification is sent that way on API 26 and
                    // above; failures are only logged.
                    startForeground(1, buildNotification("Отключение...", ""))
                } catch (e: Exception) {
                    Log.e("Red1rectVPN", "startForeground(stop) failed: ${e.message}")
                }
                stopVpn()
            }
            "RELEASE" -> {
                // Establishing a tunnel of this app's own makes Android revoke another app's VPN;
                // the throwaway tunnel is closed at once.
                runCatching { Builder().setSession("Red1rect").addAddress("10.0.0.2", 32).establish()?.close() }
                    .onFailure { Log.e("Red1rectVPN", "release failed: ${it.message}") }
                // Ends the service right away; no foreground notification is shown for this
                // action.
                stopSelf()
            }
        }
        // The system will not recreate the service after killing it; reconnecting needs a new
        // START intent.
        return START_NOT_STICKY
    }

    // ===== Уведомление =====

    fun buildNotification(text: String, detail: String, withStop: Boolean = false): Notification {
        val channelId = "vpn_channel"
        // Notification channels exist only from API 26, and creating a channel that already exists
        // does not duplicate it, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = Api26Impl.newVpnChannel()
            Api26Impl.hideBadge(channel)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }

        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        // With text "Подключение..." and an empty detail, that text becomes the title and no body
        // text is set; with a non-empty detail, detail is the title and text becomes the body.
        val builder = NotificationCompat.Builder(this, channelId)
            // заголовок — detail, если он задан; иначе text
            .setContentTitle(detail.ifEmpty { text })
            .apply { if (detail.isNotEmpty()) setContentText(text) }
            .setColor(0xFFB81F18.toInt())
            .setSmallIcon(R.drawable.ic_vpn_key)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setShowWhen(false)

        if (withStop) {
            val stopIntent = Intent(this, VpnService::class.java).apply { action = "STOP" }
            // On API 26 and above the STOP intent goes through Api26Impl.getForegroundService,
            // which is why the STOP branch calls startForeground.
            val stopPi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Api26Impl.getForegroundService(this, stopIntent)
            } else {
                PendingIntent.getService(
                    this, 1,
                    stopIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }
            // The action has no icon and only fires the STOP PendingIntent built above.
            builder.addAction(NotificationCompat.Action.Builder(
                null, "Отключить", stopPi,
            ).setShowsUserInterface(true).build())
        }
        return builder.build()
    }

    // ===== Service lifecycle =====

    private fun startConnecting() {
        // CONNECTING is set before the tile refresh so that the tile reads the new state.
        state = VpnState.CONNECTING

        try {
            // Uses notification id 1, the same id as the STOP branch, so each call replaces the
            // one shown notification.
            startForeground(1, buildNotification("Подключение...", ""))
        } catch (e: Exception) {
            android.util.Log.e("Red1rectVPN", "startForeground failed: ${e.message}", e)
        }
        requestTileUpdate()

        // The start work runs off the main thread, so onStartCommand returns without blocking.
        Thread(VpnStartTask(this, 0)).start()
    }

    /** Called by VpnStartTask once the service runs. */
    fun onConnected() {
        // Only refreshes the tile; this method does not change state.
        requestTileUpdate()
    }

    /** Posted by VpnStartTask when the start failed. */
    fun onStartFailed() {
        // Releases the server and the descriptor before state becomes IDLE, then removes the
        // notification and emits the new state.
        closeCommandServer()
        state = VpnState.IDLE
        requestTileUpdate()
        stopForeground(true)
        emitState()
    }

    /** Posted by VpnStartTask after it picked another command-server port. */
    fun restart() {
        // Goes through startConnecting again, which sets CONNECTING and starts a new VpnStartTask
        // thread.
        startConnecting()
    }

    private fun stopVpn() {
        // IDLE is set first so that the tile update and the posted emitState both read the stopped
        // state.
        state = VpnState.IDLE
        closeCommandServer()
        stopForeground(true)
        stopSelf()

        // Posted to the main looper, so it runs after stopVpn returns and reports 0 unless state
        // has changed by then.
        android.os.Handler(android.os.Looper.getMainLooper()).post { emitState() }
        requestTileUpdate()
    }

    fun closeCommandServer() {
        // Each step has its own try, so a failure in one still lets the later steps run.
        try { commandServer?.closeService() } catch (e: Exception) {
            Log.e("Red1rectVPN", "closeService: ${e.message}")
        }
        try { commandServer?.close() } catch (e: Exception) {
            Log.e("Red1rectVPN", "close: ${e.message}")
        }
        commandServer = null
        try {
            tunDescriptor?.close()
            // Cleared only if close succeeds; if close throws, the field keeps its old value.
            tunDescriptor = null
        } catch (e: Exception) {
            Log.e("Red1rectVPN", "Error closing VPN interface: ${e.message}")
        }
    }

    private fun emitState() {
        // Maps CONNECTED to 2 and every other state to 0, and runs synchronously on the calling
        // thread.
        VpnStateTask(if (state == VpnState.CONNECTED) 2 else 0).run()
    }

    private fun requestTileUpdate() {
        val tileComponent = android.content.ComponentName(this, VpnTileService::class.java)
        // Asks the system to bind the tile service, then posts updateState to the main thread for
        // a tile instance that is already live.
        android.service.quicksettings.TileService.requestListeningState(this, tileComponent)
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            VpnTileService.instance?.updateState()
        }
    }

    // ===== CommandServerHandler =====

    override fun serviceStop() {
        // A stop request from the command server takes the same path as the STOP intent.
        stopVpn()
    }

    override fun serviceReload() {}

    // ===== PlatformInterface =====

    override fun localDNSTransport(): LocalDNSTransport? = null

    /**
     * Returning true makes the core hand each socket to autoDetectInterfaceControl.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun autoDetectInterfaceControl(fd: Int) {
        // protect keeps the socket's traffic out of the tunnel so the core's own connections do
        // not loop back into it; the result is only logged.
        val ok = this@VpnService.protect(fd)
        android.util.Log.d("Red1rectVPN", "protect($fd) = $ok")
    }

    override fun openTun(options: TunOptions): Int {
        // A non-null prepare intent means the user has not granted VPN consent, so the tunnel
        // cannot be built.
        if (android.net.VpnService.prepare(this) != null) {
            throw IllegalStateException("android: missing vpn permission")
        }

        val builder = Builder()
            .setSession("Red1rect")
            .setMtu(options.getMTU())

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            Api29Impl.setUnmetered(builder)
        }

        val inet4 = options.getInet4Address()
        while (inet4.hasNext()) {
            val addr = inet4.next()
            android.util.Log.d("Red1rectVPN", "addAddress: ${addr.address()}/${addr.prefix()}")
            builder.addAddress(addr.address(), addr.prefix())
        }

        val inet6 = options.getInet6Address()
        while (inet6.hasNext()) {
            val addr = inet6.next()
            builder.addAddress(addr.address(), addr.prefix())
        }

        // With auto-route on, DNS servers and routes come from the core's options; otherwise a
        // fixed default route and DNS server are used.
        if (options.getAutoRoute()) {
            // DNS
            val dnsIter = options.getDNSServerAddress()
            while (dnsIter.hasNext()) {
                builder.addDnsServer(dnsIter.next())
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                val ipv4RouteAddr = options.getInet4RouteAddress()
                if (ipv4RouteAddr.hasNext()) {
                    while (ipv4RouteAddr.hasNext()) {
                        val addr = ipv4RouteAddr.next()
                        builder.addRoute(addr.address(), addr.prefix())
                    }
                } else {
                    builder.addRoute("0.0.0.0", 0)
                }

                val ipv6RouteAddr = options.getInet6RouteAddress()
                if (ipv6RouteAddr.hasNext()) {
                    while (ipv6RouteAddr.hasNext()) {
                        val addr = ipv6RouteAddr.next()
                        builder.addRoute(addr.address(), addr.prefix())
                    }
                }
            } else {
                val ipv4RouteRange = options.getInet4RouteRange()
                if (ipv4RouteRange.hasNext()) {
                    while (ipv4RouteRange.hasNext()) {
                        val r = ipv4RouteRange.next()
                        builder.addRoute(r.address(), r.prefix())
                    }
                } else {
                    builder.addRoute("0.0.0.0", 0)
                }

                val ipv6RouteRange = options.getInet6RouteRange()
                if (ipv6RouteRange.hasNext()) {
                    while (ipv6RouteRange.hasNext()) {
                        val r = ipv6RouteRange.next()
                        builder.addRoute(r.address(), r.prefix())
                    }
                }
            }
        } else {
            // The core's DNS list is ignored here and only IPv4 traffic is routed.
            builder.addRoute("0.0.0.0", 0)
            builder.addDnsServer("1.1.1.1")
        }

        for (pkg in excludedPackages) {
            try {
                // Throws for a package that is not installed; the error is logged and that package
                // is skipped, so the others are still excluded.
                builder.addDisallowedApplication(pkg)
                android.util.Log.d("Red1rectVPN", "excluded app: $pkg")
            } catch (e: Exception) {
                android.util.Log.w("Red1rectVPN", "failed to exclude $pkg: ${e.message}")
            }
        }

        val descriptor: ParcelFileDescriptor
        try {
            // establish returns null when the app is not prepared or its VPN was revoked, which
            // becomes the exception below.
            val established = builder.establish()
            tunDescriptor = established
            descriptor = established
                ?: throw Exception("Failed to establish VPN (null - check permission)")
        } catch (e: Exception) {
            android.util.Log.e("Red1rectVPN", "establish() failed: ${e.message}", e)
            throw e
        }

        android.util.Log.d("Red1rectVPN", "openTun: fd=${descriptor.fd}")
        // Hands out the raw fd while the ParcelFileDescriptor keeps ownership, and
        // closeCommandServer closes it later.
        return tunDescriptor!!.fd
    }

    override fun writeDebugMessage(message: String) {
        Log.d("Red1rectVPN", "[sing-box] $message")
    }

    override fun useProcFS(): Boolean {
        // Reading /proc for connection owners is used only below API 29.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    }

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String?,
        sourcePort: Int,
        destinationAddress: String?,
        destinationPort: Int
    ): ConnectionOwner = throw Exception("not supported")

    override fun setSystemProxyEnabled(isEnabled: Boolean) {}

    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {}

    override fun cancelNotification(identifier: String, id: Int) {}

    override fun startNeighborMonitor(listener: NeighborUpdateListener?) {}
    override fun registerMyInterface(name: String) {}
    override fun closeNeighborMonitor(listener: NeighborUpdateListener?) {}

    /**
     * Reports the current default interface once and registers no callback, so later network
     * changes are not reported.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        if (listener == null) return
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork ?: return
            val linkProperties = cm.getLinkProperties(network) ?: return
            val interfaceName = linkProperties.interfaceName ?: return

            // до 10 попыток с паузой 100 мс, если поиск интерфейса падает с ошибкой
            for (i in 0 until 10) {
                try {
                    val iface = java.net.NetworkInterface.getByName(interfaceName)
                    if (iface != null) {
                        val index = iface.getIndex()
                        listener.updateDefaultInterface(interfaceName, index, false, false)
                        Log.d("Red1rectVPN", "updateDefaultInterface: $interfaceName index=$index")
                    }
                    break
                } catch (_: Exception) {
                    Thread.sleep(100L)
                }
            }
        } catch (e: Exception) {
            Log.e("Red1rectVPN", "startDefaultInterfaceMonitor: ${e.message}")
        }
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {}

    override fun underNetworkExtension(): Boolean = false

    override fun includeAllNetworks(): Boolean = false
    override fun readWIFIState(): WIFIState? = null
    /**
     * Includes only networks whose link properties, capabilities, interface name and matching
     * system interface all exist; any other network is skipped.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networks = cm.allNetworks
        val systemInterfaces = java.net.NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()

        val nets = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        for (network in networks) {
            val linkProperties = cm.getLinkProperties(network) ?: continue
            val networkCapabilities = cm.getNetworkCapabilities(network) ?: continue

            val interfaceName = linkProperties.interfaceName ?: continue

            // find matching system interface
            val osInterface = systemInterfaces.find { it.name == interfaceName } ?: continue

            val netInterface = io.nekohasekai.libbox.NetworkInterface()
            netInterface.setName(interfaceName)
            netInterface.setIndex(osInterface.index)

            // Reading the MTU can throw, in which case the MTU is left unset.
            try {
                netInterface.setMTU(osInterface.mtu)
            } catch (_: Throwable) {}

            // type
            netInterface.setType(when {
                // WiFi is checked first, so a network that has both WiFi and cellular transports
                // gets type 0.
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                else -> 3
            })

            // addresses with prefix length
            val addrList = osInterface.interfaceAddresses
            netInterface.setAddresses(StringIteratorAdapter(addrList.map { addr ->
                val ip = addr.address
                // Rebuilding the address from its raw bytes drops the scope id, so "fe80::1%wlan0"
                // with prefix 64 becomes "fe80::1/64".
                if (ip is java.net.Inet6Address) {
                    "${java.net.InetAddress.getByAddress(ip.address).hostAddress}/${addr.networkPrefixLength}"
                } else {
                    "${ip.hostAddress}/${addr.networkPrefixLength}"
                }
            }.iterator()))

            // DNS servers
            netInterface.setDNSServer(StringIteratorAdapter(linkProperties.dnsServers
                .mapNotNull { it.hostAddress }.iterator()))

            // interface flags
            var flags = 0
            // UP and RUNNING are set only when the network has the internet capability, not from
            // the system interface's own state.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                flags = flags or android.system.OsConstants.IFF_UP or android.system.OsConstants.IFF_RUNNING
            }
            if (osInterface.isLoopback) flags = flags or android.system.OsConstants.IFF_LOOPBACK
            if (osInterface.isPointToPoint) flags = flags or android.system.OsConstants.IFF_POINTOPOINT
            if (osInterface.supportsMulticast()) flags = flags or android.system.OsConstants.IFF_MULTICAST
            netInterface.setFlags(flags)

            // metered
            netInterface.setMetered(!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))

            Log.d("Red1rectVPN", "getInterfaces: $interfaceName")
            nets.add(netInterface)
        }

        return ListAdapter(nets, 5)
    }
    override fun clearDNSCache() {}
    override fun readSystemSSHHostKey(): String {
        error("ssh host key not supported")
    }
    /**
     * Reports the system proxy as unavailable and disabled, matching the no-op
     * setSystemProxyEnabled.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus? {
        val status = SystemProxyStatus()
        status.setAvailable(false)
        status.setEnabled(false)
        return status
    }

    override fun tailscaleHostname(): String = ""

    override fun triggerNativeCrash() {
        error("native crash not supported")
    }

    override fun connectSSHAgent(): Int {
        error("ssh agent not supported")
    }

    override fun checkPlatformShell() {
        error("platform shell not supported")
    }

    override fun openShellSession(user: PlatformUser?, command: String?, env: StringIterator?, workDir: String?, width: Int, height: Int): ShellSession {
        error("platform shell not supported")
    }

    override fun lookupSFTPServer(): String {
        error("sftp not supported")
    }

    override fun lookupUser(username: String?): PlatformUser {
        error("user lookup not supported")
    }

    override fun usePlatformBridge(): Boolean = false

    override fun createBridge(options: BridgeOptions?): BridgeSession {
        error("bridge not supported")
    }

    override fun usePlatformShell(): Boolean = false
}
