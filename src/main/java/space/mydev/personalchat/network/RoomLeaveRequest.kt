/*
 * Request body that names the room to leave by its id, sent as room_id.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class RoomLeaveRequest(
    @SerializedName("room_id") val roomId: Long,
)
