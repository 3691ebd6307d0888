/*
 * Edit body: Gson writes the message id as message_id, plus the new text.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class EditMessageRequest(
    @SerializedName("message_id")
    val messageId: Long,
    @SerializedName("message")
    val message: String
)
