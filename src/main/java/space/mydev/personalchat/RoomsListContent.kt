/*
 * Fills a lazy list with one room card for each room in the UI state. Each card can enter its room
 * through onEnterRoom or open its actions through the shared actionsRoom state.
 */
package space.mydev.personalchat

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import space.mydev.personalchat.chat.ChatUiState
import space.mydev.personalchat.network.ApiRoom

internal class RoomsListContent(
    private val state: ChatUiState,
    private val onEnterRoom: (ApiRoom) -> Unit,
    private val actionsRoom: MutableState<ApiRoom?>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val rooms = state.rooms
        val roomKey: ((ApiRoom) -> Any)? = roomKeySelector
        val roomContentType: (ApiRoom) -> Any? = roomContentTypeSelector
        // Items are addressed by index. A stable key is supplied only when roomKeySelector is
        // non-null, and the content type is looked up from each room.
        lazyColumn.items(
            count = rooms.size,
            key = roomKey?.let { key -> { index: Int -> key(rooms[index]) } },
            contentType = { index: Int -> roomContentType(rooms[index]) }
        ) { index ->
            val room = rooms[index]
            // remember reuses the enter action while onEnterRoom and room stay equal, so
            // recomposition does not build a new lambda.
            RoomCard(
                room = room,
                onEnter = remember(onEnterRoom, room) { roomEnterAction(onEnterRoom, room) },
                onEdit = openRoomActions(room, state, actionsRoom)
            )
        }
    }
}
