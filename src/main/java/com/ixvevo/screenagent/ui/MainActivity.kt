/*
 * Serves as the agent's only control screen. It shows the stored server URL, device UUID, token
 * prefix, power schedule, Device Owner state and registration status, and lets the user change the
 * server, send a test heartbeat, fire the wake and sleep broadcasts, or give up Device Owner.
 * PreferencesManager holds the shared state: actions write to it and updateUiState re-reads it to
 * redraw. Network calls go through ApiClient on an IO coroutine and switch back to the main thread
 * before logging or touching views.
 */
package com.ixvevo.screenagent.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.ixvevo.screenagent.R
import com.ixvevo.screenagent.admin.OffboardingManager
import com.ixvevo.screenagent.data.ApiClient
import com.ixvevo.screenagent.data.HeartbeatRequest
import com.ixvevo.screenagent.data.PreferencesManager
import com.ixvevo.screenagent.data.RegisterRequest
import com.ixvevo.screenagent.receiver.PowerAlarmReceiver
import com.ixvevo.screenagent.service.AgentForegroundService
import com.google.android.material.textfield.TextInputEditText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    /**
     * Created in onCreate and handed to ApiClient, so both work from the same preferences object.
     */
    private lateinit var prefs: PreferencesManager
    private lateinit var apiClient: ApiClient

    // UI References
    private lateinit var tvAgentStatus: TextView
    private lateinit var etServerUrl: TextInputEditText
    private lateinit var btnSaveServer: Button
    private lateinit var btnSendHeartbeat: Button
    private lateinit var tvDeviceUuid: TextView
    private lateinit var tvAuthToken: TextView
    private lateinit var tvScheduleOn: TextView
    private lateinit var tvScheduleOff: TextView
    private lateinit var btnTestWake: Button
    private lateinit var btnTestSleep: Button
    private lateinit var tvDeviceOwnerStatus: TextView
    private lateinit var btnOffboard: Button
    private lateinit var tvLogs: TextView

    /**
     * Fixed to Locale.US so log timestamps use ASCII digits whatever the device locale.
     * SimpleDateFormat is not thread-safe, so this relies on log being called only from the main
     * thread.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = PreferencesManager(this)
        apiClient = ApiClient(prefs)

        // Server URL may be passed in as an intent extra
        val customUrl = intent?.getStringExtra("server_url")
        // isNullOrBlank skips both a missing extra and a whitespace-only one. The dialog is built
        // before the views are bound, but its button callback only runs after onCreate returns, so
        // updateUiState finds the views ready.
        if (!customUrl.isNullOrBlank()) {
            AlertDialog.Builder(this) // Any app may send it: the user confirms
                .setMessage("¿Usar el servidor $customUrl?")
                .setPositiveButton("Sí") { _, _ ->
                    prefs.serverUrl = customUrl
                    prefs.clearAuth() // Force registration on updated server URL
                    updateUiState()
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }

        // Order matters: updateUiState and log both use lateinit views, so they would throw
        // UninitializedPropertyAccessException if bindViews did not run first.
        bindViews()
        setupListeners()
        updateUiState()

        // Start foreground service
        startAgentService()

        // Initial log
        log("Agente iniciado. Verificando estado...")
    }

    /**
     * onResume also runs right after onCreate, so the UI is drawn twice on first launch. Later
     * calls pick up Device Owner or preference changes made while the screen was hidden.
     */
    override fun onResume() {
        super.onResume()
        updateUiState() // Refresh status when the screen is shown again
    }

    private fun bindViews() {
        tvAgentStatus = findViewById(R.id.tvAgentStatus)
        etServerUrl = findViewById(R.id.etServerUrl)
        btnSaveServer = findViewById(R.id.btnSaveServer)
        btnSendHeartbeat = findViewById(R.id.btnSendHeartbeat)
        tvDeviceUuid = findViewById(R.id.tvDeviceUuid)
        tvAuthToken = findViewById(R.id.tvAuthToken)
        tvScheduleOn = findViewById(R.id.tvScheduleOn)
        tvScheduleOff = findViewById(R.id.tvScheduleOff)
        btnTestWake = findViewById(R.id.btnTestWake)
        btnTestSleep = findViewById(R.id.btnTestSleep)
        tvDeviceOwnerStatus = findViewById(R.id.tvDeviceOwnerStatus)
        btnOffboard = findViewById(R.id.btnOffboard)
        tvLogs = findViewById(R.id.tvLogs)
    }

    private fun setupListeners() {
        btnSaveServer.setOnClickListener {
            val url = etServerUrl.text.toString().trim()
            // Input that is empty after trimming is ignored silently. Any other text becomes the
            // server URL without further checks.
            if (url.isNotEmpty()) {
                prefs.serverUrl = url
                prefs.clearAuth() // Must register again on new server URL
                Toast.makeText(this, "URL guardada. Re-sincronizando...", Toast.LENGTH_SHORT).show()
                log("Servidor actualizado: $url")
                updateUiState()
                // Registration runs asynchronously, so the status line keeps showing the
                // unregistered state until the success callback redraws it.
                triggerRegistration()
            }
        }

        btnSendHeartbeat.setOnClickListener {
            triggerHeartbeatTest()
        }

        btnTestWake.setOnClickListener {
            log("Disparando prueba de encendido (WAKE_ON)...")
            // An explicit component intent, so only PowerAlarmReceiver gets this broadcast,
            // carrying the ACTION_WAKE_ON constant that the receiver defines.
            val intent = Intent(this, PowerAlarmReceiver::class.java).apply {
                action = PowerAlarmReceiver.ACTION_WAKE_ON
            }
            sendBroadcast(intent)
            Toast.makeText(this, "Prueba 07:00 AM ejecutada", Toast.LENGTH_SHORT).show()
        }

        btnTestSleep.setOnClickListener {
            log("Disparando prueba de reposo (SLEEP_OFF)...")
            val intent = Intent(this, PowerAlarmReceiver::class.java).apply {
                action = PowerAlarmReceiver.ACTION_SLEEP_OFF
            }
            sendBroadcast(intent)
            Toast.makeText(this, "Prueba 04:00 PM ejecutada", Toast.LENGTH_SHORT).show()
        }

        btnOffboard.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Confirmar Desvinculación MDM")
                .setMessage("¿Desea remover los privilegios de Device Owner de esta pantalla? Esto permitirá desinstalar la app libremente.")
                .setPositiveButton("Sí, Desvincular") { _, _ ->
                    val ok = OffboardingManager.offboardCleanly(this)
                    if (ok) {
                        Toast.makeText(this, "Desvinculación exitosa. App liberada.", Toast.LENGTH_LONG).show()
                        log("Device Owner removido exitosamente.")
                    } else {
                        Toast.makeText(this, "Error removiendo Device Owner", Toast.LENGTH_SHORT).show()
                        log("Fallo al remover Device Owner.")
                    }
                    updateUiState()
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }
    }

    private fun updateUiState() {
        etServerUrl.setText(prefs.serverUrl)
        tvDeviceUuid.text = "UUID: ${prefs.deviceUuid}"
        // Shows only the first eight characters: a token "abcdef1234567890" displays as "Token:
        // abcdef12...". take returns the whole string when the token is shorter.
        tvAuthToken.text = if (prefs.authToken != null) {
            "Token: ${prefs.authToken?.take(8)}..."
        } else {
            "Token: No registrado"
        }

        tvScheduleOn.text = "Encendido: ${prefs.powerScheduleOn}"
        tvScheduleOff.text = "Reposo: ${prefs.powerScheduleOff}"

        val isOwner = OffboardingManager.isDeviceOwner(this)
        tvDeviceOwnerStatus.text = if (isOwner) "Device Owner: SÍ (Privilegios Plenos MDM)" else "Device Owner: NO (Modo Estándar)"
        // The colour follows the same flag: eis_success when the app is owner, eis_warning
        // otherwise.
        tvDeviceOwnerStatus.setTextColor(ContextCompat.getColor(this, if (isOwner) R.color.eis_success else R.color.eis_warning))

        // Registration is judged only by whether a stored token exists. No server check is made,
        // so any saved token shows the online text.
        val isRegistered = prefs.authToken != null
        tvAgentStatus.text = if (isRegistered) "ESTADO: EN LÍNEA (CONECTADO)" else "ESTADO: PENDIENTE DE REGISTRO"
    }

    private fun startAgentService() {
        val intent = Intent(this, AgentForegroundService::class.java)
        // On API 26 and later the started service must call startForeground promptly. Any
        // exception here is caught and only logged, so the activity still opens.
        try {
            ContextCompat.startForegroundService(this, intent)
        } catch (e: Exception) {
            log("Error iniciando servicio: ${e.message}")
        }
    }

    private fun triggerRegistration() {
        CoroutineScope(Dispatchers.IO).launch {
            // Arguments are positional, so the two nulls and the order must match
            // RegisterRequest's constructor. The OS field is "Android" plus the release, e.g.
            // "Android 13".
            val request = RegisterRequest(
                prefs.deviceUuid,
                null,
                prefs.deviceName,
                Build.MODEL,
                "Android ${Build.VERSION.RELEASE}",
                null,
                prefs.groupName
            )
            val result = apiClient.register(request)
            // Views may only be changed on the main thread, so both result branches switch back
            // before calling log or updateUiState.
            withContext(Dispatchers.Main) {
                result.onSuccess {
                    log("Registro exitoso en servidor. ID=${it.screenId}")
                    updateUiState()
                }.onFailure {
                    log("Fallo en registro: ${it.message}")
                }
            }
        }
    }

    private fun triggerHeartbeatTest() {
        log("Enviando latido de prueba manual...")
        CoroutineScope(Dispatchers.IO).launch {
            // If PowerManager is unavailable, isInteractive falls back to true, so the heartbeat
            // then reports "ON".
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
            val isInteractive = pm?.isInteractive ?: true

            // Apart from the UUID, screen state and package name, every field is a fixed literal
            // rather than a measured value. The server gets the same numbers on each manual test.
            val request = HeartbeatRequest(
                prefs.deviceUuid,
                "Online",
                if (isInteractive) "ON" else "OFF",
                packageName,
                2048L,
                4096L,
                16000L,
                32000L,
                -50
            )
            val result = apiClient.heartbeat(request)
            withContext(Dispatchers.Main) {
                // result is a Kotlin Result. On success the response's pendingCommands is only
                // shown in the log and toast, not acted on here.
                result.onSuccess {
                    log("Latido OK. Comandos pendientes: ${it.pendingCommands}")
                    Toast.makeText(this@MainActivity, "Latido exitoso (Pendientes: ${it.pendingCommands})", Toast.LENGTH_SHORT).show()
                }.onFailure {
                    log("Fallo de latido: ${it.message}")
                    Toast.makeText(this@MainActivity, "Error de conexión con servidor", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Appends rather than replaces, so the log grows for the activity's lifetime. It changes a
     * TextView, so it must run on the main thread. It is the only public member besides the
     * lifecycle overrides.
     */
    fun log(msg: String) {
        val time = timeFormat.format(Date())
        tvLogs.append("[$time] $msg\n")
    }
}
