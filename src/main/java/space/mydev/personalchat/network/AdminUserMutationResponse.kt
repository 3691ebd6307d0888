package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

/**
 * Result of a user create or update; user and error default to null.
 */
data class AdminUserMutationResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("user") val user: ApiAdminUser? = null,
    @SerializedName("error") val error: String? = null
)
