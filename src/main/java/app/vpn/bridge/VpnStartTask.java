/*
 * Drives VPN startup as a Runnable numbered by step. Step 0 closes the old command server, sets up
 * libbox with the service's files and cache directories, starts a new CommandServer and loads
 * service.configJson. It then marks the static state CONNECTED, updates notification 1, posts a
 * "vpn_connected" event and calls onConnected. A failure whose message contains "address already
 * in use" picks a new port and posts step 1, which calls restart(); any other failure posts step
 * 2, which calls onStartFailed(). Both follow-up steps are posted to the main looper.
 */
package app.vpn.bridge;

import android.app.NotificationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syrevex.red1rect.VpnService;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.SetupOptions;

import kotlin.random.Random;
import kotlin.random.RandomKt;
import kotlin.ranges.IntRange;

public final class VpnStartTask implements Runnable {
    public final int step;
    public final VpnService service;

    public VpnStartTask(VpnService service, int step) {
        this.step = step;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.step) {
            case 0:
                {
                    try {
                        service.closeCommandServer();
                        // Blocks the running thread for 800 ms; an interruption goes to the catch
                        // below and, lacking the port message, ends in step 2.
                        Thread.sleep(800L);
                        SetupOptions options = new SetupOptions();
                        options.setBasePath(service.getFilesDir().getAbsolutePath());
                        options.setWorkingPath(service.getFilesDir().getAbsolutePath());
                        options.setTempPath(service.getCacheDir().getAbsolutePath());
                        options.setFixAndroidStack(true);
                        options.setCommandServerListenPort(VpnService.commandServerPort);
                        Libbox.setup(options);
                        (service.commandServer = new CommandServer(service, service)).start();
                        CommandServer commandServer = service.commandServer;
                        OverrideOptions overrideOptions = new OverrideOptions();
                        // Auto-redirect is on only below API level 34, so it is off on Android 14.
                        overrideOptions.setAutoRedirect(Build.VERSION.SDK_INT < 34);
                        commandServer.startOrReloadService(service.configJson, overrideOptions);
                        // The state is static, so it is shared with every other reader of
                        // VpnService.state.
                        VpnService.state = VpnState.CONNECTED;
                        service.getSystemService(NotificationManager.class)
                                .notify(1,
                                service.buildNotification("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u043e", service.title, true));
                        Log.i("Red1rectVPN", "VPN connected");
                        // Kind 2 falls into VpnStateTask's default branch, which sends
                        // "vpn_connected".
                        new Handler(Looper.getMainLooper()).post(new VpnStateTask(2));
                        service.onConnected();
                    } catch (Exception e) {
                        Log.e("Red1rectVPN", "Error starting VPN: " + e.getMessage(), e);
                        String message = e.getMessage();
                        // Case-sensitive substring check; a null message, or any other text, goes
                        // to step 2.
                        if (message != null && message.contains("address already in use")) {
                            // the command server port is taken: pick a random one and start again
                            // Stored statically so the restart posted next listens on the new
                            // port.
                            VpnService.commandServerPort = RandomKt.nextInt(Random.Default, new IntRange(10000, 20000));
                            new Handler(Looper.getMainLooper()).post(new VpnStartTask(service, 1));
                        } else {
                            new Handler(Looper.getMainLooper()).post(new VpnStartTask(service, 2));
                        }
                    }
                    return;
                }
            case 1:
                this.service.restart();
                return;
            default:
                // Covers step 2 and any other value.
                this.service.onStartFailed();
                return;
        }
    }
}
