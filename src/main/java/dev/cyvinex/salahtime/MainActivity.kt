package dev.cyvinex.salahtime

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.SessionStore
import dev.cyvinex.salahtime.notifications.NotificationPrefs
import dev.cyvinex.salahtime.ui.SalahtimeNav

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sessionStore = SessionStore(this)
        val api = ApiClient(ApiClient.baseUrl(this), sessionStore)
        val notificationPrefs = NotificationPrefs(this)
        setContent {
            MaterialTheme {
                Surface { SalahtimeNav(api, sessionStore, notificationPrefs) }
            }
        }
    }
}
