package space.mydev.personalchat.auth

import android.content.Context

/**
 * Reading appContext before PersonalChatApp.onCreate assigns it throws
 * UninitializedPropertyAccessException.
 */
object AppContextHolder {
    // 注意：这里保存 applicationContext，不保存 Activity 引用，避免内存泄露。
    lateinit var appContext: Context
}
