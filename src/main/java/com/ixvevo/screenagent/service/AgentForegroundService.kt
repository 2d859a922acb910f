/*
 * Runs the agent as a foreground service whose single coroutine loop repeats runCycle every minute
 * on the IO dispatcher. Each cycle sets the power alarms again and registers when no token is
 * stored. It then sends a heartbeat built from memory, storage, screen and Wi-Fi readings and
 * sends power events queued while offline. When the heartbeat reports pending commands, it runs
 * them and reports their status. A failed registration or heartbeat ends that cycle early, and the
 * loop tries again a minute later; onDestroy cancels the scope, which stops the loop at its next
 * delay.
 */
package com.ixvevo.screenagent.service

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.os.PowerManager
import android.os.StatFs
import androidx.core.app.NotificationCompat
import com.ixvevo.screenagent.R
import com.ixvevo.screenagent.data.ApiClient
import com.ixvevo.screenagent.data.CommandItem
import com.ixvevo.screenagent.data.CommandStatusRequest
import com.ixvevo.screenagent.data.HeartbeatRequest
import com.ixvevo.screenagent.data.PreferencesManager
import com.ixvevo.screenagent.data.RegisterRequest
import com.ixvevo.screenagent.receiver.PowerAlarmReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Keeps the agent running: registers, sends heartbeats, runs pending commands and sets the power alarms. */
class AgentForegroundService : Service() {

    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Lazy, because the service has no usable context until it is attached, which happens after
     * field initialization.
     */
    private val prefs by lazy { PreferencesManager(this) }
    private val apiClient by lazy { ApiClient(prefs) }

    companion object {
        private const val CHANNEL_ID = "screen_agent"
        private const val CYCLE_MILLIS = 60_000L
        private const val MB = 1024L * 1024L
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Once per service, however often it is started. */
    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW)
        channel.description = getString(R.string.channel_description)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        startForeground(1, NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build())
        // The loop starts here and not in onStartCommand, so repeated starts do not add more
        // loops.
        scope.launch {
            while (true) {
                runCycle()
                delay(CYCLE_MILLIS)
            }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * and starts the loop again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun runCycle() {
        // This runs before registration, so the alarms are set even while the server cannot be
        // reached.
        PowerAlarmReceiver.scheduleAlarms(this)
        if (prefs.authToken == null) {
            val request = RegisterRequest(prefs.deviceUuid, null, prefs.deviceName, Build.MODEL,
                "Android ${Build.VERSION.RELEASE}", null, prefs.groupName)
            // Registration stores the token, so the next cycle skips this branch.
            if (apiClient.register(request).isFailure) return
        }
        // Queued events and commands are only tried after the server has answered this heartbeat.
        val heartbeat = apiClient.heartbeat(readDeviceState()).getOrElse { return }
        sendOfflinePowerEvents()
        if (heartbeat.pendingCommands > 0) {
            apiClient.getPendingCommands().getOrNull()?.forEach { runCommand(it) }
        }
    }

    private fun readDeviceState(): HeartbeatRequest {
        val memory = ActivityManager.MemoryInfo()
        getSystemService(ActivityManager::class.java).getMemoryInfo(memory)
        val disk = StatFs(Environment.getDataDirectory().path)
        @Suppress("DEPRECATION")
        val rssi = applicationContext.getSystemService(WifiManager::class.java)?.connectionInfo?.rssi
        // Sizes are whole MiB by integer division; a total of zero reports both values of that
        // pair as null.
        return HeartbeatRequest(
            prefs.deviceUuid,
            "Online",
            if (getSystemService(PowerManager::class.java).isInteractive) "ON" else "OFF",
            null, // the foreground app is not known without usage-stats access
            (memory.availMem / MB).takeIf { memory.totalMem > 0 },
            (memory.totalMem / MB).takeIf { it > 0 },
            (disk.availableBytes / MB).takeIf { disk.totalBytes > 0 },
            (disk.totalBytes / MB).takeIf { it > 0 },
            rssi?.takeIf { it > -127 } // -127: no signal known
        )
    }

    /** Sends the queued power events in order; only those not sent stay queued. */
    private fun sendOfflinePowerEvents() {
        // takeWhile stops at the first failed send, which keeps the order. Example: with queue [A,
        // B, C], A is sent and B fails, so sent = 1 and B, C are queued again.
        val sent = prefs.getOfflinePowerEvents().takeWhile { apiClient.sendPowerEvent(it).isSuccess }.size
        if (sent == 0) return
        // The queue is read again, and the sent count is dropped from its current contents.
        val rest = prefs.getOfflinePowerEvents().drop(sent)
        prefs.clearOfflinePowerEvents()
        rest.forEach { prefs.enqueueOfflinePowerEvent(it) }
    }

    private fun runCommand(command: CommandItem) {
        val status = when (command.commandType) {
            "WAKE_ON", "SLEEP_OFF" -> runCatching {
                // execute throws SecurityException when the app is not an admin, and fold turns
                // that into FAILED with its message; report itself only queues on failure.
                val details = PowerAlarmReceiver.execute(this, command.commandType)
                PowerAlarmReceiver.report(this, command.commandType, "COMMAND", details)
            }.fold({ CommandStatusRequest("COMPLETED", null) }, { CommandStatusRequest("FAILED", it.message) })
            else -> CommandStatusRequest("FAILED", "Comando no soportado: ${command.commandType}")
        }
        apiClient.reportCommandStatus(command.id, status)
    }
}
