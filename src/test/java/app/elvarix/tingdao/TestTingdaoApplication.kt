package app.elvarix.tingdao

/**
 * The tests' application (robolectric.properties): the app's own, with the host's part that
 * Robolectric leaves out, PlaybackService bound as Android would bind it for Player's controller.
 */
class TestTingdaoApplication : TingdaoApplication() {
    override fun onCreate() {
        AppHarness.bindPlayback(this)
        super.onCreate()
    }
}
