/*
 * Result carrying only a success flag and an optional error text.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class EmptyOkResponse(
    @SerializedName("ok")
    val ok: Boolean,
    @SerializedName("error")
    val error: String?
)
