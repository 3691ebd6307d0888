/*
 * Flips the reaction picker between open and closed, first pointing it at this message.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

import space.mydev.personalchat.network.ApiMessage

internal class ToggleReactionPicker(
    private val msg: ApiMessage,
    private val reactionPickerMessageId: MutableState<Long?>,
    private val reactionPickerExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The target is rewritten only when it differs, so the expansion flag always flips; for
        // example, if the picker is open on another message, the target moves here and the picker
        // closes.
        if (readReactionPickerMessageId(reactionPickerMessageId) != msg.id) {
            writeReactionPickerMessageId(reactionPickerMessageId, msg.id)
        }
        writeReactionPickerExpanded(reactionPickerExpanded, !readReactionPickerExpanded(reactionPickerExpanded))
    }
}
