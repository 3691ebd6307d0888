/*
 * Reply to a room change: an ok flag, an optional room and an optional error, both defaulting to
 * null.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class RoomMutationResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("room") val room: ApiRoom? = null,
    @SerializedName("error") val error: String? = null,
)
