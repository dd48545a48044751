package app.elvarix.tingdao

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.elvarix.tingdao.ui.TingdaoApp

/** The launcher activity: the app's Compose tree over the Application's model. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest starts it with the splash theme; the app's own theme follows.
        setTheme(R.style.Theme_Tingdao)
        super.onCreate(savedInstanceState)
        val app = application as TingdaoApplication
        setContent { TingdaoApp(app.library, app.store, app.player, app.account) }
        UpdateChecker.checkThrottled(this)
    }
}
