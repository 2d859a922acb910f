/*
 * Sends agent requests as JSON over HttpURLConnection and parses the replies with Gson into the
 * type each public method names. Every public method goes through call, which turns network
 * errors, HTTP-status errors and parse errors into a failed Result. On success, register also
 * stores the token, screen id and schedule it gets back, so that later calls are authorized.
 */
package com.ixvevo.screenagent.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Blocking JSON client for the management server: the URL is read at each call; all but register send the token. */
class ApiClient(private val prefs: PreferencesManager) {

    private val gson = Gson()

    fun register(request: RegisterRequest): Result<RegisterResponse> =
        call<RegisterResponse>("/api/agent/register", request, auth = false).onSuccess {
            prefs.authToken = it.authToken
            prefs.screenId = it.screenId
            // The schedule is optional in the reply; when it is absent, the stored on and off
            // times stay as they were.
            it.powerSchedule?.let { schedule ->
                prefs.powerScheduleOn = schedule.on
                prefs.powerScheduleOff = schedule.off
            }
        }

    fun heartbeat(request: HeartbeatRequest): Result<HeartbeatResponse> =
        call("/api/agent/heartbeat", request)

    fun sendPowerEvent(request: PowerEventRequest): Result<SimpleResponse> =
        call("/api/agent/power-events", request)

    fun getPendingCommands(): Result<List<CommandItem>> =
        call("/api/agent/commands", null)

    fun reportCommandStatus(commandId: Int, request: CommandStatusRequest): Result<SimpleResponse> =
        call("/api/agent/commands/$commandId/status", request)

    /** POSTs [body] as JSON, or GETs when there is none. */
    private inline fun <reified T> call(path: String, body: Any?, auth: Boolean = true): Result<T> = runCatching {
        val conn = URL(prefs.serverUrl + path).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Content-Type", "application/json")
            // Without a stored token, no Authorization header is sent.
            if (auth) prefs.authToken?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            // With no body, doOutput stays false, so the connection uses its default GET.
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
            }
            val code = conn.responseCode
            // A non-2xx code, e.g. 500, becomes IOException("HTTP 500"), which runCatching turns
            // into a failed Result.
            if (code !in 200..299) throw IOException("HTTP $code")
            // The reified TypeToken keeps generic arguments, so List<CommandItem> parses into
            // items rather than raw maps.
            gson.fromJson<T>(conn.inputStream.bufferedReader().use { it.readText() }, object : TypeToken<T>() {}.type)
        } finally {
            conn.disconnect()
        }
    }
}
