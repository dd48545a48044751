package app.elvarix.tingdao

import android.os.Looper
import java.lang.reflect.Method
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

    override fun beforeTest(method: Method) {}
    override fun prepareTest(test: Any) {}
    override fun afterTest(method: Method) {
        // the controller's pending connection completes before the service goes
        shadowOf(Looper.getMainLooper()).idle()
        playback.destroy()
    }
}
