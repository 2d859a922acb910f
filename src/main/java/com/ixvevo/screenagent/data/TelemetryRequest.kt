/*
 * Bundles the telemetry items under the device UUID as one JSON request body.
 */
package com.ixvevo.screenagent.data

import com.google.gson.annotations.SerializedName

data class TelemetryRequest(
    @SerializedName("device_uuid") val deviceUuid: String,
    @SerializedName("items") val items: List<TelemetryItem>
)
