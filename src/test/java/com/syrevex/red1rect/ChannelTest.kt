package com.syrevex.red1rect

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

import widget.WidgetStore

const val UPDATE = "com.syrevex.red1rect/update"
const val VPN = "com.syrevex.red1rect/vpn"

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val host = AndroidHost()

    @Test
    fun launchRegistersBothChannels() {
        assertEquals("success disconnected", host.call(VPN, "status").text)
        assertEquals("notImplemented", host.call(UPDATE, "status").text)
        assertEquals("notImplemented", host.call(VPN, "updateDir").text)
    }

    @Test
    fun updateDirThenInstallApk() {
        val dir = File(host.call(UPDATE, "updateDir").value as String)
        assertTrue(dir.isDirectory)
        val apk = File(dir, "app.apk").apply { writeText("apk") }
        assertEquals("success true", host.call(UPDATE, "installApk", mapOf("path" to apk.path)).text)
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.syrevex.red1rect.fileprovider/downloads/app.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun installApkErrors() {
        assertEquals("error NO_PATH path missing", host.call(UPDATE, "installApk").text)
        // A file outside the FileProvider's folders can't be shared.
        val outside = host.call(UPDATE, "installApk", mapOf("path" to "/nowhere/app.apk")).text!!
        assertTrue(outside, outside.startsWith("error INSTALL_FAILED"))
    }

    @Test
    fun getContainerPath() {
        assertEquals(host.activity.filesDir.absolutePath, host.call(VPN, "getContainerPath").value)
    }

    @Test
    fun clearWidgetData() {
        WidgetStore.preferences(host.activity).edit().putString("server", "home").commit()
        assertEquals("success null", host.call(VPN, "clearWidgetData").text)
        assertTrue(WidgetStore.preferences(host.activity).all.isEmpty())
    }

    @Test
    fun isTvByUiModeOrLeanback() {
        assertEquals(false, host.call(VPN, "isTv").value)
        val uiMode = shadowOf(host.activity.getSystemService(UiModeManager::class.java))
        uiMode.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals(true, host.call(VPN, "isTv").value)
        uiMode.setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL)
        shadowOf(host.activity.packageManager).setSystemFeature("android.software.leanback", true)
        assertEquals(true, host.call(VPN, "isTv").value)
    }

    @Test
    fun releaseForeignVpn() {
        assertEquals(true, host.call(VPN, "releaseForeignVpn").value)
        val foreign = host.addNetwork(9, NetworkCapabilities.TRANSPORT_VPN, true)
        assertEquals(false, host.call(VPN, "releaseForeignVpn").value)

        ShadowVpnService.setPrepareResult(null)
        val reply = UiReply()
        channel.EventBridge.find(VPN)!!.call("releaseForeignVpn", null, reply)
        host.runUntil(5000) { BuilderHostShadow.established == 1 }
        // Android revokes the other VPN once this app has established a tunnel.
        shadowOf(host.activity.getSystemService(ConnectivityManager::class.java)).removeNetwork(foreign)
        host.runUntil(5000) { reply.text != null }
        assertEquals(true, reply.value)
    }

    @Test
    fun foreignVpnThatStaysIsNotReleased() {
        host.addNetwork(9, NetworkCapabilities.TRANSPORT_VPN, true)
        ShadowVpnService.setPrepareResult(null)
        assertEquals(false, host.call(VPN, "releaseForeignVpn").value)
        assertEquals(1, BuilderHostShadow.established)
    }
}
