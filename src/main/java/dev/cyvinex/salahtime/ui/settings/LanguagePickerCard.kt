/*
 * Shows a radio list of app languages on Android 13 and later, and a pointer to the system
 * settings before that; picking a row writes the per-app locale list.
 */
package dev.cyvinex.salahtime.ui.settings

import android.app.LocaleManager
import android.os.Build
import android.os.LocaleList
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/** Language tags that the app has strings for (res/values is English), after the system default (""). */
private val AppLanguages = listOf("" to "System default", "en" to "English")

/** Sets the app's own language through the platform's LocaleManager. */
@Composable
fun LanguagePickerCard() {
    // LocaleManager exists only from API 33, so older devices get the text and return before it is
    // looked up.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        Text("Change the app's language in the system settings.")
        return
    }
    val locales = LocalContext.current.getSystemService(LocaleManager::class.java)!!
    // Starts from the locales the platform reports, as tags; an empty list gives "", which selects
    // "System default".
    var current by remember { mutableStateOf(locales.applicationLocales.toLanguageTags()) }
    AppLanguages.forEach { (tag, name) ->
        Row(
            Modifier.fillMaxWidth().clickable {
                locales.applicationLocales = LocaleList.forLanguageTags(tag)
                // Updated by hand because the composable does not observe applicationLocales.
                current = tag
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick is null so the whole row handles the tap.
            RadioButton(selected = current == tag, onClick = null)
            Text(name)
        }
    }
}
