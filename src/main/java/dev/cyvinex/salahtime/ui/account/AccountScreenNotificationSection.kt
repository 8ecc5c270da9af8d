/*
 * Wraps NotificationSettingsSection as a composable lambda and reads notifState.value during
 * composition, so the section recomposes whenever that observed state changes; prefs and api are
 * passed through unchanged.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.notifications.NotificationPrefs
import dev.cyvinex.salahtime.notifications.NotificationPrefsState

internal class AccountScreenNotificationSection(
    private val notificationPrefs: NotificationPrefs,
    private val api: ApiClient,
    private val notifState: State<NotificationPrefsState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        NotificationSettingsSection(
            prefs = notificationPrefs,
            state = notifState.value,
            api = api,
        )
    }
}
