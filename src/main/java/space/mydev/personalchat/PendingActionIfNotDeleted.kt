/*
 * Click handler that closes the reaction picker and marks the captured message as awaiting an
 * action, but only when that message is not deleted.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

import space.mydev.personalchat.network.ApiMessage

internal class PendingActionIfNotDeleted(
    private val msg: ApiMessage,
    private val reactionPickerMessageId: MutableState<Long?>,
    private val reactionPickerExpanded: MutableState<Boolean>,
    private val pendingActionMessage: MutableState<ApiMessage?>,
) : () -> Unit {
    override fun invoke() {
        // A null or blank deletedAt counts as not deleted, so deleted messages do nothing here.
        if (msg.deletedAt.isNullOrBlank()) {
            writeReactionPickerMessageId(reactionPickerMessageId, null)
            writeReactionPickerExpanded(reactionPickerExpanded, false)
            writePendingActionMessage(pendingActionMessage, msg)
        }
    }
}
