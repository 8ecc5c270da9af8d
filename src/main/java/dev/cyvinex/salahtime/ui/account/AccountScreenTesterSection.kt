/*
 * Wraps BecomeTesterSection as a composable lambda, passing the api client and a fixed true flag.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.runtime.Composable

import dev.cyvinex.salahtime.data.ApiClient

internal class AccountScreenTesterSection(
    private val api: ApiClient,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        BecomeTesterSection(api, true)
    }
}
