/*
 * Gson request body that sets or clears the blocked flag of one room.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class RoomBlockRequest(
    @SerializedName("room_id") val roomId: Long,
    @SerializedName("is_blocked") val isBlocked: Boolean
)
