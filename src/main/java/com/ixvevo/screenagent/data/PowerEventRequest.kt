/*
 * Gson-serialized power event for a device UUID with event type, optional details and a trigger
 * source defaulting to "SCHEDULE".
 */
package com.ixvevo.screenagent.data

import com.google.gson.annotations.SerializedName

data class PowerEventRequest(
    @SerializedName("device_uuid") val deviceUuid: String,
    @SerializedName("event_type") val eventType: String,
    @SerializedName("trigger_source") val triggerSource: String = "SCHEDULE",
    @SerializedName("details") val details: String?
)
