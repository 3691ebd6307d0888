package space.mydev.personalchat.push

import android.content.Context

/**
 * The device's push token, kept so logout can delete it on the server.
 */
object PushTokenStore {
    private const val PREF_NAME = "pc_push"
    private const val KEY_TOKEN = "device_token"

    /**
     * Null until set has been called once.
     */
    fun get(context: Context): String? =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)

    fun set(context: Context, token: String) {
        // apply() writes to disk in the background, but get() in this process sees the new value
        // at once.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply()
    }
}
