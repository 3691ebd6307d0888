/*
 * Bundles the room list, the optional active room and the signed-in user's id, names and admin
 * flag.
 */
package space.mydev.personalchat.chat

import space.mydev.personalchat.network.ApiRoom

data class ChatBootstrapData(
    val rooms: List<ApiRoom>,
    val activeRoom: ApiRoom?,
    val currentUserId: Long,
    val currentLoginUsername: String,
    val currentDisplayName: String,
    val currentIsAdmin: Boolean
)
