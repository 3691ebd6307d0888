/*
 * Stores each room's last seen message id as a private shared-preferences long, keyed room_ plus
 * the room id.
 */
package space.mydev.personalchat.chat

import android.content.Context
import android.content.SharedPreferences
import space.mydev.personalchat.auth.AppContextHolder

object ChatSeenStore {
    private const val PREF_NAME = "pc_chat_seen"

    private fun prefs(): SharedPreferences = AppContextHolder.appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun getLastSeenMessageId(roomId: Long): Long {
        // Non-positive room ids and rooms never stored both read as 0.
        if (roomId <= 0) return 0L
        return prefs().getLong("room_$roomId", 0L)
    }

    fun setLastSeenMessageId(roomId: Long, messageId: Long) {
        // Non-positive ids are skipped, so nothing at or below 0 is written.
        if (roomId <= 0 || messageId <= 0) return
        prefs().edit().putLong("room_$roomId", messageId).apply()
    }
}
