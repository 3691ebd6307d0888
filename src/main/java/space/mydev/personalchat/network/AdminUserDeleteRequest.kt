/*
 * Gson body identifying the user to delete by a long id.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class AdminUserDeleteRequest(
    @SerializedName("id") val id: Long
)
