/*
 * Checks four parts of the app's sections under Robolectric with Compose test actions: that
 * opening one section hides another section's text, that the language picker sets the application
 * locale through LocaleManager, that update checks follow the stub's stable or tester channel and
 * end in a download link, and that sharing wraps a send intent in a chooser.
 */
package dev.cyvinex.salahtime

import android.app.LocaleManager
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SectionsTest : AppTest() {
    @Test
    fun openingOneSectionClosesTheOther() {
        launch()
        click("How sign-in works")
        waitFor("never sell them")
        click("Privacy")
        waitFor("Prayer times work without an account")
        assertFalse(shown("never sell them"))
    }

    @Test
    fun languagePickerSetsTheAppLocale() {
        launch()
        click("Language")
        click("English")
        assertEquals("en", context.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
    }

    @Test
    fun updateCheckFollowsTheTesterChannel() {
        launch("amina@example.org")
        click("Check now")
        waitFor("You're up to date.")
        click("Become a tester")
        compose.onNode(isToggleable()).performClick()
        // The toggle's request to the stub's tester endpoint may finish after performClick
        // returns, so the test polls the stub's testers set for up to 5 seconds before it checks
        // for updates again.
        compose.waitUntil(5_000) { stub.testers.isNotEmpty() }
        click("Check now")
        waitFor("Version 1.1 is available.")
        click("Download 1.1")
        scenario.onActivity { assertEquals("${stub.url}download/tester/1.1", shadowOf(it).nextStartedActivity.dataString) }
    }

    @Test
    fun newerStableVersionIsOffered() {
        stub.versions["stable"] = "1.0.1"
        launch("amina@example.org")
        click("Check now")
        waitFor("Version 1.0.1 is available.")
        stub.close()
        click("Check now")
        waitFor("Failed to connect")
        assertFalse(shown("Download"))
    }

    @Test
    fun shareButtonStartsShareIntent() {
        launch()
        click("Spread the word")
        click("Share the app")
        scenario.onActivity {
            val chooser = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("https://"))
        }
    }
}
