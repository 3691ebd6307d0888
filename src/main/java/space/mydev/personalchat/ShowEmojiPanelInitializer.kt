/*
 * Remembers whether the emoji panel is shown, starting hidden and kept across the caller's
 * recompositions.
 */
package space.mydev.personalchat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
internal fun showEmojiPanelInitializer(): MutableState<Boolean> = remember { mutableStateOf(false) }
