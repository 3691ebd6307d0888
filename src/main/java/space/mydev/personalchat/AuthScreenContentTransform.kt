/*
 * Supplies the transition for Boolean-keyed animated content: the old content fades out while the
 * new content fades in at the same time.
 */
package space.mydev.personalchat

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith

internal object AuthScreenContentTransform : Function1<AnimatedContentTransitionScope<Boolean>, ContentTransform> {
    /**
     * The scope argument is ignored, so both directions look the same.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<Boolean>): ContentTransform =
        fadeIn() togetherWith fadeOut()
}
