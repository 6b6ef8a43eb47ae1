package com.syrevex.red1rect

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import app.vpn.bridge.VpnState

import prefs.PreferenceStore

/**
 * Quick-settings tile: shows the VPN state, and a tap stops the VPN or starts it again with the
 * last parameters.
 */
class VpnTileService : TileService() {

    companion object {
        /** The tile while the system listens to it. */
        @JvmField
        var instance: VpnTileService? = null
    }

    override fun onStartListening() {
        super.onStartListening()
        instance = this
        updateState()
    }

    override fun onStopListening() {
        instance = null
        super.onStopListening()
    }

    fun updateState() {
        val tile = qsTile ?: return
        tile.state = if (VpnService.state == VpnState.IDLE) Tile.STATE_INACTIVE else Tile.STATE_ACTIVE
        tile.updateTile()
    }

    override fun onClick() {
        super.onClick()
        if (VpnService.state != VpnState.IDLE) {
            startService(Intent(this, VpnService::class.java).setAction("STOP"))
            return
        }
        val prefs = PreferenceStore.open(this)
        val config = prefs.getString("config", null)
        // Without saved parameters or VPN consent the app itself has to be opened.
        if (config == null || android.net.VpnService.prepare(this) != null) {
            val open = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(open)
            }
            return
        }
        MainActivity.startVpn(
            this, config, prefs.getString("serverIp", "")!!,
            ArrayList(prefs.getStringSet("excluded", emptySet())!!), prefs.getString("title", "")!!,
        )
    }
}
