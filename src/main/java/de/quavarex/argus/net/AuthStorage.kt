/*
 * Keeps the login state (bearer token, the user as JSON and the push token) in one Preferences
 * DataStore and exposes each value as a Flow that emits again after every write. The suspend
 * methods change it through edits: save stores the token and user together, clear removes those
 * two, and saveFcmToken writes the push token separately. Users are turned into JSON and back with
 * a reflection-based Moshi adapter.
 */
package de.quavarex.argus.net

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import de.quavarex.argus.net.models.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

// Preferences-DataStore für die Auth-Daten.
internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "argus_auth")

class AuthStorage(private val context: Context) {

    companion object {
        /**
         * These strings are the stored key names, so renaming one leaves earlier saved values
         * unread.
         */
        private val KEY_TOKEN = stringPreferencesKey("bearer_token")
        private val KEY_USER_JSON = stringPreferencesKey("user_json")
        private val KEY_FCM_TOKEN = stringPreferencesKey("fcm_token")
    }

    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    private val userAdapter: JsonAdapter<User> = moshi.adapter(User::class.java)

    val token: Flow<String?> = context.authDataStore.data.map { it[KEY_TOKEN] }

    // Stored user, null if missing or if the JSON cannot be read
    val user: Flow<User?> = context.authDataStore.data.map { prefs ->
        prefs[KEY_USER_JSON]?.let { json ->
            runCatching { userAdapter.fromJson(json) }.getOrNull()
        }
    }

    val fcmToken: Flow<String?> = context.authDataStore.data.map { it[KEY_FCM_TOKEN] }

    suspend fun save(token: String, user: User) {
        context.authDataStore.edit { prefs ->
            prefs[KEY_TOKEN] = token
            // Both values are written in one edit, so readers never see a token without its user.
            prefs[KEY_USER_JSON] = userAdapter.toJson(user)
        }
    }

    suspend fun clear() {
        context.authDataStore.edit { prefs ->
            prefs.remove(KEY_TOKEN)
            // The push token key is not removed, so it survives a logout.
            prefs.remove(KEY_USER_JSON)
        }
    }

    suspend fun saveFcmToken(fcm: String) {
        context.authDataStore.edit { prefs ->
            prefs[KEY_FCM_TOKEN] = fcm
        }
    }

    // Synchronous accessor – returns null on failure
    fun tokenBlocking(): String? = runBlocking { runCatching { token.first() }.getOrNull() }
}
