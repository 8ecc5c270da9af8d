package dev.cyvinex.salahtime.ui.account

import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.GoogleToken
import dev.cyvinex.salahtime.data.MeResponse
import dev.cyvinex.salahtime.data.ProfileIn
import dev.cyvinex.salahtime.data.SessionStore
import dev.cyvinex.salahtime.data.UiSessionCache
import dev.cyvinex.salahtime.data.UserInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sends the ID token of the account in Google's result [data] to the server, then reloads. */
internal suspend fun handleGoogleSignIn(
    data: Intent,
    api: ApiClient,
    sessionStore: SessionStore,
    context: Context,
    working: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    onDisplayName: (String?) -> Unit,
    loading: MutableState<Boolean>,
    googleClientId: MutableState<String?>,
    me: MutableState<MeResponse?>,
    profileName: MutableState<String>,
    favorites: MutableState<List<FavoriteRow>>,
) {
    try {
        val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
        val token = account.idToken ?: throw IllegalStateException("Google returned no ID token.")
        val auth = api.service.google(GoogleToken(token))
        sessionStore.token = auth.idToken
        status.value = "Signed in as ${auth.user?.email ?: account.email}"
        refreshAccount(api, onDisplayName, loading, error, googleClientId, me, profileName, favorites)
    } catch (failure: Exception) {
        error.value = failure.message ?: "Google sign-in failed"
    } finally {
        working.value = false
    }
}

/** Forgets the session on the device and reloads the account as a guest. */
private suspend fun reloadAsGuest(
    api: ApiClient,
    sessionStore: SessionStore,
    onDisplayName: (String?) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    googleClientId: MutableState<String?>,
    me: MutableState<MeResponse?>,
    profileName: MutableState<String>,
    favorites: MutableState<List<FavoriteRow>>,
) {
    sessionStore.token = null
    UiSessionCache.reset()
    me.value = null
    refreshAccount(api, onDisplayName, loading, error, googleClientId, me, profileName, favorites)
}

internal suspend fun performAccountDeletion(
    api: ApiClient,
    sessionStore: SessionStore,
    onDisplayName: (String?) -> Unit,
    working: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    googleClientId: MutableState<String?>,
    me: MutableState<MeResponse?>,
    profileName: MutableState<String>,
    favorites: MutableState<List<FavoriteRow>>,
    status: MutableState<String?>,
) {
    working.value = true
    error.value = null
    try {
        api.service.deleteAccount()
        reloadAsGuest(api, sessionStore, onDisplayName, loading, error, googleClientId, me, profileName, favorites)
        status.value = "Your account was deleted."
    } catch (failure: Exception) {
        error.value = failure.message ?: "Failed to delete the account"
    } finally {
        working.value = false
    }
}

@Composable
internal fun DeleteAccountDialog(show: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    if (!show) return
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Delete") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Delete account?") },
        text = { Text("Your account, its favourites and its settings are removed from the server for good.") },
    )
}

@Composable
internal fun FavouritesSection(
    favorites: List<FavoriteRow>,
    client: ApiClient,
    onOpenMosque: (String) -> Unit,
    location: LatLng?,
    onLocationPicked: (String, Double, Double) -> Unit,
    onFavoritesChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }
    if (favorites.isEmpty()) Text("No favourite mosques yet.", style = MaterialTheme.typography.bodyMedium)
    favorites.forEach { row ->
        val km = location?.let {
            val metres = FloatArray(1)
            Location.distanceBetween(it.latitude, it.longitude, row.lat, row.lng, metres)
            metres[0] / 1000
        }
        Text(if (km == null) row.name else "%s · %.1f km".format(row.name, km), fontWeight = FontWeight.Medium)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = { onOpenMosque(row.id) }) { Text("Open") }
            TextButton(onClick = { onLocationPicked(row.name, row.lat, row.lng) }) { Text("Use as location") }
            TextButton(onClick = {
                scope.launch {
                    runCatching { client.service.removeFavorite(row.id) }
                        .onSuccess { onFavoritesChanged() }
                        .onFailure { error = it.message }
                }
            }) { Text("Remove") }
        }
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

@Composable
internal fun ProfileSettingsSection(
    user: UserInfo?,
    scope: CoroutineScope,
    client: ApiClient,
    onDisplayName: (String?) -> Unit,
    store: SessionStore,
    context: Context,
    profileSaving: MutableState<Boolean>,
    profileName: MutableState<String>,
    working: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    loading: MutableState<Boolean>,
    googleClientId: MutableState<String?>,
    me: MutableState<MeResponse?>,
    favorites: MutableState<List<FavoriteRow>>,
    prefsSaving: MutableState<Boolean>,
    password: String,
    onPasswordChange: (String) -> Unit,
    onDeleteAccount: () -> Unit,
) {
    // Runs one profile request; the account reloads in place after it succeeds.
    fun save(done: String, request: suspend () -> Unit) = scope.launch {
        profileSaving.value = true
        error.value = null
        runCatching { request() }
            .onSuccess {
                refreshAccount(client, onDisplayName, loading, error, googleClientId, me, profileName, favorites, showLoading = false)
                status.value = done
            }.onFailure { error.value = it.message }
        profileSaving.value = false
    }
    user?.email?.let { Text("Signed in as $it", style = MaterialTheme.typography.bodyMedium) }
    OutlinedTextField(
        value = profileName.value,
        onValueChange = { profileName.value = it },
        label = { Text("Display name") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Button(
        onClick = { save("Name saved.") { client.service.updateProfile(ProfileIn(displayName = profileName.value.trim())) } },
        enabled = !profileSaving.value,
    ) { Text("Save name") }
    OutlinedTextField(
        value = password,
        onValueChange = onPasswordChange,
        label = { Text("New password") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedButton(
        onClick = {
            save("Password set.") {
                client.service.updateProfile(ProfileIn(password = password))
                onPasswordChange("")
            }
        },
        enabled = !profileSaving.value && password.isNotBlank(),
    ) { Text("Set password") }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = {
                scope.launch {
                    working.value = true
                    // The session ends on the device even when the server can't be told.
                    runCatching { client.service.signOut() }
                    GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
                    reloadAsGuest(client, store, onDisplayName, loading, error, googleClientId, me, profileName, favorites)
                    status.value = "Signed out."
                    working.value = false
                }
            },
            enabled = !working.value,
        ) { Text("Sign out") }
        TextButton(onClick = onDeleteAccount) { Text("Delete account", color = MaterialTheme.colorScheme.error) }
    }
}
