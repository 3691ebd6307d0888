/*
 * Gson request body naming the room to delete by numeric id.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class RoomDeleteRequest(
    @SerializedName("room_id") val roomId: Long
)
