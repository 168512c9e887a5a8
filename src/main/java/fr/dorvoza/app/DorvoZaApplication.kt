package fr.dorvoza.app

import android.app.Application
import android.content.Context

class DorvoZaApplication : Application() {
    /** Conteneur applicatif central. */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // The container exists only after this line runs, and reading it earlier throws because it
        // is lateinit.
        container = AppContainer(this)
    }
}

/** Accès pratique au conteneur depuis n'importe quel [Context]. */
fun Context.appContainer(): AppContainer =
    (applicationContext as DorvoZaApplication).container
