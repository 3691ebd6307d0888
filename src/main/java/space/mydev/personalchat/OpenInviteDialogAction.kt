/*
 * Zero-argument callback that opens the invite dialog by writing true to its open-state setter.
 */
package space.mydev.personalchat

internal class OpenInviteDialogAction(
    private val inviteDialogOpen: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setInviteDialogOpen(inviteDialogOpen, true)
    }
}
