package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

/**
 * Sign-in body: the login name and the password as typed.
 */
data class LoginRequest(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String
)
