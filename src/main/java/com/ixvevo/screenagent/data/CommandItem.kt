/*
 * Gson-mapped command with an id, a type string and an optional payload map.
 */
package com.ixvevo.screenagent.data

import com.google.gson.annotations.SerializedName

data class CommandItem(
    @SerializedName("id") val id: Int,
    @SerializedName("command_type") val commandType: String,
    @SerializedName("payload") val payload: Map<String, Any>?
)
