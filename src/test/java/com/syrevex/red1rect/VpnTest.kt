/*
 * Drives VPN starts and stops through AndroidHost and VpnTileService under Robolectric. It checks
 * the reply to start, the events, VpnService.state, what BuilderHostShadow recorded for the
 * interface, the notifications, the tile's state and the saved preferences. The start helper
 * clears the earlier events and builder records, sends the arguments the UI sends, and waits for
 * the first event, so the assertions after it see a finished start.
 * ShadowVpnService.setPrepareResult(null) makes VpnService.prepare report that consent is already
 * given; without it the start asks for consent first.
 */
package com.syrevex.red1rect

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.service.quicksettings.Tile

import app.vpn.bridge.VpnState

import io.nekohasekai.libbox.InterfaceUpdateListener

import java.net.InetAddress
import java.net.ServerSocket

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

import prefs.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val host = AndroidHost()
    /**
     * onStartListening runs once when the field is set, so the tile is listening and its
     * qsTile.state follows the service in every test.
     */
    private val tile = Robolectric.buildService(VpnTileService::class.java).create().get().apply { onStartListening() }
    private val app = host.activity.application

    /**
     * The tun members are pasted inside the tun inbound's object, so callers pass them without
     * braces.
     */
    private fun config(tun: String) = """{"inbounds": [{"type": "mixed"}, {"type": "tun", $tun}]}"""

    /**
     * An IPv4 and an IPv6 tun address, auto_route, and two route_address prefixes.
     * startWithConsentConnects finds them again as the builder's addresses and routes.
     */
    private val fullConfig = config(
        """"address": ["172.19.0.1/30", "fdfe:dcba:9876::1/126"], "mtu": 1400, "auto_route": true,
        "route_address": ["10.0.0.0/8", "fd00::/8"]"""
    )

    /** A start as the UI sends it; waits for the event that tells how it ended. */
    private fun start(config: String = fullConfig, excluded: List<String> = emptyList()): Any? {
        // Cleared first, so the wait below ends on this start's own event and not on one left over
        // from before.
        host.events.clear()
        BuilderHostShadow.reset()
        val args = mapOf("config" to config, "serverIp" to "vpn.test", "title" to "Home", "excludedPackages" to excluded)
        val reply = host.call(VPN, "start", args).value
        // runUntil gives false when no event comes within 15 s, and that fails the test here.
        assertTrue(host.runUntil(15000) { host.events.isNotEmpty() })
        return reply
    }

    private fun connectedNotification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)

    private fun title(notification: Notification) = notification.extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun startWithConsentConnects() {
        ShadowVpnService.setPrepareResult(null)
        // start replies pending before the connection exists, and the outcome arrives as an event.
        // Of the two excluded names, the one not installed never reaches the disallowed list.
        assertEquals("pending", start(excluded = listOf(app.packageName, "org.not.installed")))
        assertEquals(listOf("vpn_connected"), host.events)
        assertEquals(VpnState.CONNECTED, VpnService.state)
        assertEquals("success connected", host.call(VPN, "status").text)

        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), BuilderHostShadow.addresses)
        assertEquals(listOf("10.0.0.0/8", "fd00::/8"), BuilderHostShadow.routes)
        assertEquals(listOf("172.19.0.2"), BuilderHostShadow.dnsServers)
        assertEquals(listOf(app.packageName), BuilderHostShadow.disallowed)

        // The notification given to startForeground while connecting has its own title. The
        // connected notification below is a separate one, with the start's title and a single
        // action.
        assertEquals("Подключение...", title(shadowOf(VpnService.instance).lastForegroundNotification))
        val connected = connectedNotification()
        assertEquals("Home", title(connected))
        assertEquals("Подключено", connected.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Отключить", connected.actions.single().title)
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        // The start's config is saved under config, the same key the tile tests fill in by hand.
        assertEquals(fullConfig, PreferenceStore.open(app).getString("config", null))
    }

    @Test
    fun startWithoutConsentAsksFirst() {
        // Without prepare returning null, consent is needed first, so the reply is
        // permission_requested and the config waits in MainActivity.pendingConfig.
        assertEquals("permission_requested", start())
        assertEquals(fullConfig, MainActivity.pendingConfig)
        // The host granted consent (request 100), and the parked start went on.
        assertEquals(listOf("vpn_connected"), host.events)
        assertEquals(VpnState.CONNECTED, VpnService.state)
    }

    @Test
    fun stopDisconnects() {
        ShadowVpnService.setPrepareResult(null)
        start()
        host.events.clear()
        // stop replies at once, while the disconnect event comes later, hence the wait.
        assertEquals("success stopped", host.call(VPN, "stop").text)
        assertTrue(host.runUntil(5000) { "vpn_disconnected" in host.events })
        assertEquals(VpnState.IDLE, VpnService.state)
        // Once the service has stopped, its instance is cleared.
        assertEquals(null, VpnService.instance)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        // The command server's port is free again.
        ServerSocket(VpnService.commandServerPort, 1, InetAddress.getLoopbackAddress()).close()
    }

    @Test
    fun takenCommandPortRetriesOnAnother() {
        ShadowVpnService.setPrepareResult(null)
        // Takes the default command port before the start. use closes it only after start has
        // returned, so the whole start sees it taken and still connects on another port between
        // 10000 and 20000.
        val taken = ServerSocket(VpnService.commandServerPort, 1, InetAddress.getLoopbackAddress())
        taken.use { start() }
        assertEquals(listOf("vpn_connected"), host.events)
        assertTrue(VpnService.commandServerPort in 10000..20000 && VpnService.commandServerPort != taken.localPort)
    }

    @Test
    fun badConfigFallsBackToIdle() {
        ShadowVpnService.setPrepareResult(null)
        // Even a config that is not JSON ends with an event, vpn_disconnected, and the service
        // gives up its foreground state.
        start("not json")
        assertEquals(listOf("vpn_disconnected"), host.events)
        assertEquals(VpnState.IDLE, VpnService.state)
        assertTrue(shadowOf(VpnService.instance).isForegroundStopped)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun routesWithoutRouteAddressOrAutoRoute() {
        ShadowVpnService.setPrepareResult(null)
        start(config(""""address": "172.19.0.1/30", "auto_route": true"""))
        assertEquals(listOf("0.0.0.0/0"), BuilderHostShadow.routes)
        assertEquals(listOf("172.19.0.2"), BuilderHostShadow.dnsServers)

        start(config(""""address": "172.19.0.1/30", "route_address": ["10.0.0.0/8"]"""))
        assertEquals(listOf("0.0.0.0/0"), BuilderHostShadow.routes)
        assertEquals(listOf("1.1.1.1"), BuilderHostShadow.dnsServers)
    }

    @Test
    fun tileOpensAppWithoutSavedStartOrConsent() {
        // With no saved config, a click only opens MainActivity.
        tile.onClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        PreferenceStore.open(app).edit().putString("config", fullConfig).commit()
        // A saved config is not enough while consent is missing: the tile still opens the activity
        // and starts no service.
        tile.onClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(null, shadowOf(app).peekNextStartedService())
    }

    @Test
    fun tileStartsWithSavedStartAndStops() {
        // The tile starts from what these keys hold. The saved title reaches the notification, and
        // the excluded set becomes the disallowed list.
        PreferenceStore.open(app).edit().putString("config", fullConfig).putString("title", "Saved")
            .putStringSet("excluded", setOf(app.packageName)).commit()
        ShadowVpnService.setPrepareResult(null)
        tile.onClick()
        assertTrue(host.runUntil(15000) { "vpn_connected" in host.events })
        assertEquals("Saved", title(connectedNotification()))
        assertEquals(listOf(app.packageName), BuilderHostShadow.disallowed)
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        // A second click while connected stops the VPN and sets the tile inactive again.
        tile.onClick()
        assertTrue(host.runUntil(5000) { "vpn_disconnected" in host.events })
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun platformCallbacks() {
        ShadowVpnService.setPrepareResult(null)
        start()
        val service = VpnService.instance!!
        service.autoDetectInterfaceControl(42)
        // The descriptor is recorded exactly as passed.
        assertTrue(42 in VpnHostShadow.protectedSockets)

        // The active network (0) on the loopback interface.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { interfaceName = "lo" })
        var reported: String? = null
        // reported is checked right after this call with no wait, so the listener must already
        // have been called with lo during the call.
        service.startDefaultInterfaceMonitor(InterfaceUpdateListener { name, _, _, _ -> reported = name })
        assertEquals("lo", reported)
        assertTrue(service.getInterfaces().hasNext())
        assertNotNull(service.getSystemProxyStatus())
        // Both calls are expected to throw, whatever arguments they get.
        assertFalse(runCatching { service.findConnectionOwner(6, null, 0, null, 0) }.isSuccess)
        assertFalse(runCatching { service.readSystemSSHHostKey() }.isSuccess)

        host.events.clear()
        // serviceStop ends the VPN the same way the stop call does, with vpn_disconnected and the
        // idle state.
        service.serviceStop()
        assertTrue(host.runUntil(5000) { "vpn_disconnected" in host.events })
        assertEquals(VpnState.IDLE, VpnService.state)
    }
}
