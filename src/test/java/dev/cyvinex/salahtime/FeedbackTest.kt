/*
 * Robolectric tests of feedback sending. One goes through the full app with a picked photo and a
 * mosque request. The other composes AccountScreenFeedbackSection on its own with hand-made state
 * and checks the contact and the minimum message length. Both read the single request the stub
 * recorded.
 */
package dev.cyvinex.salahtime

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.MeResponse
import dev.cyvinex.salahtime.data.SessionStore
import dev.cyvinex.salahtime.data.UserInfo
import dev.cyvinex.salahtime.ui.account.AccountScreenFeedbackSection
import java.io.ByteArrayOutputStream
import java.util.Base64
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics, so Bitmap.compress writes real PNG bytes the app can decode and re-encode.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedbackTest : AppTest() {
    private val sendButton get() = compose.onNode(hasText("Send feedback") and hasClickAction())

    /**
     * single() throws unless exactly one feedback request reached the stub.
     */
    private fun sent(field: String) = stub.feedback.single()[field]!!

    @Test
    fun feedbackWithScreenshotAndMosqueKindReachesServer() {
        launch("amina@example.org")
        waitFor("Send feedback")
        // Send stays disabled while the message is empty.
        sendButton.assertIsNotEnabled()
        type("Bug, idea, or mosque/time correction", "Asr at Jamia Masjid is 16:20 now")
        click("Mosque update")
        click("Add prayer-hall photos")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.parse("content://photos/hall.png")
        // The picker's returned URI reads these bytes through the content resolver.
        shadowOf(context.contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
        click("Add screenshots")
        scenario.onActivity {
            // Answers the picker intent the app started with the registered URI.
            val pick = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitFor("1 screenshot(s) attached")
        click("Send feedback")
        waitFor("Thanks — your feedback")
        assertEquals("Asr at Jamia Masjid is 16:20 now", sent("message").jsonPrimitive.content)
        val photos = sent("photoUpload").jsonObject
        assertEquals("prayer_hall_photo", photos["kind"]!!.jsonPrimitive.content)
        val dataUrl = photos["images"]!!.jsonArray[0].jsonObject["dataUrl"]!!.jsonPrimitive.content
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"))
        val image = Base64.getDecoder().decode(dataUrl.substringAfter(","))
        // The decoded bytes start with the JPEG start-of-image marker, so the PNG was re-encoded.
        assertEquals(listOf(0xFF, 0xD8), image.take(2).map { it.toInt() and 0xFF })
        // The screenshots list also holds one entry.
        assertEquals(1, sent("screenshots").jsonArray.size)
        // After sending, the form is reset: the counter reads 0/3 and the kind is back to no
        // action.
        assertTrue(shown("0/3") && shown("No prayer-hall action"))
    }

    @Test
    fun feedbackSectionSendsWithChosenContact() {
        launch("amina@example.org")
        val api = ApiClient(stub.url, SessionStore(context))
        val feedback = mutableStateOf("")
        scenario.onActivity {
            // Replaces the app's content with the section alone; AccountScreenFeedbackSection
            // returns a composable, which the trailing () calls.
            it.setContent {
                AccountScreenFeedbackSection(
                    @Suppress("UNCHECKED_CAST")
                    (rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) {} as ManagedActivityResultLauncher<String, List<Uri>?>),
                    rememberCoroutineScope(), api, feedback, mutableStateOf("none"), mutableStateOf(""),
                    mutableStateOf(MeResponse(true, UserInfo(email = "amina@example.org"))),
                    mutableStateOf(emptyList()), mutableStateOf(false), mutableStateOf(null), mutableStateOf(null),
                )()
            }
        }
        click("Email")
        // With the e-mail method chosen, the field is filled from the signed-in user's address.
        compose.onNode(hasSetTextAction() and hasText("Your e-mail")).assertTextContains("amina@example.org")
        type("Your feedback", "Too short")
        // Nine characters keep Send disabled, and the tenth enables it.
        compose.onNode(hasText("Send") and hasClickAction()).assertIsNotEnabled()
        type("Your feedback", "!")
        compose.onNode(hasText("Send") and hasClickAction()).assertIsEnabled()
        click("Send")
        // Waits both for the stub to record the request and for the message state to be emptied on
        // success.
        compose.waitUntil(5_000) { stub.feedback.isNotEmpty() && feedback.value.isEmpty() }
        assertEquals("email: amina@example.org", sent("contactValue").jsonPrimitive.content)
        assertEquals("Too short!", sent("message").jsonPrimitive.content)
    }
}
