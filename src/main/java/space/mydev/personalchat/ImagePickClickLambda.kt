/*
 * Click handler that opens the system photo picker limited to images. It does so only when
 * composing is allowed, no message is being edited and no image is already sending; otherwise the
 * click does nothing.
 */
package space.mydev.personalchat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal class ImagePickClickLambda(
    private val canCompose: Boolean,
    private val editingMessageId: Long?,
    private val sendingImage: Boolean,
    private val imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) : Function0<Unit> {

    override fun invoke() {
        if (!canCompose) {
            return
        }
        if (editingMessageId != null) {
            return
        }
        if (sendingImage) {
            return
        }
        imagePicker.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }
}
