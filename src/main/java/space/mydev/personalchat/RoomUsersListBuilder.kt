/*
 * Adds one chip per room user to a lazy list, marks the user chosen as private recipient, passes
 * taps to a callback and stores qualifying long-pressed users as pending revokes.
 */
package space.mydev.personalchat

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import space.mydev.personalchat.chat.ChatUiState
import space.mydev.personalchat.network.ApiRoomUser

internal class RoomUsersListBuilder(
    private val state: ChatUiState,
    private val onSelectPrivateRecipient: (ApiRoomUser) -> Unit,
    private val canManagePrivateInvites: Boolean,
    private val pendingRevokeInviteUser: MutableState<ApiRoomUser?>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Reading roomUsers once makes the keys and the item content index the same list.
        val snapshotUsers = state.roomUsers
        listScope.items(
            count = snapshotUsers.size,
            key = { idx -> ChatRoomUserKey(snapshotUsers[idx]) },
            contentType = { _ -> null },
        ) { idx ->
            val user = snapshotUsers[idx]
            // The login match ignores case, so a null recipient selects nobody; a long press
            // stores the user only when invites can be managed and canRevokeInvite is exactly 1,
            // with null counting as 0.
            RoomUserChip(
                user = user,
                isSelectedPrivate =
                    user.loginUsername.equals(
                        state.privateRecipientLogin,
                        ignoreCase = true,
                    ),
                onSelectPrivateRecipient = { onSelectPrivateRecipient(user) },
                onLongPressRevokeInvite = {
                    if (canManagePrivateInvites && (user.canRevokeInvite ?: 0) == 1) {
                        pendingRevokeInviteUser.value = user
                    }
                },
            )
        }
    }
}
