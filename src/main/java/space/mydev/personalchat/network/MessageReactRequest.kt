/*
 * Reaction body: the message id goes out as message_id, with the reaction string.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class MessageReactRequest(
    @SerializedName("message_id")
    val messageId: Long,
    @SerializedName("reaction")
    val reaction: String
)
