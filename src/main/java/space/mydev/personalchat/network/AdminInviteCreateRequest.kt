/*
 * Gson-serialized invite creation body carrying one code field under the JSON key code.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class AdminInviteCreateRequest(
    @SerializedName("code") val code: String = ""
)
