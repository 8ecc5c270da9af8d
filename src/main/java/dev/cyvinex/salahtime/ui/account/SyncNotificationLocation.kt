/*
 * Copies the user's current location and the device timezone into the notification preferences.
 */
package dev.cyvinex.salahtime.ui.account

import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.notifications.NotificationPrefs
import java.time.ZoneId

/**
 * Suspends while NotificationPrefs saves; a null location returns at once and leaves any earlier
 * saved location untouched.
 */
internal suspend fun syncNotificationLocation(
    userLatLng: LatLng?,
    notificationPrefs: NotificationPrefs
) {
    // Nothing is saved when no location is known.
    val loc = userLatLng ?: return
    // The device's own timezone, in which the prayer alarms are set.
    notificationPrefs.saveLocation(
        loc.latitude,
        loc.longitude,
        ZoneId.systemDefault().id
    )
}
