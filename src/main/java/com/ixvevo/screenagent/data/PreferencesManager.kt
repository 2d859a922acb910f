/*
 * Stores the agent's device identity, server URL, auth credentials, power schedule times and a
 * queue of offline power events in one private SharedPreferences file, and returns defaults for
 * keys that are missing. Every setter writes through apply(), so later reads from the same prefs
 * see the new value at once while the disk write happens in the background. The offline queue is
 * kept as one JSON string that is rewritten in full on each enqueue. The three queue methods are
 * synchronized on this instance, so their read-modify-write steps do not interleave within one
 * object.
 */
package com.ixvevo.screenagent.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

class PreferencesManager(context: Context) {

    /**
     * The file name is fixed, so every instance opened from the same app context reads and writes
     * the same stored values.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("eis_screen_agent_prefs", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_DEVICE_UUID = "device_uuid"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_SCREEN_ID = "screen_id"
        private const val KEY_POWER_ON = "power_schedule_on"
        private const val KEY_POWER_OFF = "power_schedule_off"
        private const val KEY_DEVICE_NAME = "device_name"
        private const val KEY_GROUP_NAME = "group_name"
        private const val KEY_OFFLINE_POWER_EVENTS = "offline_power_events"

        // Defaults
        const val DEFAULT_SERVER_URL = "https://mdm.screenagent.example"
        const val DEFAULT_POWER_ON = "07:00"
        const val DEFAULT_POWER_OFF = "16:00"
    }

    // Generated and stored on first access if missing or blank
    var deviceUuid: String
        get() {
            var uuid = prefs.getString(KEY_DEVICE_UUID, null)
            // A blank stored value counts as missing and is replaced too; the new UUID is saved,
            // so later reads return the same one.
            if (uuid.isNullOrBlank()) {
                uuid = UUID.randomUUID().toString()
                prefs.edit().putString(KEY_DEVICE_UUID, uuid).apply()
            }
            return uuid
        }
        set(value) = prefs.edit().putString(KEY_DEVICE_UUID, value).apply()

    var serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL
        set(value) {
            // Strip trailing slash if present
            val cleanUrl = value.trim().removeSuffix("/")
            prefs.edit().putString(KEY_SERVER_URL, cleanUrl).apply()
        }

    var authToken: String?
        get() = prefs.getString(KEY_AUTH_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_AUTH_TOKEN, value).apply()

    var screenId: Int
        get() = prefs.getInt(KEY_SCREEN_ID, -1)
        set(value) = prefs.edit().putInt(KEY_SCREEN_ID, value).apply()

    var powerScheduleOn: String
        get() = prefs.getString(KEY_POWER_ON, DEFAULT_POWER_ON) ?: DEFAULT_POWER_ON
        set(value) = prefs.edit().putString(KEY_POWER_ON, value).apply()

    var powerScheduleOff: String
        get() = prefs.getString(KEY_POWER_OFF, DEFAULT_POWER_OFF) ?: DEFAULT_POWER_OFF
        set(value) = prefs.edit().putString(KEY_POWER_OFF, value).apply()

    var deviceName: String
        get() = prefs.getString(KEY_DEVICE_NAME, Build.MODEL) ?: Build.MODEL
        set(value) = prefs.edit().putString(KEY_DEVICE_NAME, value).apply()

    var groupName: String
        get() = prefs.getString(KEY_GROUP_NAME, "General") ?: "General"
        set(value) = prefs.edit().putString(KEY_GROUP_NAME, value).apply()

    fun clearAuth() {
        // Both keys go in one edit, so afterwards authToken reads null and screenId reads -1; the
        // UUID, URL, name, group and schedule are kept.
        prefs.edit()
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_SCREEN_ID)
            .apply()
    }

    @Synchronized
    fun enqueueOfflinePowerEvent(event: PowerEventRequest) {
        // Builds on whatever getOfflinePowerEvents can parse; if the stored JSON is unreadable,
        // the queue restarts from empty and the old content is overwritten.
        val currentEvents = getOfflinePowerEvents().toMutableList()
        currentEvents.add(event)
        // The whole list is serialized again, so each write grows with the queue length.
        prefs.edit().putString(KEY_OFFLINE_POWER_EVENTS, Gson().toJson(currentEvents)).apply()
    }

    @Synchronized
    fun getOfflinePowerEvents(): List<PowerEventRequest> {
        val jsonString = prefs.getString(KEY_OFFLINE_POWER_EVENTS, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<PowerEventRequest>>() {}.type
            // A stored JSON "null" makes fromJson return null, which maps to an empty list.
            Gson().fromJson(jsonString, type) ?: emptyList()
        } catch (e: Exception) {
            // Malformed JSON is swallowed here and reads as an empty queue.
            emptyList()
        }
    }

    @Synchronized
    fun clearOfflinePowerEvents() {
        // Removing the key makes the next read return an empty list.
        prefs.edit().remove(KEY_OFFLINE_POWER_EVENTS).apply()
    }
}
