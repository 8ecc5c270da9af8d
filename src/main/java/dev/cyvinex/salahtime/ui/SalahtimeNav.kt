package dev.cyvinex.salahtime.ui

import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.R
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.SessionStore
import dev.cyvinex.salahtime.notifications.NotificationPrefs
import dev.cyvinex.salahtime.ui.account.AccountScreen

@Suppress("UNCHECKED_CAST")
internal fun <T> uncheckedCast(value: Any): T = value as T

/**
 * The app's screen: a top bar with the signed-in name, the account screen, and a confirm step
 * before a server page opens outside the app. Composable lambdas here must capture something:
 * the fixed slot contents are the lambda_N of ComposableSingletons$SalahtimeNavKt.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SalahtimeNav(api: ApiClient, sessionStore: SessionStore, notificationPrefs: NotificationPrefs) {
    val context = LocalContext.current
    val server = remember { ApiClient.baseUrl(context) }
    var place by remember { mutableStateOf<LatLng?>(null) }
    var displayName by remember { mutableStateOf<String?>(null) }
    var leaving by remember { mutableStateOf<String?>(null) }
    val singletons = `ComposableSingletons$SalahtimeNavKt`
    Scaffold(topBar = {
        TopAppBar(
            title = uncheckedCast(singletons.lambda_1),
            actions = { displayName?.let { Text(it, Modifier.padding(end = 16.dp)) } },
        )
    }) { padding ->
        Box(Modifier.padding(padding).padding(horizontal = 8.dp)) {
            AccountScreen(
                api = api,
                sessionStore = sessionStore,
                notificationPrefs = notificationPrefs,
                lng = place,
                onOpenMosque = { leaving = "${server}mosques/$it" },
                onOpenPrivacy = { leaving = "${server}privacy" },
                onOpenSubmit = { leaving = "${server}mosques/submit" },
                onLocationPicked = { _, lat, lng -> place = LatLng(lat, lng) },
                onDisplayName = { displayName = it },
            )
        }
    }
    leaving?.let { url ->
        AlertDialog(
            onDismissRequest = { leaving = null },
            confirmButton = {
                TextButton(onClick = {
                    leaving = null
                    context.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
                }, content = uncheckedCast(singletons.lambda_2))
            },
            dismissButton = { TextButton(onClick = { leaving = null }, content = uncheckedCast(singletons.lambda_3)) },
            title = uncheckedCast(singletons.lambda_4),
            text = uncheckedCast(singletons.lambda_5),
        )
    }
}

@Composable
fun NavTitle() = Text(stringResource(R.string.app_name))

@Composable
fun RowScope.LeaveConfirmLabel() = Text("Continue")

@Composable
fun RowScope.LeaveDismissLabel() = Text("Stay")

@Composable
fun LeaveTitle() = Text("Leave the app?")

@Composable
fun LeaveText() = Text("This page opens in your browser.")
