/*
 * Gson-serialized heartbeat keyed by device UUID, reporting display state, active app, RAM, disk
 * and Wi-Fi signal readings.
 */
package com.ixvevo.screenagent.data

import com.google.gson.annotations.SerializedName

/**
 * Only status has a default, "Online"; every other field must be passed, though the app and
 * metrics may be null.
 */
data class HeartbeatRequest(
    @SerializedName("device_uuid") val deviceUuid: String,
    @SerializedName("status") val status: String = "Online",
    @SerializedName("display_state") val displayState: String,
    @SerializedName("active_app") val activeApp: String?,
    @SerializedName("free_ram_mb") val freeRamMb: Long?,
    @SerializedName("total_ram_mb") val totalRamMb: Long?,
    @SerializedName("free_disk_mb") val freeDiskMb: Long?,
    @SerializedName("total_disk_mb") val totalDiskMb: Long?,
    @SerializedName("wifi_rssi") val wifiRssi: Int?
)
