/*
 * Wraps BecomeTesterSection, always passing false as its second argument.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.runtime.Composable
import dev.cyvinex.salahtime.data.ApiClient

@Composable
private fun BecomeTesterEntry(api: ApiClient) {
    BecomeTesterSection(api, false)
}
