/*
 * Robolectric tests of the account screen before sign-in: the guest forms, a dead server, e-mail
 * sign-in, a wrong password, and registering an e-mail that already exists.
 */
package dev.cyvinex.salahtime

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubServer

class AccountLoadTest : AppTest() {
    /** Opens the app as a guest, with one account on the stub. */
    private fun launchGuest() {
        // A stub account whose password is password1; the sign-in tests type against it.
        stub.accounts["amina@example.org"] = StubServer.Account("amina@example.org", "password1", "Amina")
        launch()
        waitFor("Prefer email instead?")
    }

    @Test
    fun guestSeesSignInForms() {
        launchGuest()
        assertTrue(shown("Continue with Google"))
        assertTrue(shown("How sign-in works"))
        assertFalse(shown("Google sign-in is unavailable"))
    }

    @Test
    fun serverDownShowsError() {
        // Closing the stub before launch makes every request fail.
        stub.close()
        launch()
        waitFor("Failed to connect")
        assertFalse(shown("Profile settings"))
    }

    @Test
    fun emailSignInShowsSignedInSectionsAndName() {
        launchGuest()
        type("Email", "amina@example.org")
        type("Password", "password1")
        click("Sign in")
        waitFor("Profile settings")
        assertTrue(shown("Signed in as amina@example.org"))
        // The display name appears twice once signed in.
        assertEquals(2, compose.onAllNodesWithText("Amina").fetchSemanticsNodes().size)
    }

    @Test
    fun wrongPasswordShowsServerErrorAndKeepsPassword() {
        launchGuest()
        type("Email", "amina@example.org")
        type("Password", "password2")
        click("Sign in")
        waitFor("Wrong e-mail or password.")
        // The field keeps the typed password and shows it masked, one bullet per character of the
        // nine-character password2.
        compose.onNode(hasSetTextAction() and hasText("Password")).assertTextEquals("Password", "•••••••••")
    }

    @Test
    fun registerCreatesAccountOnlyOnce() {
        launchGuest()
        type("Email", "amina@example.org")
        type("Password", "password9")
        click("Register")
        waitFor("An account with this e-mail already exists.")
        // The duplicate register must not change the existing account's password.
        assertEquals("password1", stub.accounts.getValue("amina@example.org").password)
        // Replaces the e-mail instead of appending to it.
        compose.onNode(hasSetTextAction() and hasText("Email")).performTextReplacement("yusuf@example.org")
        click("Register")
        waitFor("Account created. Signed in as yusuf@example.org")
        waitFor("Profile settings")
        // The new account gets the password typed before the first attempt, which the form kept.
        assertEquals("password9", stub.accounts.getValue("yusuf@example.org").password)
    }
}
