/*
 * Describes one app's usage on one date for one user email, with fractional minutes as a Double
 * and the category defaulting to "Educativa".
 */
package com.ixvevo.screenagent.data

import com.google.gson.annotations.SerializedName

data class TelemetryItem(
    @SerializedName("usage_date") val usageDate: String,
    @SerializedName("user_email") val userEmail: String,
    @SerializedName("app_package") val appPackage: String,
    @SerializedName("app_name") val appName: String?,
    @SerializedName("category") val category: String = "Educativa",
    @SerializedName("minutes_used") val minutesUsed: Double,
    @SerializedName("last_time_used") val lastTimeUsed: String?
)
