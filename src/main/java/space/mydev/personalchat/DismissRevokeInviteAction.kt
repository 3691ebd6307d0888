/*
 * Zero-argument callback that cancels a pending invite revocation by writing null to the
 * pending-user state, without revoking anything.
 */
package space.mydev.personalchat

internal class DismissRevokeInviteAction(
    private val pendingRevokeInviteUser: androidx.compose.runtime.MutableState<space.mydev.personalchat.network.ApiRoomUser?>,
) : () -> Unit {
    override fun invoke() {
        setPendingRevokeInviteUser(pendingRevokeInviteUser, null)
    }
}
