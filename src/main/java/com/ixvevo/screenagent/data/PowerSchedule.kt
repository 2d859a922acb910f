/*
 * Gson-mapped on and off times as strings, defaulting to "07:00" and "16:00".
 */
package com.ixvevo.screenagent.data

import com.google.gson.annotations.SerializedName

data class PowerSchedule(
    @SerializedName("on") val on: String = "07:00",
    @SerializedName("off") val off: String = "16:00"
)
