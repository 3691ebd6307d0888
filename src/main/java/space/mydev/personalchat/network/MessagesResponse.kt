/*
 * Result listing a room's messages, plus the room and an optional error.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

/**
 * can_view_messages is read as an Int flag, and its Kotlin default is 1.
 */
data class MessagesResponse(
    @SerializedName("ok")
    val ok: Boolean,
    @SerializedName("messages")
    val messages: List<ApiMessage> = emptyList(),
    @SerializedName("can_view_messages")
    val canViewMessages: Int? = 1,
    @SerializedName("room")
    val room: ApiRoom?,
    @SerializedName("error")
    val error: String? = null
)
