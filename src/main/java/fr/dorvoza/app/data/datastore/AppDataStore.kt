package fr.dorvoza.app.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Coffre de préférences de l'application. */
val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(name = "allo_papa_preferences")
