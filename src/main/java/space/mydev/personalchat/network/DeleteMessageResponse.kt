/*
 * Reply to deleteMessage. message holds the deleted record, and the nullable fields stay null when
 * omitted.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class DeleteMessageResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("message") val message: DeletedMessagePayload? = null,
    @SerializedName("error") val error: String? = null
)
