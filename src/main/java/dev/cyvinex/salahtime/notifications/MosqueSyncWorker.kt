package dev.cyvinex.salahtime.notifications

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import dev.cyvinex.salahtime.R
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.SessionStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** Asks the server what changed for this user and place, and notifies per the mosque switches. */
class MosqueSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result = runBlocking {
        val ctx = applicationContext
        val s = NotificationPrefs(ctx).flow.first()
        val api = ApiClient(ApiClient.baseUrl(ctx), SessionStore(ctx))
        val changes = runCatching { api.service.changes(s.lat, s.lng) }.getOrElse { return@runBlocking Result.retry() }
        listOf(
            Triple(s.nearbyUpdates, R.string.notif_nearby, changes.nearbyUpdated),
            Triple(s.favouriteUpdatedByOther, R.string.notif_fav_other, changes.favouriteUpdatedByOther),
            Triple(s.favouriteStale, R.string.notif_fav_stale, changes.favouriteStale),
            Triple(s.masjidNudge, R.string.notif_nudge, changes.nudge),
        ).forEach { (on, title, mosques) ->
            if (s.masterEnabled && on && mosques.isNotEmpty()) {
                NotificationChannels.post(ctx, NotificationChannels.MOSQUE, title, ctx.getString(title), mosques.joinToString())
            }
        }
        Result.success()
    }

    companion object {
        private const val NAME = "mosque_sync"

        suspend fun schedule(context: Context, prefs: NotificationPrefs) {
            val s = prefs.flow.first()
            val work = WorkManager.getInstance(context)
            if (s.masterEnabled && (s.nearbyUpdates || s.favouriteStale || s.favouriteUpdatedByOther || s.masjidNudge)) {
                val request = PeriodicWorkRequestBuilder<MosqueSyncWorker>(6, TimeUnit.HOURS)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
                work.enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request)
            } else {
                work.cancelUniqueWork(NAME)
            }
        }
    }
}
