/*
 * Routes platform-channel method calls from the UI layer to the activity and the VPN service. The
 * mode passed at construction picks one of two command sets: mode 0 serves the update calls, and
 * any other mode serves VPN control, probing and device queries. Each branch answers through the
 * reply cast to ResultCallback. Most answer at once, while ping, pingQuic and releaseForeignVpn
 * answer later from a worker thread that is handed that callback. Unknown method names get
 * notImplemented.
 */
package app.vpn.bridge

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Environment
import android.util.Log
import com.syrevex.red1rect.MainActivity
import com.syrevex.red1rect.VpnService
import callback.ResultCallback
import channel.MethodHandler
import channel.MethodCall
import channel.Reply
import tasks.ForeignVpnTask
import widget.WidgetStore
import java.io.File

class MethodCallHandler(
    private val activity: MainActivity,
    private val mode: Int,
) : MethodHandler {

    override fun onMethodCall(call: MethodCall, reply: Reply) {
        val result = reply as ResultCallback
        when (mode) {
            0 -> when (call.method) {
                "updateDir" -> {
                    val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    // getExternalFilesDir returns null when shared storage is unavailable; then an
                    // updates folder under the cache dir is created and used, so the reply always
                    // carries a path.
                    val path = if (dir != null) dir else { val f = File(activity.getCacheDir(), "updates"); f.mkdirs(); f }
                    result.success(path.absolutePath)
                }
                "installApk" -> {
                    val filePath = call.argument<String>("path")
                    // A missing path is reported as NO_PATH instead of being passed on to
                    // installApk.
                    if (filePath == null) {
                        result.error("NO_PATH", "path missing", null)
                    } else {
                        try {
                            activity.installApk(filePath)
                            result.success(true)
                        } catch (e: Exception) {
                            Log.e("SampleVPN", "installApk: ${e.message}", e)
                            result.error("INSTALL_FAILED", e.message, null)
                        }
                    }
                }
                else -> result.notImplemented()
            }
            else -> when (call.method) {
                "status" -> {
                    // Running means only that a VpnService instance exists; no tunnel state is
                    // checked.
                    val running = VpnService.instance != null
                    result.success(if (running) "connected" else "disconnected")
                }
                "start" -> {
                    // Absent string arguments become empty strings and an absent exclusion list
                    // becomes an empty ArrayList, so the start path never receives null.
                    val config = call.argument<String>("config") ?: ""
                    val serverIp = call.argument<String>("serverIp") ?: ""
                    val title = call.argument<String>("title") ?: ""
                    val excludedApps = call.argument<List<String>>("excludedPackages")
                    val excluded = ArrayList(excludedApps ?: emptyList())
                    try {
                        // prepare returns an Intent while the user has not yet granted VPN
                        // consent, and null once consent exists.
                        val intent = android.net.VpnService.prepare(activity)
                        if (intent != null) {
                            // The start arguments are stored on MainActivity before the consent
                            // screen opens, because that screen's outcome goes back to the
                            // activity under request code 100 and not to this call.
                            MainActivity.pendingConfig = config
                            MainActivity.pendingServerIp = serverIp
                            MainActivity.pendingTitle = title
                            MainActivity.pendingExcludedPackages = excluded
                            activity.startActivityForResult(intent, 100)
                            // The caller gets permission_requested, not a connection result; the
                            // VPN has not been started here.
                            result.success("permission_requested")
                        } else {
                            // With consent already held, the tunnel starts directly, and the reply
                            // is pending because startVpn gives this call no completion signal.
                            activity.startVpn(config, serverIp, excluded, title)
                            result.success("pending")
                        }
                    } catch (e: Exception) {
                        Log.e("SampleVPN", "start error: ${e.message}", e)
                        result.error("START_ERROR", e.message ?: "Unknown error", null)
                    }
                }
                "stop" -> {
                    // Stopping is a STOP intent to the service; stopped is sent right away without
                    // waiting for the service to act.
                    val intent = Intent(activity, VpnService::class.java).apply { action = "STOP" }
                    activity.startService(intent)
                    result.success("stopped")
                }
                "ping" -> {
                    val host = call.argument<String>("host") ?: ""
                    // Defaults are port 443 and a 3000 ms budget, which PingTask shares across
                    // every network it tries.
                    val port = call.argument<Int>("port") ?: 443
                    val timeout = call.argument<Int>("timeout") ?: 3000
                    val tcp = call.argument<Boolean>("tcp")
                    if (tcp == true) {
                        // tcp == true selects the connect-only constructor (mode 1, runConnectPing).
                        // Otherwise the TLS probe runs (mode 0, runTlsProbe). The reply arrives later
                        // from the thread.
                        Thread(PingTask(activity, timeout, host, port, result)).start()
                    } else {
                        Thread(PingTask(activity, host, port, timeout, result)).start()
                    }
                }
                "pingQuic" -> {
                    val host = call.argument<String>("host") ?: ""
                    val port = call.argument<Int>("port") ?: 443
                    val timeout = call.argument<Int>("timeout") ?: 3000
                    // Unlike PingTask, QuicPingTask also receives the call itself; its reply
                    // likewise comes from the new thread.
                    Thread(QuicPingTask(call, activity, host, port, timeout, result)).start()
                }
                "getContainerPath" -> {
                    result.success(activity.getFilesDir().getAbsolutePath())
                }
                "clearWidgetData" -> {
                    // Any failure while clearing the widget preferences is swallowed, so the reply
                    // is success(null) either way.
                    runCatching {
                        val editor = WidgetStore.preferences(activity).edit()
                        editor.clear()
                        editor.apply()
                    }
                    result.success(null)
                }
                "isTv" -> {
                    val uiMode = activity.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                    val isTv = uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                    val hasLeanback = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                    // A device counts as a TV when either the current UI mode is television or the
                    // leanback feature is present.
                    result.success(isTv || hasLeanback)
                }
                "releaseForeignVpn" -> {
                    // When no other VPN is active there is nothing to release, so the answer is
                    // true at once.
                    if (!activity.isForeignVpnActive()) {
                        result.success(true)
                    } else if (android.net.VpnService.prepare(activity) != null) {
                        // VPN consent has not been granted yet.
                        result.success(false)
                    } else {
                        // With consent held, the release runs off the UI thread and ForeignVpnTask
                        // answers through result.
                        Thread(ForeignVpnTask(4, activity, result)).start()
                    }
                }
                else -> result.notImplemented()
            }
        }
    }
}
