/*
 * Body for deleteMessage, sent as the JSON field message_id.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class DeleteMessageRequest(
    @SerializedName("message_id") val messageId: Long
)
