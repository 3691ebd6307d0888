/*
 * Creates a fresh MutableState holding false on every call, so each caller gets its own
 * independent flag.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AuthScreenIsRegisterMode : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
