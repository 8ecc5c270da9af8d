/*
 * Robolectric tests of prayer and mosque notifications. Switches in the Notifications section
 * drive AlarmManager alarms and a unique WorkManager job, and MosqueSyncWorker posts only the
 * kinds switched on. Alarms and posted notifications are read from Robolectric shadows.
 */
package dev.cyvinex.salahtime

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationCompat
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import dev.cyvinex.salahtime.notifications.MosqueSyncWorker
import dev.cyvinex.salahtime.notifications.NotificationPrefs
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NotificationsTest : AppTest() {
    private val prefs by lazy { NotificationPrefs(context) }
    /**
     * A getter, so each read sees the current shadow list.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /** Signed in, with a saved location next to the first mosque of stubs/mosques.json. */
    private fun open() {
        // Saved before launch so the section opens with a location to schedule from.
        runBlocking { prefs.saveLocation(12.9716, 77.5946, "Asia/Kolkata") }
        launch("amina@example.org", "m1", "m2")
        click("Notifications")
    }

    /** The section's switches in order: master, all prayers, Fajr to Isha, then the four mosque kinds. */
    private fun toggle(index: Int) = compose.onAllNodes(isToggleable())[index].performClick()

    private fun titles() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        .mapNotNull { it.extras.getString(NotificationCompat.EXTRA_TITLE) }

    @Test
    fun alarmsFollowPrayerSwitchesLeadsAndMaster() {
        open()
        // Index 2 is Fajr; turning it off leaves four prayer alarms.
        toggle(2)
        compose.waitUntil(5_000) { alarms.size == 4 }
        // The second 30 min option; the wait below expects the Dhuhr alarm at 12:10 Asia/Kolkata
        // afterwards.
        compose.onAllNodes(hasText("30 min"))[1].performClick()
        fun dhuhr() = alarms.singleOrNull { shadowOf(it.operation!!).savedIntent.getStringExtra("prayer") == "dhuhr" }
        // The scheduler may run off the main thread here: wait for the whole new set.
        compose.waitUntil(5_000) {
            runCatching {
                // runCatching because dhuhr() can find none or several alarms while the set is
                // replaced, and the !! would then throw.
                alarms.size == 4 && Instant.ofEpochMilli(dhuhr()!!.triggerAtMs).atZone(ZoneId.of("Asia/Kolkata")).toLocalTime() == LocalTime.of(12, 10)
            }.getOrDefault(false)
        }
        assertFalse(runBlocking { prefs.flow.first().salahFajr })
        // Kept before the master switch cancels the alarms, so it can be fired by hand.
        val alarm = dhuhr()!!.operation!!
        toggle(0)
        compose.waitUntil(5_000) { alarms.isEmpty() }
        alarm.send()
        // Runs the queued broadcast so its notification is posted before titles() reads them.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("Dhuhr" in titles())
    }

    @Test
    fun syncWorkRunsWhileAMosqueSwitchIsOn() {
        open()
        val work = WorkManager.getInstance(context)
        fun state() = work.getWorkInfosForUniqueWork("mosque_sync").get().singleOrNull()?.state
        // Index 7 is the first mosque kind; on enqueues mosque_sync, and off cancels it.
        toggle(7)
        compose.waitUntil(5_000) { state() == WorkInfo.State.ENQUEUED }
        toggle(7)
        compose.waitUntil(5_000) { state() == WorkInfo.State.CANCELLED }
    }

    @Test
    fun workerNotifiesSwitchedOnKindsOnly() {
        open()
        // Two of the mosque kinds are on; the worker must post exactly those two titles.
        runBlocking { prefs.update { it.copy(nearbyUpdates = true, favouriteStale = true) } }
        val worker = TestWorkerBuilder.from(context, MosqueSyncWorker::class.java, Executors.newSingleThreadExecutor()).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        // Sorted so the check does not depend on posting order.
        assertEquals(listOf("Nearby mosques updated", "Favourite not updated for a long time"), titles().sortedDescending())
    }
}
