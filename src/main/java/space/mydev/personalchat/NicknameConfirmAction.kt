/*
 * Sends the current nickname draft through the change callback, then hides the dialog; the draft
 * itself is left as typed.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class NicknameConfirmAction(
    private val onChangeNickname: (String) -> Unit,
    private val nicknameDraft: MutableState<String>,
    private val nicknameDialogOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onChangeNickname(nicknameDraft.value)
        nicknameDialogOpen.value = false
    }
}
