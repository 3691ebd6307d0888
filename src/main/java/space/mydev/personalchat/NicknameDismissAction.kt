/*
 * Cancelling the nickname dialog clears the draft, reports an empty nickname through the same
 * callback that confirm uses, then closes the dialog.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class NicknameDismissAction(
    private val onChangeNickname: (String) -> Unit,
    private val nicknameDraft: MutableState<String>,
    private val nicknameDialogOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        nicknameDraft.value = ""
        onChangeNickname("")
        nicknameDialogOpen.value = false
    }
}
