/*
 * Provides a factory for the admin panel's tab selection state, starting on "users".
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val adminPanelActiveTabInit: () -> MutableState<String> = {
    mutableStateOf("users")
}
