package de.quavarex.argus.net

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Preferences-DataStore für die Auth-Daten.
internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "argus_auth")
