/*
 * Robolectric tests drive MainActivity, PowerAlarmReceiver, the offboarding path and
 * AgentForegroundService against a MockWebServer. They then check stored preferences, views,
 * toasts, alarms, wake locks and the keyguard. Top-level helpers idle the main looper while
 * background coroutines run, make the app device owner and accept the latest confirmation dialog;
 * ShadowDpmWithClear makes clearing the owner take effect. RunApp is a driver rather than a check:
 * it starts the activity and service from system properties, presses named buttons and prints the
 * resulting state.
 */
package com.ixvevo.screenagent

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.app.KeyguardManager
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.google.gson.JsonParser
import com.ixvevo.screenagent.admin.AgentAdminReceiver
import com.ixvevo.screenagent.data.PowerEventRequest
import com.ixvevo.screenagent.data.PreferencesManager
import com.ixvevo.screenagent.receiver.PowerAlarmReceiver
import com.ixvevo.screenagent.service.AgentForegroundService
import com.ixvevo.screenagent.ui.MainActivity
import java.util.Calendar
import java.util.Date
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The host's part of clearDeviceOwnerApp, which Robolectric 4.18.1 leaves a no-op. */
@Implements(DevicePolicyManager::class)
class ShadowDpmWithClear : ShadowDevicePolicyManager() {
    @Implementation
    protected fun clearDeviceOwnerApp(packageName: String?) {
        // Resetting the shadow's static owner makes isDeviceOwnerApp return false afterwards,
        // which offboarding needs in order to report success.
        ReflectionHelpers.setStaticField(ShadowDevicePolicyManager::class.java, "deviceOwner", null)
    }
}

/** Runs the main looper, while background work goes on, until [done] or for [millis]. */
fun runLooper(millis: Long, done: () -> Boolean = { false }): Boolean {
    // Polls on wall-clock time: done is checked after each idle, about every 50 ms. With the
    // default done, it always waits the full time and returns false.
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        // Idling runs callbacks posted to the main thread by background work.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}

/**
 * The shadow then also reports the admin as active, which lets SLEEP_OFF lock the screen in these
 * tests.
 */
fun becomeOwner(app: Application) = shadowOf(app.getSystemService(DevicePolicyManager::class.java))
    .setDeviceOwner(ComponentName(app, AgentAdminReceiver::class.java))

fun confirm() {
    (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun keyguardLocked(app: Application) = app.getSystemService(KeyguardManager::class.java).isKeyguardLocked

@RunWith(RobolectricTestRunner::class)
class ScreenAgentTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferencesManager(app)
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, and the stored
     * URL points at its root before any activity starts.
     */
    private val server = MockWebServer().also { prefs.serverUrl = it.url("/").toString() }

    @After
    fun stopServer() = server.shutdown()

    private fun launch(intent: Intent = Intent()) =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().get()

    private fun MainActivity.view(id: Int) = findViewById<TextView>(id)

    private fun MainActivity.press(id: Int) = view(id).performClick()

    private fun MainActivity.awaitLog(line: String) = assertTrue(runLooper(5000) { view(R.id.tvLogs).text.contains(line) })

    /**
     * Responses are served in the order they were enqueued, one per request, with status 200.
     */
    private fun reply(body: String) = server.enqueue(MockResponse().setBody(body))

    /**
     * readUtf8 consumes the recorded body, so json can read only one key per request.
     */
    private fun RecordedRequest.json(key: String) = JsonParser.parseString(body.readUtf8()).asJsonObject[key].asString

    @Test
    fun launchExtraAsksThenStoresUrlClearsAuthAndScreenShowsState() {
        val uuid = prefs.deviceUuid
        prefs.authToken = "old-token"
        prefs.screenId = 4
        val activity = launch(Intent().putExtra("server_url", " http://localhost:9/ "))
        // The extra only takes effect after the dialog is confirmed; until then the old token
        // stays.
        assertEquals("old-token", prefs.authToken)
        confirm()

        // Confirming trims the spaces and the trailing slash, clears the token and resets screenId
        // to -1.
        assertEquals("http://localhost:9", prefs.serverUrl)
        assertEquals(-1, prefs.screenId)
        assertEquals(listOf("UUID: $uuid", "Token: No registrado", "Encendido: 07:00", "Reposo: 16:00",
            "ESTADO: PENDIENTE DE REGISTRO"),
            listOf(R.id.tvDeviceUuid, R.id.tvAuthToken, R.id.tvScheduleOn, R.id.tvScheduleOff, R.id.tvAgentStatus)
                .map { activity.view(it).text.toString() })
        // The warning colour shows because the app is not device owner here.
        assertEquals(app.getColor(R.color.eis_warning), activity.view(R.id.tvDeviceOwnerStatus).currentTextColor)
    }

    @Test
    fun saveServerRegistersButNotOnErrorReply() {
        val activity = launch()
        server.enqueue(MockResponse().setResponseCode(500))
        // The first save gets the 500 and the second gets the success reply, in that order.
        reply("""{"screen_id":7,"auth_token":"abcdefgh1234","power_schedule":{"on":"06:30","off":"17:15"}}""")
        activity.view(R.id.etServerUrl).text = server.url("/").toString()
        activity.press(R.id.btnSaveServer)
        activity.awaitLog("Fallo en registro: HTTP 500")
        assertNull(prefs.authToken)

        activity.press(R.id.btnSaveServer)
        activity.awaitLog("Registro exitoso en servidor. ID=7")
        // Discards the failed register request, so the next one taken is the successful one.
        server.takeRequest()
        assertEquals(prefs.deviceUuid, server.takeRequest().json("device_uuid"))
        // The token display keeps only its first 8 characters.
        assertEquals("Token: abcdefgh...", activity.view(R.id.tvAuthToken).text)
        assertEquals("Encendido: 06:30", activity.view(R.id.tvScheduleOn).text)
    }

    @Test
    fun heartbeatShowsPendingCommands() {
        prefs.authToken = "token-1"
        reply("""{"status":"ok","pending_commands":3}""")
        val activity = launch()
        activity.press(R.id.btnSendHeartbeat)
        activity.awaitLog("Latido OK. Comandos pendientes: 3")
        assertEquals("Bearer token-1", server.takeRequest().getHeader("Authorization"))
        assertEquals("Latido exitoso (Pendientes: 3)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun powerButtonsWakeOrLockTheScreenAndReportOrQueueTheEvent() {
        reply("{}")
        val activity = launch()
        activity.press(R.id.btnTestWake)
        // The button's report runs off the main thread, so the test polls for the request.
        assertTrue(runLooper(5000) { server.requestCount == 1 })
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals("WAKE_ON", server.takeRequest().json("event_type"))

        prefs.serverUrl = "http://localhost:1" // nothing listens there
        activity.press(R.id.btnTestSleep)
        // Without owner or admin the lock throws, and its message becomes the details; the failed
        // send then queues the event.
        assertTrue(runLooper(5000) { prefs.getOfflinePowerEvents().size == 1 })
        assertTrue(prefs.getOfflinePowerEvents()[0].details!!.startsWith("Sin privilegios"))
        assertFalse(keyguardLocked(app))

        // Owner status allows lockNow, and the URL points back at the server, which then gets its
        // second request.
        becomeOwner(app)
        prefs.serverUrl = server.url("/").toString()
        reply("{}")
        activity.press(R.id.btnTestSleep)
        assertTrue(runLooper(5000) { server.requestCount == 2 })
        assertEquals("SLEEP_OFF", server.takeRequest().json("event_type"))
        assertTrue(keyguardLocked(app))
    }

    @Test
    fun nextAlarmIsTodayWhenAheadElseTomorrow() {
        val now = Calendar.getInstance().apply { set(2026, 0, 10, 12, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        // From 12:00, 16:00 is later today (+4 h), while 07:00 has passed and moves to tomorrow
        // (+19 h).
        assertEquals(now + 4 * 3_600_000L, PowerAlarmReceiver.nextTrigger("16:00", now))
        assertEquals(now + 19 * 3_600_000L, PowerAlarmReceiver.nextTrigger("07:00", now))
    }

    @Test
    fun offboardClearsOwnerThenFailsWhenNotOwner() {
        becomeOwner(app)
        val activity = launch()
        assertEquals(app.getColor(R.color.eis_success), activity.view(R.id.tvDeviceOwnerStatus).currentTextColor)
        // The first press offboards; the second finds no owner left and fails, and the status text
        // reads NO both times.
        for (toast in listOf("Desvinculación exitosa. App liberada.", "Error removiendo Device Owner")) {
            activity.press(R.id.btnOffboard)
            confirm()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertEquals("Device Owner: NO (Modo Estándar)", activity.view(R.id.tvDeviceOwnerStatus).text)
        }
    }

    @Test
    fun serviceCycleRegistersBeatsSendsQueueAndRunsCommands() {
        prefs.enqueueOfflinePowerEvent(PowerEventRequest(prefs.deviceUuid, "WAKE_ON", "SCHEDULE", "queued"))
        // There are seven replies for the seven requests of one cycle: register, the heartbeat
        // with 2 pending, the queued event, the command list, the WAKE_ON report and two status
        // reports.
        reply("""{"screen_id":2,"auth_token":"tok"}""")
        reply("""{"pending_commands":2}""")
        reply("{}")
        reply("""[{"id":1,"command_type":"WAKE_ON"},{"id":2,"command_type":"REBOOT"}]""")
        repeat(3) { reply("{}") }

        // create starts the loop, and its first cycle runs on IO while the looper is idled.
        val service = Robolectric.buildService(AgentForegroundService::class.java).create().startCommand(0, 1)
        assertTrue(runLooper(5000) { server.requestCount == 7 })
        val notification = shadowOf(service.get()).lastForegroundNotification
        // Destroying cancels the loop before its next cycle, a minute later, can send more
        // requests.
        service.destroy()
        assertEquals(app.getString(R.string.notification_title), notification.extras.getString(EXTRA_TITLE))

        val requests = List(7) { server.takeRequest() }
        assertEquals(listOf("register", "heartbeat", "power-events", "commands", "power-events", "commands/1/status",
            "commands/2/status"), requests.map { it.path!!.removePrefix("/api/agent/") })
        // The queued event is sent right after the heartbeat and before commands are fetched.
        assertEquals("queued", requests[2].json("details"))
        assertEquals("COMMAND", requests[4].json("trigger_source"))
        assertEquals("COMPLETED", requests[5].json("status"))
        // REBOOT is not a supported type, so it fails without running anything.
        assertEquals("Comando no soportado: REBOOT", requests[6].json("result_log"))
        assertTrue(prefs.getOfflinePowerEvents().isEmpty())
    }
}

/** The start example: runs the app with Robolectric as its host; `mvn test` skips it (README). */
@RunWith(RobolectricTestRunner::class)
class RunApp {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("owner") == "true") becomeOwner(app) // as `dpm set-device-owner` would
        val launch = Intent(app, MainActivity::class.java)
        System.getProperty("server_url")?.let { launch.putExtra("server_url", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        confirm()
        // The service runs only if the activity asked to start it; otherwise service stays null
        // and the notification prints as null.
        val service = shadowOf(app).nextStartedService?.let {
            Robolectric.buildService(AgentForegroundService::class.java, it).create().startCommand(0, 1).get()
        }
        System.getProperty("url")?.let { activity.findViewById<TextView>(R.id.etServerUrl).text = it }
        runLooper(3000)
        // press holds R.id field names, separated by commas and resolved by reflection; each click
        // is followed by a dialog confirmation and three seconds of looper time.
        for (name in System.getProperty("press", "").split(",").filter { it.isNotBlank() }) {
            activity.findViewById<TextView>(R.id::class.java.getField(name).getInt(null)).performClick()
            confirm()
            runLooper(3000)
        }

        // Prints every view id with its text colour in hex and its text.
        for (field in R.id::class.java.fields) {
            val view = activity.findViewById<TextView>(field.getInt(null))
            println("${field.name} (#${Integer.toHexString(view.currentTextColor)}): ${view.text.trimEnd()}")
        }
        println("last toast: ${ShadowToast.getTextOfLatestToast()}")
        val notification = service?.let { shadowOf(it).lastForegroundNotification?.extras }
        println("notification: ${notification?.getString(EXTRA_TITLE)} / ${notification?.getString(EXTRA_TEXT)}")
        // Each alarm prints its trigger time and the action of its PendingIntent, i.e. the wake or
        // the sleep action.
        for (alarm in shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms) {
            println("alarm: ${Date(alarm.triggerAtMs)} ${shadowOf(alarm.operation).savedIntent.action}")
        }
        println("wake lock held: ${ShadowPowerManager.getLatestWakeLock()?.isHeld == true}")
        println("keyguard locked: ${keyguardLocked(app)}")
    }
}
