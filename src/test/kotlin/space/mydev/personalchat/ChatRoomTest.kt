package space.mydev.personalchat

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextRange
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import space.mydev.personalchat.network.MessageReactRequest
import space.mydev.personalchat.network.RoomCreateRequest
import space.mydev.personalchat.network.RoomJoinRequest
import space.mydev.personalchat.network.SendMessageRequest

/**
 * UI tests for one chat room: history and new marks, sending, private messages, replies, edits,
 * reactions, formatting and invites, against a fresh stub server.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ChatRoomTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var bob: Peer
    private var general = 0L

    @Before
    fun setUp() {
        TestServer.fresh()
        bob = createUser("bob")
        general = bob.call { rooms() }.rooms.single { it.roomName == "General" }.id
    }

    private fun enter(room: String = "General"): ActivityScenario<MainActivity> {
        signInApp(ADMIN, ADMIN_PASSWORD)
        val app = launchApp()
        rule.waitForText(room)
        click(room)
        rule.waitForText("Lobby")
        // Tests type and send right after entering, so this waits until the send button lacks
        // Disabled.
        rule.waitFor(what = "composer enabled") { SemanticsProperties.Disabled !in rule.onNodeWithTag(CHAT_SEND_BUTTON_TAG).fetchSemanticsNode().config }
        return app
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * An empty recipient makes the message public.
     */
    private fun Peer.say(text: String, to: String = "") = call { sendMessage(it, SendMessageRequest(general, text, to)) }.message!!
    /**
     * Bodies as bob sees them, so private messages to others are left out.
     */
    private fun Peer.bodies() = call { messages(general) }.messages.map { it.body }
    private fun draft() = rule.onNodeWithTag(CHAT_DRAFT_FIELD_TAG).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    /**
     * Replaces the whole draft; it does not append.
     */
    private fun type(text: String) = rule.onNodeWithTag(CHAT_DRAFT_FIELD_TAG).performTextReplacement(text)
    private fun send() = rule.onNodeWithTag(CHAT_SEND_BUTTON_TAG).performClick()

    /**
     * Picks the message list by its vertical scroll range. onNode fails if more than one node
     * matches.
     */
    private val messageList = hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
    private fun scrollTo(text: String) = rule.onNode(messageList).performScrollToNode(hasText(text))

    /** Taps the message to open its action menu and picks [action]. */
    private fun act(message: String, action: String) {
        // Quotes can repeat a message's text, so the first match is used.
        rule.onAllNodesWithText(message, useUnmergedTree = true)[0].performClick()
        rule.waitForText("What do you want to do with this message?")
        click(action)
    }

    /**
     * Reads N from a label such as "3 new" and returns 3. Returns null when no such label is
     * shown.
     */
    private fun newCount(): Int? = rule.onAllNodes(hasText(" new", substring = true)).fetchSemanticsNodes()
        .firstNotNullOfOrNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.firstNotNullOfOrNull { Regex("""^(\d+) new$""").find(it.text) } }
        ?.groupValues?.get(1)?.toInt()

    @Test
    fun historyLiveMessagesNewCountAndBackToLobby() {
        // Sixteen messages leave some above the viewport, so not all are marked seen.
        val said = (1..16).map { bob.say("from bob $it") }
        enter().use { app ->
            rule.waitForText("from bob 16")
            assertTrue(rule.hasText("NEW"))
            // The messages in view are marked seen after a pause; those above them stay new.
            rule.waitFor(what = "seen marked") { rule.mainClock.advanceTimeBy(100); (newCount() ?: 16) < 16 }
            // Lets further seen-marking settle, so left is stable for the next asserts.
            rule.mainClock.advanceTimeBy(1000)
            val left = newCount()!!
            app.screenshot("room-history-new")
            // Another user's reaction reloads the room; the marks still new stay.
            bob.call { reactMessage(it, MessageReactRequest(said.last().id, "👍")) }
            rule.waitForText("👍 1")
            assertEquals(left, newCount())
            bob.say("live from bob")
            rule.waitForText("live from bob")
            app.screenshot("room-live-message")
            // Scrolling to the oldest brings the unseen ones into view, so the count drops below
            // left.
            scrollTo("from bob 1")
            rule.waitFor(what = "new marks cleared") { rule.mainClock.advanceTimeBy(100); (newCount() ?: 0) < left }
            click("Lobby")
            rule.waitForText("Chats")
        }
    }

    @Test
    fun sendsTrimmedTextAndBlankSendsNothing() {
        enter().use { app ->
            type("   ")
            // Whitespace only: nothing is sent, as the final body list confirms.
            send()
            // Bob's message, still unfetched when the own send returns, shows too.
            bob.say("crossing")
            type("  hi there  ")
            send()
            rule.waitForText("hi there")
            rule.waitFor(what = "draft cleared") { draft().isEmpty() }
            rule.waitForText("crossing")
            val top = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
            // crossing reached the server first, so it sits above the own message.
            assertTrue(top("crossing") < top("hi there"))
            app.screenshot("room-sent-text")
        }
        assertEquals(listOf("crossing", "hi there"), bob.bodies())
    }

    @Test
    fun privateMessageReachesOnlyTheRecipientAndChipClears() {
        val carol = createUser("carol")
        // Joining puts bob in the room's member list, where the private chip is started.
        bob.call { joinRoom(it, RoomJoinRequest(general)) }
        enter().use { app ->
            rule.waitForText("in room")
            click("bob")
            rule.waitForText("Private to bob")
            type("just for bob")
            send()
            rule.waitForText("just for bob")
            app.screenshot("room-private-sent")
            // The chip and the sent message's badge; Clear leaves only the badge.
            assertEquals(2, rule.onAllNodesWithText("Private to bob").fetchSemanticsNodes().size)
            click("Clear")
            rule.waitFor(what = "chip gone") { rule.onAllNodesWithText("Private to bob").fetchSemanticsNodes().size == 1 }
            type("for all")
            send()
            rule.waitForText("for all")
        }
        assertEquals(listOf("just for bob", "for all"), bob.bodies())
        // carol never sees the private message.
        assertEquals(listOf("for all"), carol.bodies())
    }

    @Test
    fun replyQuotesJumpsBackAndPrivateReplyStaysPrivate() {
        val question = bob.say("Original question")
        // The 15 fillers push the original far enough up to leave the screen after the answer.
        repeat(15) { bob.say("filler $it") }
        val psst = bob.say("psst admin", to = ADMIN)
        enter().use { app ->
            rule.waitForText("psst admin")
            scrollTo("Original question")
            act("Original question", "Reply")
            rule.waitForText("Reply to bob")
            assertEquals(2, rule.onAllNodesWithText("Original question").fetchSemanticsNodes().size)
            app.screenshot("room-reply-banner")
            type("my answer")
            send()
            rule.waitForText("my answer")
            // Only the quote is on screen; the original (and "filler 0" after it) are far above.
            rule.waitFor(what = "original off screen") { rule.onAllNodesWithText("Original question").fetchSemanticsNodes().size == 1 }
            assertFalse(rule.hasText("filler 0"))
            rule.onNodeWithText("Original question").performClick()
            // With manual 16 ms frames, the jump's scroll and the blink can be stepped and caught
            // mid-way.
            rule.mainClock.autoAdvance = false
            rule.waitFor(what = "jumped to original") {
                rule.mainClock.advanceTimeBy(16)
                // A scroll range value of 0 means the list is at its top.
                rule.onNode(messageList).fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value() == 0f
            }
            assertTrue(rule.hasText("filler 0") && !rule.hasText("my answer"))
            rule.mainClock.advanceTimeBy(120) // first blink on
            app.screenshot("room-reply-jump-blink")
            rule.mainClock.autoAdvance = true

            scrollTo("psst admin")
            act("psst admin", "Reply")
            rule.waitForText("Reply to bob")
            type("private answer")
            send()
            rule.waitForText("private answer")
        }
        val (answer, private) = bob.call { messages(general) }.messages.takeLast(2)
        // A reply to a public message is public: isPrivate 0, no recipient.
        assertEquals(listOf<Any?>(question.id, 0, null), listOf(answer.replyToMessageId, answer.isPrivate, answer.recipientLoginUsername))
        assertEquals(listOf<Any?>(psst.id, 1, "bob"), listOf(private.replyToMessageId, private.isPrivate, private.recipientLoginUsername))
    }

    @Test
    fun editSavesWithSuffixCancelClearsBlankRefusedAndDeleteShowsDeletedBy() {
        // Sent as admin, the signed-in user, whose messages are edited and deleted below.
        Peer(ADMIN, ADMIN_PASSWORD).run { say("helo"); say("bye") }
        enter().use { app ->
            rule.waitForText("helo")
            act("helo", "Edit")
            rule.waitForText("Editing message")
            assertEquals("helo", draft())
            type("hello")
            // Counted before sending so only toasts from this edit are seen.
            val toasts = ShadowToast.shownToastCount()
            send()
            rule.waitForText("(edited)")
            // The edit event's reload tells of itself in a short toast; the result line stays.
            rule.waitFor(what = "reload toast") { rule.mainClock.advanceTimeBy(100); ShadowToast.shownToastCount() > toasts }
            assertEquals("Loaded messages for room $general", ShadowToast.getTextOfLatestToast())
            assertTrue(rule.hasText("Message updated"))
            assertTrue(rule.hasText("hello"))
            app.screenshot("room-edited")
            act("hello", "Edit")
            rule.waitForText("Editing message")
            click("Cancel")
            rule.waitFor(what = "edit cancelled") { !rule.hasText("Editing message") && draft().isEmpty() }
            act("hello", "Edit")
            // A single space is refused as an empty message.
            type(" ")
            send()
            rule.waitForText("Message cannot be empty.")

            act("bye", "Delete")
            rule.waitForText("Delete this message for everyone?")
            app.screenshot("room-delete-confirm")
            // "Delete" is in both the action menu and the dialog; this takes the dialog's.
            rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
            rule.waitForText("Deleted by admin")
            assertFalse(rule.hasText("bye"))
            app.screenshot("room-deleted")
        }
        // A deleted message keeps its place with a null body.
        assertEquals(listOf("hello", null), bob.bodies())
    }

    @Test
    fun reactFromFrequentAndAllListsMarksMineAndSecondPickRemoves() {
        bob.say("react to me")
        enter().use { app ->
            act("react to me", "React")
            click("👍")
            rule.waitForText("👍 1")
            rule.onNodeWithText("👍 1").assertIsSelected()
            act("react to me", "React")
            // "+" opens the full emoji list beyond the frequent ones.
            click("+")
            click("🎉")
            rule.waitForText("🎉 1")
            app.screenshot("room-reactions")
            act("react to me", "React")
            // Picking the same emoji again removes own reaction.
            click("👍")
            rule.waitFor(what = "reaction removed") { !rule.hasText("👍 1") }
            assertTrue(rule.hasText("🎉 1"))
        }
        val reactions = bob.call { messages(general) }.messages.single().reactions.orEmpty()
        assertEquals(listOf("🎉" to 1), reactions.map { it.emoji to it.count })
    }

    /** Selects [a]..[b] in the draft (from a collapsed cursor, so the panel shows again) and picks [action]. */
    private fun format(a: Int, b: Int, action: String) {
        val field = rule.onNodeWithTag(CHAT_DRAFT_FIELD_TAG)
        field.performTextInputSelection(TextRange(0))
        rule.waitFor(what = "panel hidden") { !rule.hasText("Bold") }
        field.performTextInputSelection(TextRange(a, b))
        rule.waitForText("Bold")
        click(action)
    }

    /**
     * Null when the clipboard is empty.
     */
    private fun clipboard() = ApplicationProvider.getApplicationContext<android.app.Application>()
        .getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun formatPanelCopiesCutsPastesAndWrapsSelection() {
        enter().use { app ->
            type("alpha beta")
            rule.onNodeWithTag(CHAT_DRAFT_FIELD_TAG).performTextInputSelection(TextRange(0, 5))
            rule.waitForText("Bold")
            app.screenshot("room-format-panel")
            // Copy, cut and paste carry Russian labels.
            click("Копировать")
            assertEquals("alpha" to "alpha beta", clipboard() to draft())
            // Cutting 6..10 takes "beta" from "alpha beta", leaving "alpha ".
            format(6, 10, "Вырезать")
            assertEquals("beta" to "alpha ", clipboard() to draft())
            // Pasting over 0..5 replaces "alpha" with "beta", giving "beta ".
            format(0, 5, "Вставить")
            assertEquals("beta ", draft())

            type("b i s u")
            // Each wrap shifts the later letters: i lands at 6 after "**b** ", s at 10, u at 16.
            format(0, 1, "Bold")
            format(6, 7, "Italic")
            format(10, 11, "Strike")
            format(16, 17, "Underline")
            assertEquals("**b** *i* ~~s~~ __u__", draft())
            send()
            rule.waitForText("b i s u")
            app.screenshot("room-format-sent")
        }
        assertEquals(listOf("**b** *i* ~~s~~ __u__"), bob.bodies())
    }

    @Test
    @Config(qualifiers = "w320dp-h891dp-xxhdpi")
    fun inviteSuggestsAndInvitedUserSeesRoomThenRevoke() {
        // A private room: bob does not see it until invited.
        Peer(ADMIN, ADMIN_PASSWORD).call { createRoom(it, RoomCreateRequest("Secret", isPrivate = true)) }
        fun bobSeesSecret() = bob.call { rooms() }.rooms.any { it.roomName == "Secret" }
        assertFalse(bobSeesSecret())
        enter("Secret").use { app ->
            rule.onNodeWithTag(ROOM_INVITE_BUTTON_TAG).performClick()
            rule.waitForText("Invite to room")
            rule.onNodeWithText("Username").performTextInput("bo")
            rule.waitForText("@bob")
            app.screenshot("room-invite-suggestions")
            click("@bob")
            rule.onNode(hasText("Invite") and hasAnyAncestor(isDialog())).performClick()
            rule.waitForText("bob")
            assertTrue(bobSeesSecret())
            // A long press on a member offers revoking the invite.
            rule.onNodeWithText("bob").performTouchInput { longClick() }
            rule.waitForText("Revoke invite of bob?")
            app.screenshot("room-revoke-dialog")
            click("Revoke")
            rule.waitFor(what = "bob gone") { !rule.hasText("bob") }
        }
        assertFalse(bobSeesSecret())
    }
}
