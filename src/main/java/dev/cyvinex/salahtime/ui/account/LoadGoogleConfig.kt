/*
 * Fills the Google sign-in client id from the server's public config, falling back to a built-in
 * id, and then marks Google sign-in as enabled.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.runtime.MutableState
import dev.cyvinex.salahtime.data.ApiClient

/**
 * The server's id wins only when it is non-blank, e.g. a blank string from the server still yields
 * the built-in id.
 */
internal suspend fun loadGoogleConfig(
    client: ApiClient,
    googleClientId: MutableState<String?>,
    googleEnabled: MutableState<Boolean>
) {
    // A failed config request is treated the same as a config without an id.
    val cfg = runCatching { client.service.publicConfig() }.getOrNull()
    // Fall back to the built-in client id when the server sends none or a blank one
    googleClientId.value = cfg?.googleClientId?.takeIf { it.isNotBlank() }
        ?: "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com".takeIf { it.isNotBlank() }
    // Set after the id, even when the request failed.
    googleEnabled.value = true
}
