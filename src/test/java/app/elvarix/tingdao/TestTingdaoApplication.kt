package app.elvarix.tingdao

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import java.lang.reflect.Method
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication
import org.robolectric.android.controller.ServiceController

/**
 * The tests' application (robolectric.properties): the app's own, with the host's part that
 * Robolectric leaves out, PlaybackService bound as Android would bind it for Player's controller,
 * and destroyed after the test as Android would when the process ends.
 */
class TestTingdaoApplication : TingdaoApplication(), TestLifecycleApplication {
    lateinit var playback: ServiceController<PlaybackService>
        private set

    override fun onCreate() {
        playback = AppHarness.bindPlayback(this)
        super.onCreate()
    }

    /**
     * Compose's AndroidUiDispatcher, which sends the global snapshot's changes to the screens, is
     * one per class loader and outlives a test; the apps of finished tests still write state from
     * background threads (an account's sync runs 2 s after a change). A callback that it posts
     * after the last test's end is dropped with the main looper's queue, and it then waits for
     * that callback for good: the changes of a tap would reach no screen. It is posted again.
     */
    override fun beforeTest(method: Method) {
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(ui)
        val handler = field("handler") as Handler
        val callback = field("dispatchCallback") as Runnable
        if (field("scheduledTrampolineDispatch") == true && !handler.hasCallbacks(callback)) handler.post(callback)
    }
    override fun prepareTest(test: Any) {}
    override fun afterTest(method: Method) {
        // the controller's pending connection completes before the service goes
        shadowOf(Looper.getMainLooper()).idle()
        playback.destroy()
    }
}
