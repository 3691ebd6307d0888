/*
 * Reaction result with the message id, an action string, the message's updated reaction list and
 * an optional error.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class MessageReactResponse(
    @SerializedName("ok")
    val ok: Boolean,
    @SerializedName("message_id")
    val messageId: Long,
    @SerializedName("action")
    val action: String = "",
    @SerializedName("reactions")
    val reactions: List<ApiMessageReaction> = emptyList(),
    @SerializedName("error")
    val error: String? = null
)
