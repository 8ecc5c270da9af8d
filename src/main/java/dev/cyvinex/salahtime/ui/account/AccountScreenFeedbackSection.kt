/*
 * Renders a feedback form whose values all live in MutableState holders passed in by the caller,
 * so every edit here is visible to the caller's screen and to the submit step. The form has a
 * message field, a contact-method picker with an optional contact field, screenshot pick and clear
 * buttons, and a send button. Sending launches accountScreenSubmitFeedback in the supplied scope
 * with every holder, including busy, error and info.
 */
package dev.cyvinex.salahtime.ui.account

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.MeResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing a composable function type lets callers pass an instance anywhere a plain
 * composable lambda is expected.
 */
internal class AccountScreenFeedbackSection(
    private val pickScreenshot: ManagedActivityResultLauncher<String, List<Uri>?>,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val feedback: MutableState<String>,
    private val feedbackContactMethod: MutableState<String>,
    private val feedbackContactValue: MutableState<String>,
    private val me: MutableState<MeResponse?>,
    private val feedbackScreenshots: MutableState<List<String>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val info: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            "Goes to the admin console / notification bell.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
        )
        OutlinedTextField(
            value = feedback.value,
            onValueChange = { feedback.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { FeedbackFieldLabel() },
        )
        Text("Preferred contact", style = MaterialTheme.typography.labelMedium)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The first value of each pair is what gets stored and compared, such as "none" and
            // "email"; the second is only the button text.
            val contactOptions = listOf(
                "none" to "None",
                "whatsapp" to "WhatsApp",
                "email" to "Email",
            )
            contactOptions.forEach { (value, label) ->
                OutlinedButton(
                    onClick = {
                        feedbackContactMethod.value = value
                        // Prefill the contact field with the account e-mail when it is still empty.
                        if (value == "email" && feedbackContactValue.value.isBlank()) {
                            // If no account is loaded or it has no e-mail, orEmpty leaves the
                            // field blank rather than null.
                            feedbackContactValue.value = me.value?.user?.email.orEmpty()
                        }
                    },
                ) {
                    accountScreenOptionContent(
                        value = value,
                        label = label,
                        selected = feedbackContactMethod,
                    )
                }
            }
        }
        // Choosing "none" only hides the field; the typed contact value stays in state and
        // reappears when another method is picked.
        if (feedbackContactMethod.value != "none") {
            OutlinedTextField(
                value = feedbackContactValue.value,
                onValueChange = { feedbackContactValue.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { accountScreenContactLabel(feedbackContactMethod) },
            )
        }
        OutlinedButton(
            onClick = { pickScreenshot.launch("image/*") },
        ) {
            accountScreenScreenshotContent(feedbackScreenshots)
        }
        // The clear button appears only while at least one screenshot is attached, and it drops
        // them all at once.
        if (feedbackScreenshots.value.isNotEmpty()) {
            TextButton(
                onClick = { feedbackScreenshots.value = emptyList() },
            ) {
                ClearScreenshotsLabel()
            }
        }
        // Example: "  hi there  " trims to "hi there", 8 characters, so the button stays disabled.
        Button(
            onClick = {
                scope.launch {
                    accountScreenSubmitFeedback(
                        api = api,
                        busy = busy,
                        error = error,
                        feedbackContactMethod = feedbackContactMethod,
                        feedbackContactValue = feedbackContactValue,
                        me = me,
                        feedbackScreenshots = feedbackScreenshots,
                        feedback = feedback,
                        info = info,
                    )
                }
            },
            // Sending needs at least 10 non-blank characters of feedback.
            enabled = !busy.value && feedback.value.trim().length >= 10,
        ) {
            SendFeedbackLabel()
        }
    }
}
