/*
 * Zero-argument callback that closes the reaction picker by clearing its target message id and
 * collapsing it.
 */
package space.mydev.personalchat

internal class CloseReactionPickerAction(
    private val reactionPickerMessageId: androidx.compose.runtime.MutableState<Long?>,
    private val reactionPickerExpanded: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A null id means the picker is already closed, so neither state is written.
        if (readReactionPickerMessageId(reactionPickerMessageId) != null) {
            writeReactionPickerMessageId(reactionPickerMessageId, null)
            writeReactionPickerExpanded(reactionPickerExpanded, false)
        }
    }
}
