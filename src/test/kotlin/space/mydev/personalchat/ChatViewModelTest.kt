/*
 * Tests ChatViewModel with a real ChatRepository against the test server, with no UI: which of
 * other users' messages count as new and when they stop counting, and whether a WebSocket edit
 * event updates a message already in the list. setUp resets the server, creates bob and signs the
 * app in as admin; enterGeneral waits for the rooms to load before entering General. Bob writes
 * through his own Peer, and awaitApp polls the view model's state until each expected change shows
 * up.
 */
package space.mydev.personalchat

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import space.mydev.personalchat.chat.ChatRepository
import space.mydev.personalchat.chat.ChatViewModel
import space.mydev.personalchat.chat.TransportMode
import space.mydev.personalchat.network.EditMessageRequest
import space.mydev.personalchat.network.RoomJoinRequest
import space.mydev.personalchat.network.SendMessageRequest

@RunWith(AndroidJUnit4::class)
class ChatViewModelTest {
    private lateinit var bob: Peer

    @Before
    fun setUp() {
        TestServer.fresh()
        bob = createUser("bob")
        signInApp(ADMIN, ADMIN_PASSWORD)
    }

    /**
     * Entering needs the room list loaded first, since the General room object comes from it; the
     * empty password is for a public room.
     */
    private fun enterGeneral(): ChatViewModel {
        val vm = ChatViewModel(ChatRepository())
        awaitApp(what = "bootstrap") { vm.state.value.rooms.isNotEmpty() }
        vm.enterRoom(vm.state.value.rooms.first { it.roomName == "General" }, password = "")
        awaitApp(what = "room entered") { vm.state.value.activeRoom != null }
        return vm
    }

    /**
     * Sends as bob and returns the new message's server id, which the highlight checks compare
     * against.
     */
    private fun bobSays(roomId: Long, text: String): Long =
        bob.call { sendMessage(it, SendMessageRequest(roomId = roomId, message = text)) }.message!!.id

    /**
     * Bob's two messages come before admin enters, and admin then sends one of its own. Only bob's
     * two are highlighted, the earliest is the first unread, and marking each as viewed moves that
     * mark on until nothing is left.
     */
    @Test
    fun othersUnseenMessagesAreNewUntilViewed() {
        val general = bob.call { rooms() }.rooms.first { it.roomName == "General" }
        val first = bobSays(general.id, "one")
        val second = bobSays(general.id, "two")
        val vm = enterGeneral()
        vm.updateDraft("mine")
        vm.sendMessage()
        awaitApp(what = "history") { vm.state.value.messages.size == 3 }
        // Admin's own "mine" is among the three messages but is not highlighted.
        assertEquals(setOf(first, second), vm.state.value.highlightedMessageIds)
        assertEquals(first, vm.state.value.firstUnreadMessageId)

        vm.markMessagesAsViewed(setOf(first))
        assertEquals(second, vm.state.value.firstUnreadMessageId)
        vm.markMessagesAsViewed(setOf(second))
        assertTrue(vm.state.value.highlightedMessageIds.isEmpty())
        assertNull(vm.state.value.firstUnreadMessageId)

        // Entering again: everything loaded before counts as seen.
        vm.leaveToLobby()
        awaitApp(what = "lobby") { vm.state.value.activeRoom == null }
        // A new view model instance enters the room again after the first one went back to the
        // lobby.
        val again = enterGeneral()
        awaitApp(what = "history again") { again.state.value.messages.size == 3 }
        assertTrue(again.state.value.highlightedMessageIds.isEmpty())
    }

    @Test
    fun realtimeEditEventReloadsTheRoom() {
        val vm = enterGeneral()
        awaitApp(what = "websocket") { vm.state.value.transportMode == TransportMode.WS }
        val roomId = vm.state.value.activeRoom!!.id
        bob.call { joinRoom(it, RoomJoinRequest(roomId = roomId)) }
        val id = bobSays(roomId, "draft")
        awaitApp(what = "message") { vm.state.value.messages.any { it.id == id } }
        // Polling only fetches newer ids; an edit reaches the list only through the event.
        bob.call { editMessage(it, EditMessageRequest(messageId = id, message = "final")) }
        // Checks every 10 ms. first() fails if the message leaves the list.
        awaitApp(what = "edit", stepMs = 10) { vm.state.value.messages.first { it.id == id }.body == "final" }
    }
}
