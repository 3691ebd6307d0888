/*
 * Gson model of a join reply: an ok flag, the joined room or null, and an optional error.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class RoomJoinResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("room") val room: ApiRoom?,
    @SerializedName("error") val error: String? = null,
)
