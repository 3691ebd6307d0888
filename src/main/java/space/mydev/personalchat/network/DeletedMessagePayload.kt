/*
 * Describes a removed message. id is non-null, while the deletion time and the deleting user's id
 * and name are nullable.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class DeletedMessagePayload(
    @SerializedName("id") val id: Long,
    @SerializedName("deleted_at") val deletedAt: String? = null,
    @SerializedName("deleted_by_user_id") val deletedByUserId: Long? = null,
    @SerializedName("deleted_by_username") val deletedByUsername: String? = null
)
