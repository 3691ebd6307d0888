/*
 * Gson request body for registration: username, password and an invite code.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String,
    @SerializedName("invite_code") val inviteCode: String
)
