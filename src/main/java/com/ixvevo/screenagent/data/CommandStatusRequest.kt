/*
 * Gson-serialized body carrying a status string and an optional result log.
 */
package com.ixvevo.screenagent.data

import com.google.gson.annotations.SerializedName

data class CommandStatusRequest(
    @SerializedName("status") val status: String,
    @SerializedName("result_log") val resultLog: String?
)
