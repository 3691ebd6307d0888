/*
 * Stores the application context in AppContextHolder during process start, so its lateinit
 * appContext is assigned before activities run.
 */
package space.mydev.personalchat

import android.app.Application

import space.mydev.personalchat.auth.AppContextHolder

class PersonalChatApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContextHolder.appContext = applicationContext
    }
}
