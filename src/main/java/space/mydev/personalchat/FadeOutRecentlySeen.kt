/*
 * After a 900 ms delay, replaces the recently-seen set with a new set without idsToFade. If the
 * coroutine is cancelled during the delay, nothing is removed.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun fadeOutRecentlySeen(idsToFade: Set<Long>, recentlySeenMessageIds: MutableState<Set<Long>>) {
    delay(900)
    recentlySeenMessageIds.value = recentlySeenMessageIds.value - idsToFade
}
