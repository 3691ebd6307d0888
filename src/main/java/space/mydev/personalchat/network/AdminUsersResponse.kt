package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

/**
 * List of users for the admin panel; users defaults to an empty list when the field is missing.
 */
data class AdminUsersResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("users") val users: List<ApiAdminUser> = emptyList(),
    @SerializedName("error") val error: String? = null
)
