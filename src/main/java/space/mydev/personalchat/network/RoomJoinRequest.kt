/*
 * Request body for joining a room; left-out arguments send an empty password and a from_room_id of
 * 0.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class RoomJoinRequest(
    @SerializedName("room_id") val roomId: Long,
    @SerializedName("password") val password: String = "",
    @SerializedName("from_room_id") val fromRoomId: Long = 0L,
)
