/*
 * Gson body naming the invite to revoke by its long id.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class AdminInviteRevokeRequest(
    @SerializedName("id") val id: Long
)
