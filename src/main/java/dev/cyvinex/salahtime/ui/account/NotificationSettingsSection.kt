/*
 * A Compose panel that shows notification settings from a NotificationPrefsState snapshot and
 * saves edits through NotificationPrefs.update. Each switch or chip starts a coroutine that copies
 * the current prefs with one field changed and then calls rescheduleAll. rescheduleAll makes sure
 * the notification channels exist, rebuilds the prayer alarms through SalahAlarmScheduler,
 * schedules MosqueSyncWorker and finally calls the caller's onChanged. The panel never changes
 * state itself, so each switch shows its new value only after the caller supplies a fresh state,
 * which is what onChanged is there to trigger.
 */
package dev.cyvinex.salahtime.ui.account

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.cyvinex.salahtime.R
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.notifications.MosqueSyncWorker
import dev.cyvinex.salahtime.notifications.NotificationChannels
import dev.cyvinex.salahtime.notifications.NotificationPrefs
import dev.cyvinex.salahtime.notifications.NotificationPrefsState
import dev.cyvinex.salahtime.notifications.SalahAlarmScheduler
import kotlinx.coroutines.launch

/**
 * Reusable settings panel for push notifications.
 */
@Composable
fun NotificationSettingsSection(
    prefs: NotificationPrefs,
    state: NotificationPrefsState,
    api: ApiClient,
    onChanged: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // This lambda starts its own coroutine, so the prayer rows can take it as a plain () -> Unit.
    // Each step begins after the previous call returns: channels first, then alarms, then the sync
    // worker, then onChanged. The caller therefore reloads only after the reschedule calls have
    // returned.
    val rescheduleAll: () -> Unit = {
        scope.launch {
            NotificationChannels.ensureAll(ctx)
            SalahAlarmScheduler(ctx, prefs, api).rescheduleAll()
            MosqueSyncWorker.schedule(ctx, prefs)
            onChanged()
        }
    }

    // The grant result is ignored and both launchers only call onChanged so the caller can
    // refresh. One launcher serves the permission button and the other the nearby-updates switch,
    // so each keeps its own callback.
    val postNotifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        onChanged()
    }
    val nearbyNotifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        onChanged()
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ToggleRow(
            label = stringResource(R.string.notif_master),
            checked = state.masterEnabled,
            onCheckedChange = { v ->
                scope.launch {
                    // Copying the current value inside update keeps every other field as it is.
                    // rescheduleAll is called only after update returns.
                    prefs.update { it.copy(masterEnabled = v) }
                    rescheduleAll()
                }
            },
        )

        // Notifications need a runtime permission on Android 13+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OutlinedButton(
                onClick = {
                    postNotifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.permission_notifications)) }
        }
        // The system notification screen for this package is offered on every API level. This lets
        // the user turn notifications back on after denying the runtime prompt.
        OutlinedButton(
            onClick = {
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                }
                ctx.startActivity(intent)
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.permission_notifications) + " — OS settings") }

        Text(stringResource(R.string.notif_salah_heading), style = MaterialTheme.typography.labelLarge)
        ToggleRow(
            stringResource(R.string.notif_salah_all),
            state.salahAll,
            onCheckedChange = { v ->
                scope.launch {
                    prefs.update { it.copy(salahAll = v) }
                    rescheduleAll()
                }
            },
        )
        // Each prayer gets a switch and a lead-time row. The key strings here must match the ones
        // checked in PrayerToggle and PrayerLeadRow, or a tap saves nothing.
        PrayerToggle("fajr", R.string.prayer_fajr, state.salahFajr, prefs, rescheduleAll)
        PrayerLeadRow("fajr", state.salahLeadFajr, prefs, rescheduleAll)
        PrayerToggle("dhuhr", R.string.prayer_dhuhr, state.salahDhuhr, prefs, rescheduleAll)
        PrayerLeadRow("dhuhr", state.salahLeadDhuhr, prefs, rescheduleAll)
        PrayerToggle("asr", R.string.prayer_asr, state.salahAsr, prefs, rescheduleAll)
        PrayerLeadRow("asr", state.salahLeadAsr, prefs, rescheduleAll)
        PrayerToggle("maghrib", R.string.prayer_maghrib, state.salahMaghrib, prefs, rescheduleAll)
        PrayerLeadRow("maghrib", state.salahLeadMaghrib, prefs, rescheduleAll)
        PrayerToggle("isha", R.string.prayer_isha, state.salahIsha, prefs, rescheduleAll)
        PrayerLeadRow("isha", state.salahLeadIsha, prefs, rescheduleAll)

        Text(
            stringResource(R.string.notif_mosque_heading),
            style = MaterialTheme.typography.labelLarge,
        )
        ToggleRow(
            stringResource(R.string.notif_nearby),
            state.nearbyUpdates,
            onCheckedChange = { v ->
                scope.launch {
                    // The prompt appears only when switching on and only on Android 13 or later.
                    // launch returns straight away, so the pref is saved and rescheduled whether
                    // or not the user grants the permission.
                    if (v && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        nearbyNotifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                    prefs.update { it.copy(nearbyUpdates = v) }
                    rescheduleAll()
                }
            },
        )
        // This block reads the state passed in, so the hint and the battery button show up only
        // once the caller recomposes with nearbyUpdates set to true.
        if (state.nearbyUpdates) {
            Text(
                stringResource(R.string.notif_nearby_hint),
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedButton(
                onClick = {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        // The battery-optimisation request needs a package: URI that names this
                        // app.
                        data = Uri.parse("package:${ctx.packageName}")
                    }
                    ctx.startActivity(intent)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Allow background calculation") }
        }
        ToggleRow(
            stringResource(R.string.notif_fav_stale),
            state.favouriteStale,
            onCheckedChange = { v ->
                scope.launch {
                    prefs.update { it.copy(favouriteStale = v) }
                    rescheduleAll()
                }
            },
        )
        ToggleRow(
            stringResource(R.string.notif_fav_other),
            state.favouriteUpdatedByOther,
            onCheckedChange = { v ->
                scope.launch {
                    prefs.update { it.copy(favouriteUpdatedByOther = v) }
                    rescheduleAll()
                }
            },
        )
        ToggleRow(
            stringResource(R.string.notif_nudge),
            state.masjidNudge,
            onCheckedChange = { v ->
                scope.launch {
                    prefs.update { it.copy(masjidNudge = v) }
                    rescheduleAll()
                }
            },
        )
    }
}

/**
 * Sets exactly one of the five salah flags, chosen by matching prayer, and leaves the rest as they
 * were. For example, prayer "asr" with v false clears only salahAsr. An unknown key changes no
 * field, but onChanged still runs.
 */
@Composable
private fun PrayerToggle(
    prayer: String,
    labelRes: Int,
    enabled: Boolean,
    prefs: NotificationPrefs,
    onChanged: () -> Unit,
) {
    // The scope belongs to this composable, so its coroutines are cancelled when the row leaves
    // the composition.
    val scope = rememberCoroutineScope()
    ToggleRow(
        stringResource(labelRes),
        enabled,
        onCheckedChange = { v ->
            scope.launch {
                prefs.update { s ->
                    s.copy(
                        salahFajr = if (prayer == "fajr") v else s.salahFajr,
                        salahDhuhr = if (prayer == "dhuhr") v else s.salahDhuhr,
                        salahAsr = if (prayer == "asr") v else s.salahAsr,
                        salahMaghrib = if (prayer == "maghrib") v else s.salahMaghrib,
                        salahIsha = if (prayer == "isha") v else s.salahIsha,
                    )
                }
                onChanged()
            }
        },
    )
}

/**
 * Lets the user pick one lead time for one prayer from fixed minute options. The lead value is
 * passed in from the caller's state.
 */
@Composable
private fun PrayerLeadRow(
    prayer: String,
    lead: Int,
    prefs: NotificationPrefs,
    onChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            stringResource(R.string.notif_lead_label),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip shows as selected only when lead exactly equals its value. A stored lead of
            // 20 would leave all four chips unselected until the user picks one. A tap stores mins
            // in the field that matches prayer. An unknown prayer returns s unchanged.
            listOf(5, 10, 15, 30).forEach { mins ->
                FilterChip(
                    selected = lead == mins,
                    onClick = {
                        scope.launch {
                            prefs.update { s ->
                                when (prayer) {
                                    "fajr" -> s.copy(salahLeadFajr = mins)
                                    "dhuhr" -> s.copy(salahLeadDhuhr = mins)
                                    "asr" -> s.copy(salahLeadAsr = mins)
                                    "maghrib" -> s.copy(salahLeadMaghrib = mins)
                                    "isha" -> s.copy(salahLeadIsha = mins)
                                    else -> s
                                }
                            }
                            onChanged()
                        }
                    },
                    label = { Text(stringResource(R.string.notif_lead_minutes, mins)) },
                )
            }
        }
    }
}

/**
 * The label sits on the left and the switch on the right. The switch always shows the checked
 * value passed in, so it flips only when the caller recomposes with new state.
 */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
