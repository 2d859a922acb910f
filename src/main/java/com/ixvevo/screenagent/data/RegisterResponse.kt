/*
 * Holds the parsed registration reply: status, screen id, device UUID, auth token and an optional
 * power schedule.
 */
package com.ixvevo.screenagent.data

import com.google.gson.annotations.SerializedName

data class RegisterResponse(
    @SerializedName("status") val status: String,
    @SerializedName("screen_id") val screenId: Int,
    @SerializedName("device_uuid") val deviceUuid: String,
    @SerializedName("auth_token") val authToken: String,
    @SerializedName("power_schedule") val powerSchedule: PowerSchedule?
)
