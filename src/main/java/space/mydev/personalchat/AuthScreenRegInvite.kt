/*
 * Produces a new MutableState with empty text on every invocation, so each caller owns an
 * independent value.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AuthScreenRegInvite : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
