/*
 * Hosts the app's only Compose screen tree and picks a launch screen, the chat shell or the auth
 * screen from the auth view model's state. A room id carried by a launching or re-delivered intent
 * is kept in Compose state until an authenticated chat view model exists. It is then handed to
 * that view model once and cleared. The chat view model is keyed by username and session version,
 * so each distinct session gets its own instance. On Android 13 and later, permission to post
 * notifications is requested at creation if it is not already granted.
 */
package space.mydev.personalchat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import space.mydev.personalchat.auth.AuthViewModel
import space.mydev.personalchat.auth.AuthViewModelFactory
import space.mydev.personalchat.chat.ChatViewModel
import space.mydev.personalchat.chat.ChatViewModelFactory
import space.mydev.personalchat.ui.PersonalChatTheme

class MainActivity : ComponentActivity() {

    /**
     * Scoped to the activity, so it survives configuration changes and is built once through
     * AuthViewModelFactory.
     */
    private val authVm: AuthViewModel by viewModels { AuthViewModelFactory() }
    /**
     * Held in Compose state so that assigning it recomposes the content and restarts the effect
     * that consumes it; null means no room is waiting to be opened.
     */
    private var pendingOpenRoomId by mutableStateOf<Long?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent so the first composition already sees a room id from a launching
        // push.
        pendingOpenRoomId = extractPushRoomId(intent)
        requestNotificationPermissionIfNeeded()

        setContent {
            PersonalChatTheme {
                val authState by authVm.state.collectAsStateWithLifecycle()

                // Branch order matters: loading is checked first, so the launch screen shows even
                // if the state also reports authenticated.
                when {
                    authState.loading -> {
                        AppLaunchScreen()
                    }

                    authState.authenticated -> {
                        // With username "ann" and sessionVersion 3 the key is "chat_ann_3"; a
                        // different username or version gives a different key and so a separate
                        // ViewModel rather than reusing the previous session's one.
                        val chatVm: ChatViewModel = viewModel(
                            key = "chat_${authState.username.orEmpty()}_${authState.sessionVersion}",
                            factory = ChatViewModelFactory(),
                        )
                        // Snapshot of the pending id; the effect below restarts whenever this
                        // value or the session version changes.
                        val pushRoomId = pendingOpenRoomId
                        LaunchedEffect(authState.sessionVersion, pushRoomId) {
                            if (pushRoomId != null && pushRoomId > 0) {
                                chatVm.openRoomFromPush(pushRoomId)
                                // Clearing after hand-off stops the room from being reopened on
                                // later recompositions or session changes; the key then becomes
                                // null and the restarted effect does nothing.
                                pendingOpenRoomId = null
                            }
                        }
                        val chatState by chatVm.state.collectAsStateWithLifecycle()

                        // Every callback forwards straight to chatVm; rooms opened from the list
                        // pass an empty password.
                        ChatShell(
                            authState = authState,
                            chatState = chatState,
                            onLogout = { authVm.logout() },
                            onOpenRoom = { room -> chatVm.enterRoom(room, password = "") },
                            onLeaveRoom = { chatVm.leaveToLobby() },
                            onRefreshRooms = { chatVm.refreshRooms() },
                            onCreateRoom = { name, key, icon, isPrivate -> chatVm.createRoom(name, key, icon, isPrivate) },
                            onUpdateRoom = { id, name, icon -> chatVm.renameRoom(id, name, icon) },
                            onDeleteRoom = { id -> chatVm.deleteRoom(id) },
                            onToggleRoomBlock = { id, blocked -> chatVm.setRoomBlocked(id, blocked) },
                            onUpdateNickname = { nickname -> chatVm.updateNickname(nickname) },
                            onChangeDraft = { text -> chatVm.updateDraft(text) },
                            onSend = { chatVm.sendMessage() },
                            onReplySelect = { msg -> chatVm.selectReplyTarget(msg) },
                            onCancelReply = { chatVm.clearReplyTarget() },
                            onMarkMessagesViewed = { ids -> chatVm.markMessagesAsViewed(ids) },
                            onPrivateRecipientSelect = { chatVm.selectPrivateRecipient(it) },
                            onPrivateRecipientClear = { chatVm.clearPrivateRecipient() },
                            onSendImage = { bytes, mime, caption -> chatVm.sendImage(bytes, mime, caption) },
                            onSendVoice = { bytes, mime, durationMs ->
                                chatVm.sendVoice(bytes, mime, durationMs)
                            },
                            onLoadImageBytes = { messageId -> chatVm.loadImageBytes(messageId) },
                            onLoadVoiceBytes = { messageId -> chatVm.loadVoiceBytes(messageId) },
                            onTranscribeVoice = { messageId, force ->
                                chatVm.transcribeVoice(messageId, force)
                            },
                            onDeleteMessage = { id -> chatVm.deleteMessage(id) },
                            onEditMessage = { id, text -> chatVm.editMessage(id, text) },
                            onReactMessage = { id, emoji -> chatVm.reactMessage(id, emoji) },
                            onInviteRoomUser = { query -> chatVm.inviteRoomUser(query) },
                            onLoadInviteSuggestions = { query -> chatVm.loadInviteSuggestions(query) },
                            onRevokeRoomInvite = { userId -> chatVm.revokeRoomInvite(userId) },
                            onRefreshAdminPanel = { chatVm.refreshAdminPanel() },
                            onCreateAdminUser = { username, password, isAdmin ->
                                chatVm.adminCreateUser(username, password, isAdmin)
                            },
                            onUpdateAdminUser = { userId, username, password, isAdmin ->
                                chatVm.adminUpdateUser(userId, username, password, isAdmin)
                            },
                            onDeleteAdminUser = { userId -> chatVm.adminDeleteUser(userId) },
                            onCreateAdminInvite = { code -> chatVm.adminCreateInvite(code) },
                            onRevokeAdminInvite = { inviteId -> chatVm.adminRevokeInvite(inviteId) },
                        )
                    }

                    else -> {
                        // Reached only when neither loading nor authenticated.
                        AuthScreen(
                            state = authState,
                            onLogin = { username, password -> authVm.login(username, password) },
                            onRegister = { username, password, inviteCode ->
                                authVm.register(username, password, inviteCode)
                            },
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent return this one instead of the
        // launching one.
        setIntent(intent)
        // The elvis keeps an id that is already waiting: if 5 is pending and the new intent has no
        // room extra, 5 stays pending.
        pendingOpenRoomId = extractPushRoomId(intent) ?: pendingOpenRoomId
    }

    private fun extractPushRoomId(intent: Intent?): Long? {
        if (intent == null) return null
        // A missing extra falls back to 0, and takeIf turns 0 or any negative id into null, so
        // only positive ids are passed on.
        val roomId = intent.getLongExtra("pc_open_room_id", 0L)
        return roomId.takeIf { it > 0L }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); older versions
        // return without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            // The request is asynchronous, so onCreate goes on to build the UI without waiting for
            // the user's answer.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                2001,
            )
        }
    }
}
