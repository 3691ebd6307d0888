/*
 * Edit result: ok signals success, with the edited ApiMessage or an error string.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class EditMessageResponse(
    @SerializedName("ok")
    val ok: Boolean,
    @SerializedName("message")
    val message: ApiMessage? = null,
    @SerializedName("error")
    val error: String? = null
)
