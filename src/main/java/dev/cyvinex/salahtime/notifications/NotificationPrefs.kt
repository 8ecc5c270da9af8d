package dev.cyvinex.salahtime.notifications

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Notification switches, lead minutes and the saved location (lat, lng, timeZone). */
@Serializable
data class NotificationPrefsState(
    val masterEnabled: Boolean = true,
    val salahAll: Boolean = true,
    val salahFajr: Boolean = true,
    val salahDhuhr: Boolean = true,
    val salahAsr: Boolean = true,
    val salahMaghrib: Boolean = true,
    val salahIsha: Boolean = true,
    val salahLeadFajr: Int = 10,
    val salahLeadDhuhr: Int = 10,
    val salahLeadAsr: Int = 10,
    val salahLeadMaghrib: Int = 10,
    val salahLeadIsha: Int = 10,
    val nearbyUpdates: Boolean = false,
    val favouriteStale: Boolean = false,
    val favouriteUpdatedByOther: Boolean = false,
    val masjidNudge: Boolean = false,
    val lat: Double? = null,
    val lng: Double? = null,
    val timeZone: String? = null,
)

/** Keeps [NotificationPrefsState] on the device in a DataStore. */
class NotificationPrefs(context: Context) {
    private val store = synchronized(stores) {
        // One DataStore per file: a second one on the same file fails.
        stores.getOrPut(context.filesDir.absolutePath) {
            PreferenceDataStoreFactory.create { context.applicationContext.preferencesDataStoreFile("notification_prefs") }
        }
    }

    val flow: Flow<NotificationPrefsState> = store.data.map { read(it) }

    suspend fun update(change: (NotificationPrefsState) -> NotificationPrefsState) {
        store.edit { it[KEY] = Json.encodeToString(change(read(it))) }
    }

    suspend fun saveLocation(lat: Double, lng: Double, timeZone: String) =
        update { it.copy(lat = lat, lng = lng, timeZone = timeZone) }

    private fun read(prefs: Preferences) =
        prefs[KEY]?.let { Json.decodeFromString<NotificationPrefsState>(it) } ?: NotificationPrefsState()

    private companion object {
        val KEY = stringPreferencesKey("state")
        val stores = HashMap<String, DataStore<Preferences>>()
    }
}
