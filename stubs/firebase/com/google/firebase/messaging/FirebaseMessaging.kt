/*
 * Stand-in for Firebase Cloud Messaging's client (not the real library): Google's push service
 * cannot be reached here and its client needs a Firebase project's keys. It only hands out a
 * device token, and it has none unless a test sets one; the Task is the real one from
 * play-services-tasks.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {
    /** The token that `token` completes with; null makes the fetch fail, as without a project. */
    @Volatile
    var deviceToken: String? = null

    val token: Task<String>
        get() = deviceToken?.let { Tasks.forResult(it) }
            ?: Tasks.forException(IllegalStateException("No push token: push service not configured"))

    companion object {
        private val instance = FirebaseMessaging()

        // Unlike the real client, this needs no initialized FirebaseApp.
        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
