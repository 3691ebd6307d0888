/*
 * Tap handler that passes the captured message and both reaction picker states to
 * onMessageShortTap on each invocation.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

import space.mydev.personalchat.network.ApiMessage

internal class ShortTapMessage(
    private val msg: ApiMessage,
    private val reactionPickerMessageId: MutableState<Long?>,
    private val reactionPickerExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onMessageShortTap(reactionPickerMessageId, reactionPickerExpanded, msg)
    }
}
