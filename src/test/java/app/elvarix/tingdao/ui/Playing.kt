package app.elvarix.tingdao.ui

import android.media.AudioTimestamp
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.elvarix.tingdao.AppHarness
import app.elvarix.tingdao.TestTingdaoApplication
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric's AudioTrack counts every frame it is handed as played at once, so ExoPlayer would
 * reach the end of a lesson as soon as it is loaded; this one plays them at the track's sample
 * rate on Robolectric's clock (the one ExoPlayer's playback thread and Handler delays follow), and
 * has no timestamps, so that ExoPlayer takes its position from the frames played. The tests that
 * use it also instrument androidx.media3.common.util, so that ExoPlayer's Clock.nanoTime, with
 * which it smooths that position, reads Robolectric's clock too, not the real one.
 */
@Implements(AudioTrack::class)
class ClockAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0L
    private var since: Long? = null

    @Implementation override fun getPlaybackHeadPosition(): Int =
        (played + (since?.let { (SystemClock.uptimeMillis() - it) * track.sampleRate / 1000 } ?: 0)).toInt()

    @Implementation override fun play() { super.play(); if (since == null) since = SystemClock.uptimeMillis() }

    @Implementation fun pause() { played = getPlaybackHeadPosition().toLong(); since = null }

    @Implementation override fun flush() { super.flush(); played = 0; since = null }

    @Implementation fun getTimestamp(timestamp: AudioTimestamp): Boolean = false
}

val app: TestTingdaoApplication get() = ApplicationProvider.getApplicationContext()

/** The ExoPlayer in PlaybackService's session: what the user hears. */
val heard: Player get() = app.playback.get().sessions.single().player

/** The address of the item the service's player is on. */
fun Player.uri(): String = currentMediaItem?.localConfiguration?.uri.toString()

/**
 * Starts the app against the stand-in, as [Start] does, and waits for its startup refresh (its
 * last steps, guides and sermon notes, follow the catalogue update's notice). Compose's clock only
 * moves when [pass] moves it: the player sheet's scrubber draws every frame while it plays, so
 * Compose is never idle.
 */
fun ComposeTestRule.launch(block: (ActivityScenario<*>) -> Unit) = AppHarness.launch().use { scenario ->
    mainClock.autoAdvance = false
    var n = 0
    while (!shows("课程有更新，下次打开生效") && n++ < 100) pass(100)
    pass(1000)
    try { block(scenario) } catch (e: Throwable) {
        println("ON SCREEN: " + onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().map { AppHarness.texts(it) })
        throw e
    }
}

/**
 * Lets [ms] pass on both clocks the running app follows: Robolectric's and Compose's frames; the
 * short real sleeps let ExoPlayer's playback thread keep up.
 */
fun ComposeTestRule.pass(ms: Long) {
    for (i in 0 until ms step 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
        mainClock.advanceTimeBy(50)
    }
}

/** Lets time pass until [done] (up to 5 s: the audio loads in real time while the clocks run on). */
fun ComposeTestRule.until(done: () -> Boolean) {
    repeat(100) { if (!done()) pass(50) }
}

/**
 * Clicks the [i]th node showing [text] (or described by it; -1 is the last, the one drawn on top),
 * on screen or scrolled away, and lets the app settle.
 */
fun ComposeTestRule.tap(text: String, i: Int = 0, desc: Boolean = false, substring: Boolean = false) {
    press(text, i, desc, substring)
    pass(300)
}

/** Clicks as [tap] does, and returns at once, before any time passes. */
fun ComposeTestRule.press(text: String, i: Int = 0, desc: Boolean = false, substring: Boolean = false) {
    val nodes = if (desc) onAllNodesWithContentDescription(text) else onAllNodesWithText(text, substring)
    nodes[if (i < 0) nodes.fetchSemanticsNodes().size + i else i].performSemanticsAction(SemanticsActions.OnClick)
}

/** Asserts that the service's player is at [ms], give or take what one step of [pass] moves it. */
fun assertAt(ms: Long, player: Player = heard) = org.junit.Assert.assertEquals(ms.toDouble(), player.currentPosition.toDouble(), 150.0)

/** Whether [text] is on screen (in any window). */
fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** The app as it starts next: with the catalogue update that the startup refresh fetched from the stand-in. */
fun ComposeTestRule.nextStart() {
    app.reloadLibrary()
    pass(300)
}

/** The system back button. */
fun ComposeTestRule.back(scenario: ActivityScenario<*>) {
    scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
    pass(300)
}
