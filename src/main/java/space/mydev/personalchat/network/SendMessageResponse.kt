/*
 * Gson shape of a send reply: an ok flag, a nullable ApiMessage, and an optional error string.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class SendMessageResponse(
    @SerializedName("ok")
    val ok: Boolean,
    @SerializedName("message")
    val message: ApiMessage?,
    @SerializedName("error")
    val error: String? = null,
)
