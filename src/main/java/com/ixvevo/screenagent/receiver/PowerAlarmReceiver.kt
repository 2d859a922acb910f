/*
 * Turns the screen on or locks it when one of two scheduled alarms fires, reports each event to
 * the server, and sets the alarms again. onReceive runs execute on the spot, then scheduleAlarms,
 * then hands the network report to an IO coroutine that goAsync keeps alive. The service also
 * calls the companion's helpers for server commands, with a different trigger source.
 * scheduleAlarms reads the on and off times from preferences and uses nextTrigger to place each
 * one-shot alarm.
 */
package com.ixvevo.screenagent.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import com.ixvevo.screenagent.admin.AgentAdminReceiver
import com.ixvevo.screenagent.data.ApiClient
import com.ixvevo.screenagent.data.PowerEventRequest
import com.ixvevo.screenagent.data.PreferencesManager
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Wakes (ACTION_WAKE_ON) or locks (ACTION_SLEEP_OFF) the screen, then reports the power event. */
class PowerAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val eventType = when (intent.action) {
            ACTION_WAKE_ON -> "WAKE_ON"
            ACTION_SLEEP_OFF -> "SLEEP_OFF"
            else -> return
        }
        val app = context.applicationContext
        val details = try {
            execute(app, eventType)
        } catch (e: SecurityException) {
            e.message
        }
        scheduleAlarms(app) // sets the alarm that fired again, for its next time
        // goAsync lets the receiver outlive onReceive; finish must run once the report is done, or
        // the broadcast stays pending.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            report(app, eventType, "SCHEDULE", details)
            pending.finish()
        }
    }

    companion object {
        const val ACTION_WAKE_ON = "com.ixvevo.screenagent.ACTION_WAKE_ON"
        const val ACTION_SLEEP_OFF = "com.ixvevo.screenagent.ACTION_SLEEP_OFF"

        /** Turns the screen on (WAKE_ON) or locks it (SLEEP_OFF); returns the event's details. */
        fun execute(context: Context, eventType: String): String {
            // Any event type other than WAKE_ON takes the lock path.
            if (eventType == "WAKE_ON") {
                @Suppress("DEPRECATION")
                val flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP
                // The timeout releases the wake lock after 10 seconds; no other code here releases
                // it.
                context.getSystemService(PowerManager::class.java).newWakeLock(flags, "ScreenAgent:wake").acquire(10_000L)
                return "Pantalla encendida"
            }
            val dpm = context.getSystemService(DevicePolicyManager::class.java)
            if (!dpm.isAdminActive(ComponentName(context, AgentAdminReceiver::class.java))) { // a device owner is one too
                throw SecurityException("Sin privilegios de administrador: pantalla no bloqueada")
            }
            dpm.lockNow()
            return "Pantalla bloqueada"
        }

        /** Sends the power event, or queues it offline when that fails. Blocking. */
        fun report(context: Context, eventType: String, triggerSource: String, details: String?) {
            val prefs = PreferencesManager(context)
            val event = PowerEventRequest(prefs.deviceUuid, eventType, triggerSource, details)
            // A failed request only queues the event, so network errors do not propagate from
            // here; the service sends the queue later.
            ApiClient(prefs).sendPowerEvent(event).onFailure { prefs.enqueueOfflinePowerEvent(event) }
        }

        fun scheduleAlarms(context: Context) {
            val prefs = PreferencesManager(context)
            val alarmManager = context.getSystemService(AlarmManager::class.java)
            val now = System.currentTimeMillis()
            for ((action, time) in listOf(ACTION_WAKE_ON to prefs.powerScheduleOn, ACTION_SLEEP_OFF to prefs.powerScheduleOff)) {
                val intent = Intent(context, PowerAlarmReceiver::class.java).setAction(action)
                // Both alarms use request code 0 but differ in action, so they get separate
                // PendingIntents. UPDATE_CURRENT and set replace any earlier alarm for the same
                // PendingIntent, so repeated calls do not stack.
                val operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                alarmManager.set(AlarmManager.RTC_WAKEUP, nextTrigger(time, now), operation)
            }
        }

        /** The next "HH:mm" after now: today when still ahead, else tomorrow. */
        fun nextTrigger(time: String, now: Long): Long {
            // A value without a colon, or with non-numeric parts, throws here; parts after the
            // second are ignored.
            val (hour, minute) = time.split(":").map { it.trim().toInt() }
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = now
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            // A time equal to now counts as passed. Example: at 12:00, "16:00" gives today, +4 h,
            // while "07:00" gives tomorrow at 07:00, +19 h.
            if (calendar.timeInMillis <= now) calendar.add(Calendar.DAY_OF_YEAR, 1)
            return calendar.timeInMillis
        }
    }
}
