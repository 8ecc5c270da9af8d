/*
 * Holds the feedback form's option lists, request bodies and label composables, and sends a
 * filled-in form. accountScreenSubmitFeedback reads the form's shared MutableState fields and
 * calls sendFeedback. Only on success does it empty the message, contact and screenshots and set
 * info. A failure keeps the form and puts the exception message into error. busy is true from the
 * start to the end of the call.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.MeResponse
import kotlinx.serialization.Serializable

/** What a feedback message can ask for a mosque; "none" asks for nothing. */
internal val FeedbackKinds = listOf("none", "prayer_hall_photo", "timetable_photo", "times_correction", "closed")

/**
 * Keys are the same five strings as FeedbackKinds.
 */
internal val FeedbackKindLabels = mapOf(
    "none" to "No prayer-hall action",
    "prayer_hall_photo" to "Add prayer-hall photos",
    "timetable_photo" to "New timetable photo",
    "times_correction" to "Correct the prayer times",
    "closed" to "Mosque has closed",
)

/** dataUrl: the image as a JPEG data URL (data:image/jpeg;base64,...). */
@Serializable
data class ScreenshotIn(val filename: String, val dataUrl: String)

@Serializable
data class PhotoUploadIn(val requested: Boolean, val kind: String, val images: List<ScreenshotIn>)

/**
 * Marks the option whose value equals the current selection with a leading check mark, e.g. a
 * selection of "closed" shows "✓ Mosque has closed".
 */
@Composable
internal fun accountScreenOptionContent(value: String, label: String, selected: MutableState<String>) {
    Text(if (selected.value == value) "✓ $label" else label)
}

@Composable
internal fun accountScreenContactLabel(method: MutableState<String>) {
    Text(if (method.value == "email") "Your e-mail" else "Your WhatsApp number")
}

@Composable
internal fun accountScreenScreenshotContent(screenshots: MutableState<List<String>>) {
    Text("Add screenshot (${screenshots.value.size})")
}

@Composable
internal fun ClearScreenshotsLabel() = Text("Clear screenshots")

@Composable
internal fun SendFeedbackLabel() = Text("Send")

@Composable
internal fun FeedbackFieldLabel() = Text("Your feedback")

internal suspend fun accountScreenSubmitFeedback(
    api: ApiClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    feedbackContactMethod: MutableState<String>,
    feedbackContactValue: MutableState<String>,
    me: MutableState<MeResponse?>,
    feedbackScreenshots: MutableState<List<String>>,
    feedback: MutableState<String>,
    info: MutableState<String?>,
) {
    busy.value = true
    error.value = null
    // Method "none" or a blank value gives null and so contactAllowed false; method "email" with "
    // me " sends contactValue "email: me".
    val contact = feedbackContactValue.value.trim().takeIf { feedbackContactMethod.value != "none" && it.isNotBlank() }
    runCatching {
        // Screenshots are named by position from one, so three images go out as screenshot-1.jpg
        // to screenshot-3.jpg; this path never sends a photoUpload.
        api.sendFeedback(
            message = feedback.value.trim(),
            contactAllowed = contact != null,
            contactValue = contact?.let { "${feedbackContactMethod.value}: $it" },
            screenshots = feedbackScreenshots.value.mapIndexed { index, dataUrl ->
                ScreenshotIn(filename = "screenshot-${index + 1}.jpg", dataUrl = dataUrl)
            },
            photoUpload = null,
        )
    }.onSuccess {
        feedback.value = ""
        feedbackContactMethod.value = "none"
        feedbackContactValue.value = ""
        feedbackScreenshots.value = emptyList()
        info.value = "Thanks, your feedback was sent."
    }.onFailure { error.value = it.message }
    busy.value = false
}
