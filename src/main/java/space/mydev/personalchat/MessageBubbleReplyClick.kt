/*
 * A no-argument click handler that passes its stored, nullable reply id to the callback.
 */
package space.mydev.personalchat

internal class MessageBubbleReplyClick(
    private val onReplyClick: (Long?) -> Unit,
    private val replyId: Long?,
) : Function0<Unit> {
    override fun invoke() = onReplyClick.invoke(replyId)
}
