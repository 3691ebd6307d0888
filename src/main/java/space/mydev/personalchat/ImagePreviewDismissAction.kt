/*
 * Dismisses an image preview by writing false to its loading flag and then null to the previewed
 * message id, through the write helpers.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class ImagePreviewDismissAction(
    private val imagePreviewLoading: MutableState<Boolean>,
    private val imagePreviewMessageId: MutableState<Long?>
) : Function0<Unit> {
    override operator fun invoke() {
        writeImagePreviewLoading(imagePreviewLoading, false)
        writeImagePreviewMessageId(imagePreviewMessageId, null)
    }
}
