package dev.cyvinex.salahtime.ui.account

import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.notifications.NotificationPrefs

internal suspend fun syncNotificationLocation(
    userLatLng: LatLng?,
    notificationPrefs: NotificationPrefs
) {
    // Nothing is saved when no location is known.
    val loc = userLatLng ?: return
    // The timezone is always this fixed value, whatever the coordinates.
    notificationPrefs.saveLocation(
        loc.latitude,
        loc.longitude,
        "Asia/Kolkata"
    )
}
