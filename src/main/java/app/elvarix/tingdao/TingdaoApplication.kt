package app.elvarix.tingdao

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.Endpoints
import app.elvarix.tingdao.model.Guides
import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.SermonNotes
import app.elvarix.tingdao.model.ShortIds
import app.elvarix.tingdao.model.Sources
import app.elvarix.tingdao.model.Speakers
import app.elvarix.tingdao.model.Store
import app.elvarix.tingdao.model.migrateOldLessonIds

/** Builds the model once per process: endpoints, cached content, study state, library, player, account. */
open class TingdaoApplication : Application() {
    lateinit var store: Store
        private set
    lateinit var player: Player
        private set
    lateinit var account: Account
        private set

    /** The catalogue; state, so that the app recomposes with a reloaded one. */
    var library by mutableStateOf(Library(emptyList()))
        private set

    override fun onCreate() {
        super.onCreate()
        Endpoints.init(this)
        // Library.load reads these caches.
        Sources.load(this); Speakers.load(this); ShortIds.load(this); Guides.load(this); SermonNotes.load(this)
        store = Store(this)
        migrateOldLessonIds(store)
        library = Library.load(this)
        player = Player(this, store, library)
        account = Account(this, store)
        store.onChange = account::onStoreChanged
        player.onPlayed = account::countPlay
    }

    /** Loads the library again and hands it to the screens and the player. */
    fun reloadLibrary() {
        library = Library.load(this)
        player.updateLibrary(library)
    }
}
