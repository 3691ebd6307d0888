/*
 * Draws the chat lobby: a greeting, a scrollable row of lobby buttons, an optional notice line and
 * a lazy list of room cards, plus dialogs for room actions, renaming, creating a room and changing
 * the nickname. RoomsScreen keeps all dialog state in remembered holders, and which dialog shows
 * is decided by them: a non-null actionsRoom opens the actions dialog, a non-null renameDialogRoom
 * opens the rename dialog, and boolean holders open the create and nickname dialogs. The room list
 * and the notice come from ChatUiState, and requests leave the screen only through the callback
 * parameters. Room icons travel as short keys and become emoji through roomIconEmoji.
 */
package space.mydev.personalchat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import space.mydev.personalchat.auth.AuthUiState
import space.mydev.personalchat.chat.ChatUiState
import space.mydev.personalchat.network.ApiRoom

/**
 * Room icons offered by the pickers, as stored key and shown emoji; "chat" comes first and is the
 * default for new rooms and for rooms without a known icon.
 */
internal val roomIconOptions: List<RoomIconOption> = listOf(
    RoomIconOption("chat", "💬"),
    RoomIconOption("games", "🎮"),
    RoomIconOption("music", "🎵"),
    RoomIconOption("work", "💼"),
    RoomIconOption("code", "💻"),
    RoomIconOption("books", "📚"),
    RoomIconOption("sport", "⚽"),
    RoomIconOption("travel", "✈️"),
    RoomIconOption("food", "🍕"),
    RoomIconOption("star", "⭐"),
)

/**
 * Emoji for a stored icon key; an unknown or missing key shows the "chat" emoji.
 */
internal fun roomIconEmoji(key: String?): String =
    (roomIconOptions.firstOrNull { it.key == key } ?: roomIconOptions.first()).emoji

/** Rooms are keyed by their id, so a card keeps its identity when the list changes. */
internal val roomKeySelector: ((ApiRoom) -> Any)? = { room -> room.id }

/** Every room card has the same content type. */
internal val roomContentTypeSelector: (ApiRoom) -> Any? = NullItemKey

/**
 * Binds onEnterRoom to one room, giving the no-argument click handler that RoomCard takes as
 * onEnter.
 */
internal fun roomEnterAction(onEnterRoom: (ApiRoom) -> Unit, room: ApiRoom): () -> Unit =
    { onEnterRoom(room) }

/**
 * The handler of the card's actions button, or null (no button) when the room does not let the
 * user manage it.
 */
internal fun openRoomActions(
    room: ApiRoom,
    state: ChatUiState,
    actionsRoom: MutableState<ApiRoom?>,
): (() -> Unit)? =
    if (room.canManage == 1) {
        { actionsRoom.value = room }
    } else {
        // Any canManage other than exactly 1, including null, lands here, and RoomCard then draws
        // no edit button for that room.
        null
    }

/**
 * The content of one icon picker entry: its emoji.
 */
@Composable
internal fun RoomIconPickerContent(option: RoomIconOption) {
    // RoomIconEmojiLabel returns a composable function value, and the trailing () calls it at once
    // inside this composition.
    RoomIconEmojiLabel(option)()
}

/**
 * A horizontal row of all icon options; the one with selectedKey is highlighted.
 */
@Composable
private fun RoomIconPicker(selectedKey: String, onSelect: (String) -> Unit) {
    // The item helper is built from the full option list, the selected key and onSelect, and each
    // lazy entry below asks it to draw the option at its index.
    val pickerItem = RoomIconPickerItem(roomIconOptions, selectedKey, onSelect)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // count equals the size of roomIconOptions, so indexes 0 to 9 map one to one onto the ten
        // options, and keys are derived per option so entries keep their identity.
        items(
            count = roomIconOptions.size,
            key = RoomIconItemKey({ option -> RoomIconKeySelector(option as RoomIconOption) }, roomIconOptions),
            contentType = RoomIconItemContentType(RoomIconDefaultContentType, roomIconOptions),
        ) { index ->
            with(pickerItem) { Item(index) }
        }
    }
}

/**
 * One room row: icon tile, name and online count, an unread private message badge and an optional
 * edit button, with the whole card clickable and calling onEnter.
 */
@Composable
internal fun RoomCard(
    room: ApiRoom,
    onEnter: () -> Unit,
    onEdit: (() -> Unit)?,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onEnter)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.secondaryContainer
            ) {
                // roomIcon may be null or an unknown key, in which case roomIconEmoji falls back
                // to the chat emoji.
                RoomCardIconText(roomIconEmoji(room.roomIcon))()
            }
            // weight(1f) gives the name column all width left over by the icon, badge and button,
            // so those stay at the row's ends.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = room.roomName,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                // A missing online count is shown as 0 rather than hiding the line.
                Text(
                    text = stringResource(R.string.lobby_online_count, room.onlineCount ?: 0),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // A null unread count counts as 0; the badge appears only for positive values, so 3
            // shows a badge while 0, null or a negative count shows none.
            val unreadPm = room.unreadPrivateCount ?: 0
            if (unreadPm > 0) {
                Surface(
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primary
                ) {
                    RoomCardUnreadText(unreadPm)()
                }
            }
            // onEdit is null when openRoomActions found the room not manageable, so the button is
            // left out instead of disabled.
            if (onEdit != null) {
                TextButton(onClick = onEdit) {
                    Text(stringResource(R.string.btn_edit))
                }
            }
        }
    }
}

/**
 * The lobby: greeting, the lobby buttons, the notice line and the room list, plus the room
 * actions, rename, create and nickname dialogs.
 */
@Composable
internal fun RoomsScreen(
    authState: AuthUiState,
    chatState: ChatUiState,
    onLogout: () -> Unit,
    onOpenRoom: (ApiRoom) -> Unit,
    onRefreshRooms: () -> Unit,
    onCreateRoom: (String, String, String, Boolean) -> Unit,
    onUpdateRoom: (Long, String, String) -> Unit,
    onDeleteRoom: (Long) -> Unit,
    onToggleRoomBlock: (Long, Boolean) -> Unit,
    onUpdateNickname: (String) -> Unit,
    onOpenAdmin: () -> Unit,
) {
    // The room whose actions dialog is open, or null when closed; the edit button on a card sets
    // it through openRoomActions.
    val actionsRoom = remember { mutableStateOf<ApiRoom?>(null) }
    val renameDialogRoom = remember { mutableStateOf<ApiRoom?>(null) }
    // Drafts for the rename dialog: the name text and the selected icon key, both read and written
    // by the rename dialog below.
    val renameDraft = remember { RenameDraftState() }
    val renameIconDraft = remember { RenameIconDraftState() }

    // All holders use plain remember, so they survive recomposition but are lost when the screen
    // leaves composition or the activity is recreated.
    val roomCreateDialogOpen = remember { RoomCreateDialogOpenState() }
    val roomCreateName = remember { mutableStateOf("") }
    val roomCreateKey = remember { mutableStateOf("") }
    val roomCreateIcon = remember { RoomCreateIconState() }
    // The private flag of the new room, driven by the switch row in the create dialog and passed
    // on by the confirm action.
    val roomCreatePrivate = remember { mutableStateOf(false) }

    val nicknameDialogOpen = remember { NicknameDialogOpenState() }
    val nicknameDraft = remember { NicknameDraftState() }

    // Falls back step by step on blank values: display name, then login username, then the auth
    // username, then an empty string; a blank display name with login name "user1" greets "user1".
    val greetingName = chatState.currentDisplayName
        .ifBlank { chatState.currentLoginUsername }
        .ifBlank { authState.username.orEmpty() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = stringResource(R.string.lobby_hello, greetingName),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )
        // horizontalScroll keeps every lobby button reachable when they do not fit the screen
        // width.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedButton(onClick = onRefreshRooms) {
                Text(stringResource(R.string.lobby_refresh))
            }
            // The create and nickname buttons only open their dialogs through these handlers; the
            // nickname handler also gets chatState to fill the draft.
            Button(onClick = RoomsScreenOpenRoomCreate(roomCreateDialogOpen)) {
                Text(stringResource(R.string.lobby_create_room))
            }
            OutlinedButton(onClick = RoomsScreenOpenNickname(chatState, nicknameDraft, nicknameDialogOpen)) {
                Text(stringResource(R.string.lobby_nickname))
            }
            // The admin entry is shown only while the current user is an admin.
            if (chatState.currentIsAdmin) {
                OutlinedButton(onClick = onOpenAdmin) {
                    Text(stringResource(R.string.lobby_admin))
                }
            }
            OutlinedButton(onClick = onLogout) {
                Text(stringResource(R.string.lobby_logout))
            }
        }
        // A blank notice takes no space; the error flag picks the error color, otherwise the
        // primary color.
        if (chatState.notice.isNotBlank()) {
            Text(
                text = chatState.notice,
                color = if (chatState.error) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.primary
                },
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Text(
            text = stringResource(R.string.lobby_chats),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        // weight(1f) lets the list take the height left under the header and scroll inside it
        // while the greeting and buttons stay fixed; RoomsListContent builds the items from
        // chatState and wires the cards to onOpenRoom and actionsRoom.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = RoomsListContent(chatState, onOpenRoom, actionsRoom)
        )
    }

    // Reading the holder once into a local lets the dialog lambdas use a non-null room even while
    // actionsRoom changes.
    val roomForActions = actionsRoom.value
    if (roomForActions != null) {
        // Only an isBlocked of exactly 1 counts as blocked; null or 0 means not blocked.
        val blocked = (roomForActions.isBlocked ?: 0) == 1
        AlertDialog(
            onDismissRequest = RoomsScreenDismissActions(actionsRoom),
            title = { Text(roomForActions.roomName) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Rename gets both draft holders, the rename target and actionsRoom, so it can
                    // fill the drafts from this room and hand over from the actions dialog to the
                    // rename dialog.
                    TextButton(
                        onClick = RoomsScreenOpenRename(
                            roomForActions,
                            renameDraft,
                            renameIconDraft,
                            renameDialogRoom,
                            actionsRoom
                        )
                    ) {
                        Text(stringResource(R.string.room_action_rename))
                    }
                    // Delete gets actionsRoom as well as onDeleteRoom and the room, so the request
                    // and the closing of this dialog come from one click.
                    TextButton(onClick = RoomsScreenDeleteRoom(onDeleteRoom, roomForActions, actionsRoom)) {
                        Text(
                            stringResource(R.string.room_action_delete),
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    // Rename and delete show for anyone who could open this dialog, but blocking
                    // is offered only to admins.
                    if (chatState.currentIsAdmin) {
                        TextButton(
                            onClick = RoomsScreenSetRoomBlocked(
                                onToggleRoomBlock,
                                roomForActions,
                                blocked,
                                actionsRoom
                            )
                        ) {
                            // The label is chosen from the blocked flag computed above, so it
                            // matches the current state of the room.
                            with(RoomsScreenBlockLabel(blocked)) { Label() }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = RoomsScreenDismissActions(actionsRoom)) {
                    Text(stringResource(R.string.btn_close))
                }
            }
        )
    }

    // Same pattern as the actions dialog: a non-null target room both opens the dialog and names
    // the room to update.
    val roomForRename = renameDialogRoom.value
    if (roomForRename != null) {
        AlertDialog(
            onDismissRequest = RoomsScreenDismissRename(renameDialogRoom),
            title = { Text(stringResource(R.string.room_action_rename)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = renameDraft.value,
                        onValueChange = RoomsScreenRenameDraftChange(renameDraft),
                        label = { Text(stringResource(R.string.room_create_name)) },
                        singleLine = true
                    )
                    Text(stringResource(R.string.room_create_icon))
                    // The picker highlights the draft icon key, so the choice shows at once before
                    // saving.
                    RoomIconPicker(
                        selectedKey = renameIconDraft.value,
                        onSelect = RoomsScreenRenameIconChange(renameIconDraft)
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = RoomsScreenRenameConfirm(
                        onUpdateRoom,
                        roomForRename,
                        renameDraft,
                        renameIconDraft,
                        renameDialogRoom
                    )
                ) {
                    Text(stringResource(R.string.btn_save))
                }
            },
            dismissButton = {
                TextButton(onClick = RoomsScreenDismissRename(renameDialogRoom)) {
                    Text(stringResource(R.string.btn_cancel))
                }
            }
        )
    }

    // The create dialog reads and writes only its own holders; nothing in this screen fills them
    // from an existing room.
    if (roomCreateDialogOpen.value) {
        AlertDialog(
            onDismissRequest = CreateRoomDismissAction(roomCreateDialogOpen),
            title = { Text(stringResource(R.string.room_create_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = roomCreateName.value,
                        onValueChange = RoomCreateNameChange(roomCreateName),
                        label = { Text(stringResource(R.string.room_create_name)) },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = roomCreateKey.value,
                        onValueChange = RoomCreateKeyChange(roomCreateKey),
                        label = { Text(stringResource(R.string.room_create_key_optional)) },
                        singleLine = true
                    )
                    Text(stringResource(R.string.room_create_icon))
                    RoomIconPicker(
                        selectedKey = roomCreateIcon.value,
                        onSelect = RoomCreateIconChange(roomCreateIcon)
                    )
                    // The whole row is toggleable with the switch role, and the Switch has no
                    // handler of its own, so tapping the text or the switch flips the flag once
                    // through the row.
                    Row(
                        modifier = Modifier.toggleable(
                            value = roomCreatePrivate.value,
                            role = Role.Switch,
                            onValueChange = RoomCreatePrivateChange(roomCreatePrivate)
                        ),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Switch(
                            checked = roomCreatePrivate.value,
                            onCheckedChange = null
                        )
                        Text(stringResource(R.string.room_create_private))
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = CreateRoomConfirmAction(
                        onCreateRoom,
                        roomCreateName,
                        roomCreateKey,
                        roomCreateIcon,
                        roomCreatePrivate,
                        roomCreateDialogOpen
                    )
                ) {
                    Text(stringResource(R.string.btn_create))
                }
            },
            dismissButton = {
                TextButton(onClick = CreateRoomDismissAction(roomCreateDialogOpen)) {
                    Text(stringResource(R.string.btn_cancel))
                }
            }
        )
    }

    // Dismissing by tapping outside only closes the dialog and leaves the draft as it was, unlike
    // the reset button below.
    if (nicknameDialogOpen.value) {
        AlertDialog(
            onDismissRequest = { nicknameDialogOpen.value = false },
            title = { Text(stringResource(R.string.nickname_dialog_title)) },
            text = {
                OutlinedTextField(
                    value = nicknameDraft.value,
                    onValueChange = NicknameDraftChange(nicknameDraft),
                    label = { Text(stringResource(R.string.nickname_dialog_hint)) },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(onClick = NicknameConfirmAction(onUpdateNickname, nicknameDraft, nicknameDialogOpen)) {
                    Text(stringResource(R.string.btn_save))
                }
            },
            // The reset button sends an empty nickname, which brings back the login name.
            dismissButton = {
                TextButton(onClick = NicknameDismissAction(onUpdateNickname, nicknameDraft, nicknameDialogOpen)) {
                    Text(stringResource(R.string.nickname_dialog_reset))
                }
            }
        )
    }
}
