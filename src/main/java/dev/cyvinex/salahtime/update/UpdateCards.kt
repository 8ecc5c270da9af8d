/*
 * Two settings cards for app updates: one moves the device between the stable and tester channels,
 * the other asks the server for the newest version on that channel and offers a download button.
 * Both share the "channel" entry in the "update" preferences. The tester card writes it, and the
 * check card reads it on every press. Server errors show as red text under each card and leave the
 * earlier state in place.
 */
package dev.cyvinex.salahtime.update

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.net.toUri
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.LatestVersion
import dev.cyvinex.salahtime.data.TesterIn
import kotlinx.coroutines.launch

/** The device's update channel, "stable" or "tester". */
private fun channelPrefs(context: Context) = context.getSharedPreferences("update", Context.MODE_PRIVATE)

/** Puts the device on the tester channel, or back on stable, and tells the server. */
@Composable
fun TesterChannelCard(api: ApiClient, showIntro: Boolean = true) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A device that never chose a channel counts as stable.
    var tester by remember { mutableStateOf(channelPrefs(context).getString("channel", "stable") == "tester") }
    var error by remember { mutableStateOf<String?>(null) }
    if (showIntro) {
        Text("Testers get new versions before everyone else and help find problems early.", style = MaterialTheme.typography.bodyMedium)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Tester channel", Modifier.weight(1f))
        Switch(checked = tester, onCheckedChange = { on ->
            scope.launch {
                // The server call comes first; the preference and the switch change only if it
                // succeeds, so a failed call leaves the switch where it was.
                runCatching { api.service.tester(TesterIn(on)) }
                    .onSuccess {
                        channelPrefs(context).edit().putString("channel", if (on) "tester" else "stable").apply()
                        tester = on
                        error = null
                    }.onFailure { error = it.message }
            }
        })
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/** True when dotted version [a] is newer than [b], e.g. 1.10 over 1.9. */
private fun isNewer(a: String, b: String): Boolean {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    // Missing and non-numeric parts count as 0. For example, 1.10 against 1.9 gives [1,10] and
    // [1,9], which differ at index 1 by 1, so the result is true. 1.0 against 1 pads to equal and
    // gives false.
    for (i in 0 until maxOf(x.size, y.size)) {
        val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
        if (d != 0) return d > 0
    }
    return false
}

/** Compares the installed version with the newest one on this device's channel. */
@Composable
fun UpdateCheckCard(api: ApiClient) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once and remembered; a missing versionName becomes "0", so any release with a positive
    // part is offered.
    val installed = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0" }
    var result by remember { mutableStateOf<String?>(null) }
    var newer by remember { mutableStateOf<LatestVersion?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    Text("Installed version $installed", style = MaterialTheme.typography.bodyMedium)
    OutlinedButton(onClick = {
        scope.launch {
            error = null
            // The channel is read at click time, so a change on the tester card applies to the
            // next check.
            runCatching { api.service.latestVersion(channelPrefs(context).getString("channel", "stable")!!) }
                .onSuccess {
                    newer = it.takeIf { isNewer(it.version, installed) }
                    // Reads newer as set just above, so the message and the download button agree.
                    result = if (newer == null) "You're up to date." else "Version ${it.version} is available."
                }.onFailure {
                    // A failed check clears both, so a download button from an earlier check
                    // disappears.
                    result = null
                    newer = null
                    error = it.message
                }
        }
    }) { Text("Check now") }
    result?.let { Text(it) }
    newer?.let { latest ->
        Button(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, latest.url.toUri())) }) {
            Text("Download ${latest.version}")
        }
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
