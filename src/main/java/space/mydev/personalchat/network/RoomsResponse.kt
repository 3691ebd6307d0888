/*
 * Reply listing rooms with active_room_id, which defaults to null like error; rooms defaults to an
 * empty list.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class RoomsResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("rooms") val rooms: List<ApiRoom> = emptyList(),
    @SerializedName("active_room_id") val activeRoomId: Long? = null,
    @SerializedName("error") val error: String? = null,
)
