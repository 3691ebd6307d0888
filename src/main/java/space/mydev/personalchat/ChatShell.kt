/*
 * Chooses between the room list and the open room from the chat state alone, and layers the admin
 * panel dialog above whichever of them is shown. Every user action is forwarded unchanged to the
 * callbacks it receives, so moving between screens takes effect only when the caller updates
 * chatState. The only state this composable keeps itself is the remembered flag that opens and
 * closes the admin panel.
 */
package space.mydev.personalchat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import space.mydev.personalchat.auth.AuthUiState
import space.mydev.personalchat.chat.ChatUiState
import space.mydev.personalchat.network.ApiMessage
import space.mydev.personalchat.network.ApiRoom
import space.mydev.personalchat.network.ApiRoomUser

/**
 * The signed-in part of the app: the lobby while no room is active, the room otherwise, and the
 * admin panel dialog on top of the lobby once it is opened.
 */
@Composable
fun ChatShell(
    authState: AuthUiState,
    chatState: ChatUiState,
    onLogout: () -> Unit,
    onOpenRoom: (ApiRoom) -> Unit,
    onLeaveRoom: () -> Unit,
    onRefreshRooms: () -> Unit,
    onCreateRoom: (String, String, String, Boolean) -> Unit,
    onUpdateRoom: (Long, String, String) -> Unit,
    onDeleteRoom: (Long) -> Unit,
    onToggleRoomBlock: (Long, Boolean) -> Unit,
    onUpdateNickname: (String) -> Unit,
    onChangeDraft: (String) -> Unit,
    onSend: () -> Unit,
    onReplySelect: (ApiMessage) -> Unit,
    onCancelReply: () -> Unit,
    onMarkMessagesViewed: (Set<Long>) -> Unit,
    onPrivateRecipientSelect: (ApiRoomUser) -> Unit,
    onPrivateRecipientClear: () -> Unit,
    onSendImage: (ByteArray, String, String) -> Unit,
    onSendVoice: (ByteArray, String, Long) -> Unit,
    onLoadImageBytes: suspend (Long) -> ByteArray,
    onLoadVoiceBytes: suspend (Long) -> ByteArray,
    onTranscribeVoice: suspend (Long, Boolean) -> String,
    onDeleteMessage: (Long) -> Unit,
    onEditMessage: (Long, String) -> Unit,
    onReactMessage: (Long, String) -> Unit,
    onInviteRoomUser: (String) -> Unit,
    onLoadInviteSuggestions: (String) -> Unit,
    onRevokeRoomInvite: (Long) -> Unit,
    onRefreshAdminPanel: () -> Unit,
    onCreateAdminUser: (String, String, Boolean) -> Unit,
    onUpdateAdminUser: (Long, String, String, Boolean) -> Unit,
    onDeleteAdminUser: (Long) -> Unit,
    onCreateAdminInvite: (String) -> Unit,
    onRevokeAdminInvite: (Long) -> Unit,
) {
    // Remembered with no keys, so the same holder lives as long as this composable stays in the
    // composition and survives recompositions and switches between the two screens.
    val adminPanelOpen = remember { AdminPanelOpenState() }

    // A null activeRoom selects the lobby; any room object selects the room screen, so onOpenRoom
    // and onLeaveRoom only change the screen once the caller writes the new activeRoom into
    // chatState.
    if (chatState.activeRoom == null) {
        // Only the room and profile callbacks go to the lobby; message, media and invite callbacks
        // are not passed here.
        RoomsScreen(
            authState = authState,
            chatState = chatState,
            onLogout = onLogout,
            onOpenRoom = onOpenRoom,
            onRefreshRooms = onRefreshRooms,
            onCreateRoom = onCreateRoom,
            onUpdateRoom = onUpdateRoom,
            onDeleteRoom = onDeleteRoom,
            onToggleRoomBlock = onToggleRoomBlock,
            onUpdateNickname = onUpdateNickname,
            onOpenAdmin = remember(onRefreshAdminPanel, adminPanelOpen) {
                // Kept inside remember keyed on the refresh callback and the flag holder, so the
                // same object is handed to RoomsScreen until one of those two changes, instead of
                // a new one on each recomposition.
                RoomsScreenOpenAdmin(onRefreshAdminPanel, adminPanelOpen)
            },
        )
    } else {
        // The room screen gets no callback for the admin panel, so from the code shown the panel
        // can only be opened from the lobby.
        ChatRoomScreen(
            state = chatState,
            onLeaveRoom = onLeaveRoom,
            onChangeDraft = onChangeDraft,
            onSend = onSend,
            onReplySelect = onReplySelect,
            onCancelReply = onCancelReply,
            onMarkMessagesViewed = onMarkMessagesViewed,
            onPrivateRecipientSelect = onPrivateRecipientSelect,
            onPrivateRecipientClear = onPrivateRecipientClear,
            onSendImage = onSendImage,
            onSendVoice = onSendVoice,
            onLoadImageBytes = onLoadImageBytes,
            onLoadVoiceBytes = onLoadVoiceBytes,
            onTranscribeVoice = onTranscribeVoice,
            onDeleteMessage = onDeleteMessage,
            onEditMessage = onEditMessage,
            onReactMessage = onReactMessage,
            onInviteRoomUser = onInviteRoomUser,
            onLoadInviteSuggestions = onLoadInviteSuggestions,
            onRevokeRoomInvite = onRevokeRoomInvite,
        )
    }

    // Placed after the if / else rather than inside the lobby branch, so it depends only on the
    // flag and is composed whichever screen is showing.
    if (adminPanelOpen.value) {
        // Closing only resets the flag; the admin data in chatState is left as it is, and
        // onRefresh is passed through to the dialog unchanged.
        AdminPanelDialog(
            state = chatState,
            onDismiss = { adminPanelOpen.value = false },
            onRefresh = onRefreshAdminPanel,
            onCreateUser = onCreateAdminUser,
            onUpdateUser = onUpdateAdminUser,
            onDeleteUser = onDeleteAdminUser,
            onCreateInvite = onCreateAdminInvite,
            onRevokeInvite = onRevokeAdminInvite,
        )
    }
}
