/*
 * Carries the device's UUID, name, model, OS version and optional MAC and IP addresses as a
 * registration JSON body, with the group defaulting to "General".
 */
package com.ixvevo.screenagent.data

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    @SerializedName("device_uuid") val deviceUuid: String,
    @SerializedName("mac_address") val macAddress: String?,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("model") val model: String,
    @SerializedName("os_version") val osVersion: String,
    @SerializedName("ip_address") val ipAddress: String?,
    @SerializedName("group_name") val groupName: String = "General"
)
