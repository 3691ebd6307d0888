/*
 * Pairs a message list with a flag saying whether messages may be viewed.
 */
package space.mydev.personalchat.chat

import space.mydev.personalchat.network.ApiMessage

data class MessagesPayload(
    val messages: List<ApiMessage>,
    val canViewMessages: Boolean
)
