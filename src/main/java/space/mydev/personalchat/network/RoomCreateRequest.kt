/*
 * Gson request body for creating a room, where only the name is required and the defaults are an
 * empty key, a "chat" icon and public visibility.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class RoomCreateRequest(
    @SerializedName("room_name") val roomName: String,
    @SerializedName("room_key") val roomKey: String = "",
    @SerializedName("room_icon") val roomIcon: String = "chat",
    @SerializedName("is_private") val isPrivate: Boolean = false
)
