/*
 * Sets a graphics layer's alpha, scale and translation from intro fade and scale states plus user
 * zoom and pan states, reading every value each time the block runs.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class FullscreenImageLayerBlock(
    private val introAlpha: State<Float>,
    private val scale: MutableFloatState,
    private val introScale: State<Float>,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layerScope: GraphicsLayerScope) {
        with(layerScope) {
            alpha = introAlpha.value
            // User zoom multiplies the intro scale, so zoom 2 with intro 0.5 gives 1, and both
            // axes use the same factor.
            scaleX = scale.floatValue * introScale.value
            scaleY = scale.floatValue * introScale.value
            translationX = offsetX.floatValue
            translationY = offsetY.floatValue
        }
    }
}
