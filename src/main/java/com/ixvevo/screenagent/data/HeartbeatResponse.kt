/*
 * Gson-parsed heartbeat reply holding a status string and a pending-command count.
 */
package com.ixvevo.screenagent.data

import com.google.gson.annotations.SerializedName

data class HeartbeatResponse(
    @SerializedName("status") val status: String,
    @SerializedName("pending_commands") val pendingCommands: Int = 0
)
