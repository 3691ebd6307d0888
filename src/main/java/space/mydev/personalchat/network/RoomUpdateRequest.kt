/*
 * Request body for renaming a room; room_icon is sent as "chat" unless another icon is passed.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class RoomUpdateRequest(
    @SerializedName("room_id") val roomId: Long,
    @SerializedName("room_name") val roomName: String,
    @SerializedName("room_icon") val roomIcon: String = "chat",
)
