/*
 * Robolectric tests of signed-in account flows against the stub server: Google sign-in results,
 * renaming and signing out, deleting the account, opening and removing favourites, and using a
 * favourite as the notification location. Each test drives the UI through AppTest's helpers, then
 * checks the stub's accounts and sessions and the stored token.
 */
package dev.cyvinex.salahtime

import android.app.Activity
import android.content.Intent
import android.util.Base64
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import dev.cyvinex.salahtime.data.SessionStore
import dev.cyvinex.salahtime.notifications.NotificationPrefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

class AccountFlowsTest : AppTest() {
    /**
     * Launches as a guest, taps the Google button, and answers the activity the app started for a
     * result with the given code and data, as the sign-in screen would.
     */
    private fun googleResult(code: Int, data: Intent?) {
        launch()
        click("Continue with Google")
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, code, data)
        }
    }

    @Test
    fun googleSignInWithIdTokenSignsIn() {
        // The claims name the stub's client id as audience; the first and last token parts are
        // fixed strings, and the payload is URL-safe base64 without line breaks.
        val claims = """{"email":"bilal@example.org","aud":"${stub.googleClientId}","name":"Bilal"}"""
        val jwt = "e30.${Base64.encodeToString(claims.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)}.sig"
        val account = GoogleSignInAccount.zab(
            """{"tokenId":"$jwt","email":"bilal@example.org","expirationTime":"9999999999","grantedScopes":[],"obfuscatedIdentifier":"b"}""",
        )
        googleResult(Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        waitFor("Profile settings")
        assertTrue(shown("Signed in as bilal@example.org"))
        // The stored session token must be one the stub issued for this e-mail.
        assertEquals("bilal@example.org", stub.sessions[SessionStore(context).token])
    }

    @Test
    fun cancelledGoogleSignInSaysSo() {
        googleResult(Activity.RESULT_CANCELED, null)
        waitFor("Sign-in cancelled")
        // After a cancel the guest sign-in button is still there.
        assertTrue(shown("Continue with Google"))
    }

    @Test
    fun profileRenamesAndSignsOut() {
        launch("amina@example.org")
        click("Profile settings")
        compose.onNode(hasSetTextAction() and hasText("Display name")).performTextReplacement("Amina K")
        click("Save name")
        waitFor("Name saved.")
        assertEquals("Amina K", stub.accounts.getValue("amina@example.org").displayName)
        // The headline, the top bar and the field.
        assertEquals(3, compose.onAllNodes(hasText("Amina K")).fetchSemanticsNodes().size)
        click("Sign out")
        waitFor("Prefer email instead?")
        // Sign-out clears both the local token and the stub's session map.
        assertNull(SessionStore(context).token)
        assertTrue(stub.sessions.isEmpty())
    }

    @Test
    fun deletingTheAccountRemovesItOnTheServer() {
        launch("amina@example.org")
        click("Profile settings")
        click("Delete account")
        click("Delete")
        waitFor("Your account was deleted.")
        waitFor("Prefer email instead?")
        assertTrue(stub.accounts.isEmpty())
    }

    @Test
    fun favouriteOpensServerPageAndIsRemoved() {
        launch("amina@example.org", "m1", "m2")
        click("Favourite mosques")
        waitFor("Masjid-e-Noor")
        // The first Open belongs to m1, as the URL check below shows.
        compose.onAllNodes(hasText("Open"))[0].performClick()
        // Opening needs a second tap on Continue before the view intent is started.
        click("Continue")
        scenario.onActivity {
            val opened = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            // The page URL is the API base URL followed by mosques/ and the id.
            assertEquals("${stub.url}mosques/m1", opened.dataString)
        }
        compose.onAllNodes(hasText("Remove"))[0].performClick()
        compose.waitUntil(5_000) { !shown("Jamia Masjid") }
        assertTrue(shown("Masjid-e-Noor"))
        assertEquals(setOf("m2"), stub.accounts.getValue("amina@example.org").favorites)
    }

    @Test
    fun favouriteAsLocationIsSavedForNotifications() {
        val zone = TimeZone.getDefault()
        // Forces a known default zone and restores the old one in finally, so other tests keep
        // theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"))
        try {
            locationIsSavedInDeviceZone()
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    private fun locationIsSavedInDeviceZone() {
        launch("amina@example.org", "m2")
        click("Favourite mosques")
        click("Use as location")
        // Shows 0.0 km because the user's location is now the mosque itself.
        waitFor("Masjid-e-Noor · 0.0 km")
        val prefs = NotificationPrefs(context)
        // The location is saved asynchronously, so this polls until a latitude appears.
        compose.waitUntil(5_000) { runBlocking { prefs.flow.first().lat } != null }
        val saved = runBlocking { prefs.flow.first() }
        assertEquals(12.9352, saved.lat!!, 1e-9)
        assertEquals(77.6245, saved.lng!!, 1e-9)
        assertEquals("Europe/London", saved.timeZone)
    }
}
