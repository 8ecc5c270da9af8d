/*
 * Reloads account data when the screen starts by passing its state holders to refreshAccount, with
 * displayNameDraft sent as profileName and onProfileChanged as onDisplayName.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.runtime.MutableState
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.MeResponse
import dev.cyvinex.salahtime.data.UiSessionCache

private suspend fun refreshOnStart(
    api: ApiClient,
    onProfileChanged: (String?) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    googleClientId: MutableState<String?>,
    me: MutableState<MeResponse?>,
    displayNameDraft: MutableState<String>,
    favorites: MutableState<List<FavoriteRow>>
) {
    refreshAccount(
        client = api,
        onDisplayName = onProfileChanged,
        loading = loading,
        error = error,
        googleClientId = googleClientId,
        me = me,
        profileName = displayNameDraft,
        favorites = favorites,
        showLoading = !UiSessionCache.accountHydrated
    )
}
