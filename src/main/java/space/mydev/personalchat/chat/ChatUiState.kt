/*
 * Holds one immutable snapshot of the chat screen, combining the signed-in user, rooms, messages,
 * reply and private-recipient drafts, send progress flags, admin lists and the transport mode.
 * Being a data class, it is changed through copy(), which keeps every untouched field.
 */
package space.mydev.personalchat.chat

import space.mydev.personalchat.network.ApiAdminUser
import space.mydev.personalchat.network.ApiInviteCode
import space.mydev.personalchat.network.ApiInviteSuggestion
import space.mydev.personalchat.network.ApiMessage
import space.mydev.personalchat.network.ApiRoom
import space.mydev.personalchat.network.ApiRoomUser

/**
 * Each default describes a fresh screen: no rooms or messages, nothing sending, polling transport,
 * and canViewMessages already true. Absent ids are split two ways: replyToMessageId,
 * justSentMessageId and firstUnreadMessageId use null, while currentUserId and lastMessageId start
 * at 0L.
 */
data class ChatUiState(
    val loading: Boolean = false,
    val currentUserId: Long = 0L,
    val currentLoginUsername: String = "",
    val currentDisplayName: String = "",
    val currentIsAdmin: Boolean = false,
    val rooms: List<ApiRoom> = emptyList(),
    val activeRoom: ApiRoom? = null,
    val canViewMessages: Boolean = true,
    val roomUsers: List<ApiRoomUser> = emptyList(),
    val inviteSuggestions: List<ApiInviteSuggestion> = emptyList(),
    val privateRecipientLogin: String = "",
    val privateRecipientName: String = "",
    val replyToMessageId: Long? = null,
    val replyToUsername: String = "",
    val replyToPreview: String = "",
    val replyForcedRecipientLogin: String = "",
    val messages: List<ApiMessage> = emptyList(),
    val lastMessageId: Long = 0L,
    val justSentMessageId: Long? = null,
    val messageText: String = "",
    val highlightedMessageIds: Set<Long> = emptySet(),
    val firstUnreadMessageId: Long? = null,
    val isSendingMessage: Boolean = false,
    val isSendingImage: Boolean = false,
    val isSendingVoice: Boolean = false,
    val adminUsers: List<ApiAdminUser> = emptyList(),
    val adminInvites: List<ApiInviteCode> = emptyList(),
    val adminLoading: Boolean = false,
    val notice: String = "",
    val error: Boolean = false,
    val transportMode: TransportMode = TransportMode.POLLING
)
