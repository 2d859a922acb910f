/*
 * Maps a JSON reply that carries only a status string.
 */
package com.ixvevo.screenagent.data

import com.google.gson.annotations.SerializedName

data class SimpleResponse(
    @SerializedName("status") val status: String
)
