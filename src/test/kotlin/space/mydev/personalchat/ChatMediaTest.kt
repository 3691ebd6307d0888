/*
 * Drives the app's media features end to end: sending an image with a caption through the picker,
 * the full-screen image viewer, hold-to-record voice messages with slide gestures, voice playback
 * and seeking, a clip the player cannot open, and transcripts. Each test first resets the test
 * server and sets up data through bob's Peer. Then it signs the app in as admin, launches it with
 * enterGeneral and drives the Compose UI. Results are checked both on screen and in what bob reads
 * back from the server. ShadowMediaPlayer's media info provider decides how long clips are and
 * whether they open. record() fills the recorder's cache file and moves the main looper clock, so
 * a hold lasts as long as the test says.
 */
package space.mydev.personalchat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import space.mydev.personalchat.network.SendImageRequest
import space.mydev.personalchat.network.SendMessageRequest
import space.mydev.personalchat.network.SendVoiceRequest
import space.mydev.personalchat.stubserver.ChatServer
import space.mydev.personalchat.stubserver.ChatStore

/** A text field in a dialog keeps Robolectric from getting idle when wider (robolectric/robolectric#8460). */
private const val NARROW = "w320dp-h891dp-xxhdpi"

/**
 * Native graphics mode makes Bitmap and Canvas draw real pixels, which png() and the screenshots
 * need. Tests run 411dp wide by default, and the test that types into a dialog switches to NARROW.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ChatMediaTest {
    /**
     * The empty rule launches no activity itself; each test starts MainActivity through
     * ActivityScenario, and the rule finds that activity's Compose content.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Read on each use; it supplies the cache directory for picked and recorded files and the
     * shadow used to grant permissions.
     */
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var bob: Peer
    /**
     * Id of the General room as bob sees it; set in setUp and used by every server call bob makes
     * here.
     */
    private var roomId = 0L

    /**
     * The server is reset before bob is created, so bob and the seeded General room are new in
     * every test; single() fails setUp unless exactly one room is named General.
     */
    @Before
    fun setUp() {
        TestServer.fresh()
        bob = createUser("bob")
        roomId = bob.call { rooms() }.rooms.single { it.roomName == "General" }.id
        // The player's stand-in knows every clip as 3 s long.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
    }

    /**
     * Signs the app in as admin before launch, waits for the lobby to list General, opens it, and
     * returns once the composer's Image button exists; callers close the scenario with use.
     */
    private fun enterGeneral(): ActivityScenario<MainActivity> {
        signInApp(ADMIN, ADMIN_PASSWORD)
        val app = launchApp()
        rule.waitForText("General")
        click("General")
        rule.waitFor(what = "composer") { hasDescription("Image") }
        return app
    }

    /**
     * Tapping through onNodeWithText fails unless exactly one node shows this text, so labels such
     * as "Play" must be unique on screen when this is called.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Unlike click(), this never fails on zero or several matches; it only reports whether at
     * least one node has the description.
     */
    private fun hasDescription(text: String) =
        rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()

    /** A real 160x100 PNG: blue with a red square. */
    private fun png(): ByteArray {
        // The red square spans 50..110 by 20..80, a 60x60 block in the 160x100 blue image.
        val bitmap = Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Color.BLUE); drawRect(50f, 20f, 110f, 80f, Paint().apply { color = Color.RED }) }
        // PNG is lossless, so the quality argument of 100 has no effect.
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * Standard Base64 with no line breaks, the form the send requests carry.
     */
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /**
     * 4096 zero bytes declared as 3000 ms, which matches the 3 s clip length set in setUp; the
     * transcript test expects exactly these two numbers back. The !! fails the test if the server
     * rejects the send.
     */
    private fun bobSendsVoice() =
        bob.call { sendVoice(it, SendVoiceRequest(roomId, audioBase64 = b64(ByteArray(4096)), mimeType = "audio/mp4", durationMs = 3000)) }.message!!

    /**
     * Reads the room's history as bob, so it counts what the server stored, not what the app
     * shows.
     */
    private fun voiceMessages() = bob.call { messages(roomId) }.messages.filter { it.messageType == "voice" }

    /** Stands in for the microphone: fills the recorder's cache file and lets [heldMs] pass. */
    private fun record(bytes: Int, heldMs: Long) {
        // Exactly one voice_record_ file must exist at this point, so each earlier recording's
        // file must already be gone; single() fails otherwise. The bytes count up and wrap as
        // toByte() truncates, for example 256 becomes 0.
        val file = context.cacheDir.listFiles { f: File -> f.name.startsWith("voice_record_") }!!.single()
        file.writeBytes(ByteArray(bytes) { it.toByte() })
        // Advancing the main looper by heldMs is what makes the recorder see the hold as that
        // long; 0 means no time passes between press and release.
        ShadowLooper.idleMainLooper(heldMs, TimeUnit.MILLISECONDS)
    }

    /** Image pickers started since the last call (MainActivity also asks for permissions). */
    private fun ActivityScenario<MainActivity>.startedPickers(): List<Intent> {
        // Waiting for idle lets the click's startActivityForResult run before the queue is read.
        rule.waitForIdle()
        var started = emptyList<Intent>()
        // Every queued started-for-result intent is taken off the shadow's queue until it returns
        // null, and non-picker intents such as permission requests are dropped. A second call
        // therefore reports only pickers started since the first.
        onActivity { a ->
            started = generateSequence { shadowOf(a).nextStartedActivityForResult?.intent }
                .filter { it.action == MediaStore.ACTION_PICK_IMAGES }.toList()
        }
        return started
    }

    /**
     * Admin starts a reply to "fix me", picks an image, adds a caption and sends it. The server
     * must store an image message with that caption as its body, replying to "fix me". Afterwards,
     * in edit mode, the Image button must open no picker.
     */
    @Test
    @Config(qualifiers = NARROW)
    fun sendImageWithCaptionThroughPickerButNotWhileEditing() {
        // Sent through the API before launch so the app loads it with the history; its id is what
        // the image message must reply to.
        val fixMe = Peer(ADMIN, ADMIN_PASSWORD).call { sendMessage(it, SendMessageRequest(roomId, "fix me")) }.message!!
        // The picker's result points at this file; the app reads the picked image from the
        // returned Uri.
        val picked = File(context.cacheDir, "picked.png").apply { writeBytes(png()) }
        enterGeneral().use { app ->
            rule.waitForText("fix me")
            click("fix me")
            click("Reply")
            rule.waitForText("Reply to admin")
            rule.onNodeWithContentDescription("Image").performClick()
            val picker = app.startedPickers().single()
            assertEquals("image/*", picker.type)
            // Delivers RESULT_OK with the file Uri to the activity, as a completed pick would.
            app.onActivity { shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))) }
            rule.waitForText("Send image")
            assertTrue(hasDescription("Image preview"))
            rule.onNodeWithText("Caption (optional)").performTextInput("Blue and red")
            rule.waitForText("Blue and red")
            app.screenshot("media-send-image-dialog")
            // This text match hits the dialog's Image button; the composer's Image button matches
            // only by content description.
            click("Image")
            rule.waitForText("Blue and red")
            rule.waitFor(what = "sent image shown") { hasDescription("[Image]") }
            app.screenshot("media-send-image-sent")
            // Nothing else is sent after the image, so the room's last message is the one just
            // sent.
            val sent = bob.call { messages(roomId) }.messages.last()
            // Comparing one list reports all three fields at once when any of them differs.
            assertEquals(listOf<Any?>("image", "Blue and red", fixMe.id), listOf(sent.messageType, sent.body, sent.replyToMessageId))
            // The reply ends with the image that answered it.
            assertFalse(rule.hasText("Reply to", substring = true))

            // "fix me" can now match more than one node, for example in the image message's reply
            // quote, so the first match is tapped.
            rule.onAllNodesWithText("fix me")[0].performClick()
            click("Edit")
            rule.waitForText("Editing message")
            rule.onNodeWithContentDescription("Image").performClick()
            // The earlier startedPickers() call drained the queue, so an empty list means the tap
            // in edit mode started no picker.
            assertEquals(emptyList<Intent>(), app.startedPickers())
        }
    }

    /**
     * Bob's PNG is on the server before launch, so it arrives with the history and must load
     * before the viewer can open.
     */
    @Test
    fun imageMessageLoadsAndOpensFullScreenViewer() {
        bob.call { sendImage(it, SendImageRequest(roomId, imageBase64 = b64(png()), mimeType = "image/png")) }
        enterGeneral().use { app ->
            rule.waitFor(what = "image loaded") { hasDescription("[Image]") }
            rule.onNodeWithContentDescription("[Image]").performClick()
            rule.waitFor(what = "viewer") { hasDescription("Image preview") }
            // The viewer shows an Image title and a Close button.
            assertTrue(rule.hasText("Image") && rule.hasText("Close"))
            app.screenshot("media-view-image-viewer")
            rule.onNodeWithContentDescription("Image preview").performTouchInput {
                // Two fingers start 20px left and right of the center and spread to 200px, a
                // zoom-in gesture; only the screenshot records the result.
                pinch(center - Offset(20f, 0f), center - Offset(200f, 0f), center + Offset(20f, 0f), center + Offset(200f, 0f))
            }
            // Waiting for idle lets the zoom settle before the screenshot.
            rule.waitForIdle()
            app.screenshot("media-view-image-zoomed")
            click("Close")
            rule.waitFor(what = "viewer closed") { !hasDescription("Image preview") }
        }
    }

    /** Presses the mic once the last recording's controls are gone. */
    private fun pressMic(move: Offset? = null, release: Boolean = false) {
        rule.waitFor(what = "recording controls gone") { !rule.hasText("Recording…") }
        rule.onNodeWithText("🎤").performTouchInput {
            down(center)
            move?.let { moveBy(it) }
            if (release) up()
        }
        rule.waitForText("Recording…")
    }

    /**
     * Lifts the pointer that pressMic left down.
     */
    private fun releaseMic() = rule.onNodeWithText("🎤").performTouchInput { up() }

    /**
     * Covers hold-to-send, slide up to cancel, slide left to lock (then Cancel or Send), and two
     * recordings the app refuses, checking the server's voice-message count after each step.
     */
    @Test
    fun holdToRecordSendsAndSlideCancelsLockAndTooShortRefused() {
        // With RECORD_AUDIO already granted, pressing the mic starts recording at once and shows
        // no permission request.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        enterGeneral().use { app ->
            // Hold, release: sent with its bytes, mime type and duration.
            pressMic()
            assertTrue(rule.hasText("Slide up to cancel"))
            app.screenshot("media-voice-recording")
            record(2048, 1500)
            releaseMic()
            rule.waitForText("Play")
            val sent = voiceMessages().single()
            // At least 1500 ms of main-looper time passed between press and release, so the stored
            // duration cannot be shorter.
            assertTrue("duration ${sent.voiceDurationMs}", sent.voiceDurationMs!! >= 1500)
            // The server returns the clip's stored bytes; 2048 equals what record() wrote, so the
            // recorder's file is uploaded whole.
            assertEquals(2048, bob.call { messageVoice(sent.id) }.body()!!.bytes().size)

            // Slide up: cancelled, nothing sent.
            pressMic(Offset(0f, -200f))
            rule.waitForText("🗑 Slide up to cancel")
            record(2048, 1500)
            releaseMic()

            // Slide left: locked; Cancel drops it, Send sends it.
            pressMic(Offset(-200f, 0f), release = true)
            rule.waitForText("Recording locked")
            record(2048, 1500)
            app.screenshot("media-voice-locked")
            click("Cancel")
            pressMic(Offset(-200f, 0f), release = true)
            rule.waitForText("Recording locked")
            record(2048, 1500)
            click("Send")
            // Two Play buttons mean two voice messages in the chat: the held one and the locked
            // one sent just now.
            rule.waitFor(what = "locked recording sent") { rule.onAllNodesWithText("Play").fetchSemanticsNodes().size == 2 }
            assertEquals(2, voiceMessages().size)

            // Held under 300 ms, or under 1 KB: refused with the notice.
            pressMic()
            // 2048 bytes but no time held: the app refuses it and shows the notice.
            record(2048, 0)
            releaseMic()
            rule.waitForText("Voice message is too short. Hold record a little longer.")
            app.screenshot("media-voice-too-short")
            pressMic()
            // Enough time held but only 500 bytes; the test waits only for recording to end, then
            // checks that the server still has 2.
            record(500, 1500)
            releaseMic()
            rule.waitFor(what = "recording ended") { !rule.hasText("Recording…") }
            assertEquals(2, voiceMessages().size)
        }
    }

    /**
     * Plays bob's 3 s clip, follows the shown position, cycles the speed, seeks by dragging, plays
     * to the end and stops a second playback by hand.
     */
    @Test
    fun playShowsPositionSeeksCyclesSpeedAndResetsAtEnd() {
        bobSendsVoice()
        enterGeneral().use { app ->
            rule.waitForText("Play")
            // 0:03 comes from the 3000 ms clip length set in setUp.
            assertTrue(rule.hasText("0:00 / 0:03"))
            click("Play")
            rule.waitForText("Stop")
            // The position follows the player (its poll runs on the test's frame clock).
            rule.waitFor(what = "position 0:01") {
                // Each check moves the frame clock 200 ms, so the position poll gets to run until
                // 0:01 shows.
                rule.mainClock.advanceTimeBy(200)
                rule.hasText("0:01 / 0:03")
            }
            // Each tap hits the label currently shown, so three taps go 1x to 1.5x to 2x and back
            // to 1x.
            listOf("1x", "1.5x", "2x").forEach { click(it) }
            rule.waitForText("1x")
            // The seek bar is found in the unmerged tree by its tag. Dragging from its left edge
            // to 80% of its width asks for 0.8 × 3 s = 2.4 s, which shows as 0:02.
            rule.onNodeWithTag(VOICE_SEEK_BAR_TAG, useUnmergedTree = true).performTouchInput {
                down(centerLeft)
                moveTo(Offset(width * 0.8f, centerY))
                up()
            }
            rule.waitForText("0:02 / 0:03")
            app.screenshot("media-voice-playing-seeked")
            // Played to the end: back to Play at 0:00.
            rule.waitForText("Play", timeoutMs = 5_000)
            assertTrue(rule.hasText("0:00 / 0:03"))
            // A second tap on the playing message stops it.
            click("Play")
            rule.waitForText("Stop")
            click("Stop")
            rule.waitForText("Play")
            assertFalse(rule.hasText("Stop"))
        }
    }

    /**
     * The clip downloads but cannot be opened; Play must come back without a loading mark and
     * without Stop.
     */
    @Test
    fun clipThePlayerCannotOpenLeavesPlayAndNoLoadingMark() {
        bobSendsVoice()
        // The player's stand-in knows no clip: opening the downloaded one fails.
        ShadowMediaPlayer.setMediaInfoProvider { null }
        enterGeneral().use { app ->
            rule.waitForText("Play")
            click("Play")
            rule.waitFor(what = "the failed load to end") { !rule.hasText("Loading…") }
            app.screenshot("media-voice-unplayable")
            assertTrue(rule.hasText("Play"))
            assertFalse(rule.hasText("Stop"))
        }
    }

    /**
     * First asks for a transcript the server already holds and shows it, then Retry makes the
     * server build a new one from the clip.
     */
    @Test
    fun transcriptShowsUnderVoiceAndRetryAsksAgainWithForce() {
        val voice = bobSendsVoice()
        // A transcript the server keeps: only a forced request makes a new one.
        val store = ChatServer::class.java.getDeclaredField("store").apply { isAccessible = true }.get(TestServer.server) as ChatStore
        // ChatServer handles each request while holding this same lock, so the write cannot
        // overlap a request.
        synchronized(store) { store.messages.getValue(voice.id).transcript = "Kept transcript" }
        enterGeneral().use { app ->
            rule.waitForText("Transcribe")
            click("Transcribe")
            rule.waitForText("Kept transcript")
            assertTrue(rule.hasText("Transcript"))
            click("Retry")
            // The server's fresh transcript describes the clip: 3000 ms shows as 3.0 s and 4096 is
            // the byte count bobSendsVoice uploaded.
            rule.waitForText("Voice message, 3.0 s, 4096 bytes")
            app.screenshot("media-voice-transcript")
        }
    }
}
