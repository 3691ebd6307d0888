/*
 * Gson-parsed result of creating a room, where room and error may be null.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class RoomCreateResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("room") val room: ApiRoom?,
    @SerializedName("error") val error: String? = null
)
