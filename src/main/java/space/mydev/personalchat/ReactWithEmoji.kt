/*
 * Reaction picker callback that sends the chosen emoji for the captured message through
 * onReactMessage, then closes the picker by clearing its target id and collapsing it.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

import space.mydev.personalchat.network.ApiMessage

internal class ReactWithEmoji(
    private val onReactMessage: (Long, String) -> Unit,
    private val msg: ApiMessage,
    private val reactionPickerMessageId: MutableState<Long?>,
    private val reactionPickerExpanded: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        onReactMessage(msg.id, emoji)
        writeReactionPickerMessageId(reactionPickerMessageId, null)
        writeReactionPickerExpanded(reactionPickerExpanded, false)
    }
}
