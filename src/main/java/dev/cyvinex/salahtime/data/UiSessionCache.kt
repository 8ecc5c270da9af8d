package dev.cyvinex.salahtime.data

/** The last loaded account, shared by every visit to the account screen in this process. */
object UiSessionCache {
    var me: MeResponse? = null
    var favorites: List<FavoriteRow> = emptyList()
    var accountHydrated = false

    fun reset() {
        me = null
        favorites = emptyList()
        accountHydrated = false
    }
}
