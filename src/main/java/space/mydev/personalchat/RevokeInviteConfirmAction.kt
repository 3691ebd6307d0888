/*
 * Confirm callback for an invite revocation: passes the user's id to the revoke callback, then
 * clears the pending-user state.
 */
package space.mydev.personalchat

internal class RevokeInviteConfirmAction(
    private val onRevokeRoomInvite: (Long) -> Unit,
    private val revokeUser: space.mydev.personalchat.network.ApiRoomUser,
    private val pendingRevokeInviteUser: androidx.compose.runtime.MutableState<space.mydev.personalchat.network.ApiRoomUser?>,
) : () -> Unit {
    override fun invoke() {
        // The id comes from revokeUser, fixed at construction, not from the pending state cleared
        // next.
        onRevokeRoomInvite(revokeUser.id)
        setPendingRevokeInviteUser(pendingRevokeInviteUser, null)
    }
}
