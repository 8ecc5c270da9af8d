package dev.cyvinex.salahtime.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import dev.cyvinex.salahtime.R

object NotificationChannels {
    const val SALAH = "salah"
    const val MOSQUE = "mosque_updates"

    fun ensureAll(context: Context) {
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannels(
            listOf(
                NotificationChannel(SALAH, context.getString(R.string.notif_salah_heading), NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(MOSQUE, context.getString(R.string.notif_mosque_heading), NotificationManager.IMPORTANCE_DEFAULT),
            ),
        )
    }

    fun post(context: Context, channel: String, id: Int, title: String, text: String) {
        ensureAll(context)
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
