/*
 * Checks the sermon-note screens inside the running app, first through the home shelf and then by
 * placing the note screens straight into the launched activity with setContent. launch calls
 * StandIn.point on the app before the activity starts. until polls with an idle wait before each
 * check. show builds a fresh one-route stack that uses the app's own store, player and account but
 * a chosen library. The note page's audio is checked by counting live ExoPlayer playback threads
 * before, during and after the page is shown.
 */
package app.elvarix.tingdao.ui

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.elvarix.tingdao.AppHarness
import app.elvarix.tingdao.StandIn
import app.elvarix.tingdao.TingdaoApplication
import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.SermonNotes
import app.elvarix.tingdao.offMain
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sermon-note shelf, list and page with its own audio bar, against the stand-in's notes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SermonNotesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: TingdaoApplication = ApplicationProvider.getApplicationContext()

    private fun until(check: () -> Boolean) {
        // Makes up to 150 tries, 100 ms apart, so about 15 s of sleeping plus idle waits before
        // the test fails. waitForIdle lets pending composition and main-thread work finish before
        // each check.
        repeat(150) { compose.waitForIdle(); if (check()) return; Thread.sleep(100) }
        fail("condition not reached")
    }

    /**
     * Becomes true once any node in the merged tree shows exactly this text.
     */
    private fun waitFor(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun launch(): ActivityScenario<Activity> {
        // Called before the activity starts, so whatever it sets on app is in place when the app
        // comes up.
        StandIn.point(app)
        return ActivityScenario.launch(AppHarness.launchIntent(app))
    }

    @Test fun homeShelfTileOpensItsBook() {
        launch()
        waitFor("主日笔记")
        // the shelf scrolls sideways: the page is scrolled to the section below it first
        compose.onAllNodesWithText("主日讲道").onFirst().performScrollTo()
        compose.onAllNodesWithText("主日笔记").onFirst().performClick()
        waitFor("在苦难中的盼望 · 听道笔记")
    }

    /** Screens shown in the running activity under the app's own model, [lib] as the catalogue. */
    private fun show(scenario: ActivityScenario<Activity>, lib: Library, route: Route) {
        scenario.onActivity { a ->
            (a as ComponentActivity).setContent {
                // Each call makes a new stack holding only this route, so the when below shows
                // that one screen.
                val stack = mutableStateListOf(route)
                CompositionLocalProvider(
                    LocalLib provides lib, LocalStore provides app.store, LocalPlayer provides app.player,
                    LocalAccount provides app.account, LocalNav provides Nav(stack, lib, app.player) {},
                ) {
                    // Any route other than the two note screens falls back to an empty page titled
                    // 空.
                    when (stack.lastOrNull()) {
                        Route.SermonNotes -> SermonNotesScreen()
                        is Route.SermonNote -> SermonNoteScreen((stack.last() as Route.SermonNote).id)
                        else -> Page("空") {}
                    }
                }
            }
        }
    }

    /**
     * ExoPlayer names its internal playback thread ExoPlayer:Playback, so this counts the players
     * alive in the process.
     */
    private fun playbackThreads() = Thread.getAllStackTraces().keys.count { it.isAlive && it.name == "ExoPlayer:Playback" }

    @Test fun listAndANotePageWithItsAudioBarThatStopsWhenLeft() {
        val scenario = launch()
        // The notes are fetched off the main thread before any note screen is built.
        offMain { SermonNotes.fetch(app) }
        // a catalogue whose lessons carry no note, so the note page shows the note itself
        val lib = Library(app.library.books.filter { it.category != "笔记" })
        show(scenario, Library(SermonNotes.books()), Route.SermonNotes)
        waitFor("讲道的要点笔记，配男声朗读，可以边听边看。按原讲道提炼，不是讲员本人的讲话。")
        waitFor("主日笔记")
        // Counted after the list is shown, so any player the list holds is already in the
        // baseline.
        val before = playbackThreads()
        show(scenario, lib, Route.SermonNote("2025-02-02-hope"))
        waitFor("苦难不是终点。")
        waitFor("朗读")
        // Exactly one more playback thread: the note page made its own player.
        assertEquals(before + 1, playbackThreads())
        compose.onNodeWithContentDescription("播放").performClick()
        // while it plays the scrubber draws every frame: frames are advanced by hand
        compose.mainClock.autoAdvance = false
        // Each try advances one frame by hand until the button turns into 暂停, showing that
        // playback began. autoAdvance goes back on before the page is left.
        until { compose.mainClock.advanceTimeByFrame(); compose.onAllNodesWithContentDescription("暂停").fetchSemanticsNodes().isNotEmpty() }
        compose.mainClock.autoAdvance = true
        // Replacing the content with the list disposes of the note page.
        show(scenario, lib, Route.SermonNotes)
        // leaving the page releases the note's player
        until { playbackThreads() == before }
    }
}
