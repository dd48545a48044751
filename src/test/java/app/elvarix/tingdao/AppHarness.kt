package app.elvarix.tingdao

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The host's part of starting the app under Robolectric, as Android would do it. */
object AppHarness {
    /** Creates PlaybackService and answers the MediaController's bindService with its binder. */
    fun bindPlayback(app: Application): ServiceController<PlaybackService> {
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        val service = Robolectric.buildService(PlaybackService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, PlaybackService::class.java), service.get().onBind(intent))
        return service
    }

    /** Points the app at the stand-in and starts it from the manifest's launcher entry. */
    fun launch(): ActivityScenario<Activity> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        StandIn.point(app)
        return ActivityScenario.launch(launchIntent(app))
    }

    /** The manifest's launcher entry. */
    fun launchIntent(app: Application): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** Every text and content description under a node, in drawing order. */
    fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }) +
            node.children.flatMap { texts(it) }
}
