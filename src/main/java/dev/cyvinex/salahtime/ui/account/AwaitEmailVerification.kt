/*
 * Polls the server until the pending email verification token is confirmed, then clears the token,
 * shows a message and reloads the account state.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.runtime.MutableState
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.MeResponse
import kotlinx.coroutines.delay

private suspend fun awaitEmailVerification(
    api: ApiClient,
    verifyToken: MutableState<String?>,
    info: MutableState<String?>,
    onProfileChanged: (String?) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    googleClientId: MutableState<String?>,
    me: MutableState<MeResponse?>,
    displayNameDraft: MutableState<String>,
    favorites: MutableState<List<FavoriteRow>>
) {
    // With no pending token there is nothing to poll, so the function returns at once.
    val token = verifyToken.value ?: return
    // Poll the verification status up to 40 times, every 3 seconds
    repeat(40) {
        // The wait comes first, so the first check is 3 s in; 40 misses mean about 120 s, then the
        // function returns without any message.
        delay(3000)
        // Failed calls become null and count as not verified yet, so polling goes on.
        val status = runCatching { api.service.emailStatus(token) }.getOrNull()
        if (status?.verified == true) {
            info.value = "Email verified."
            verifyToken.value = null
            refreshAccount(api, onProfileChanged, loading, error, googleClientId, me, displayNameDraft, favorites)
            return
        }
    }
}
