package dev.cyvinex.salahtime

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountLoadTest : AppTest() {
    @Test
    fun guestSeesSignInForms() {
        waitFor("Prefer email instead?")
        assertTrue(shown("Continue with Google"))
        assertTrue(shown("How sign-in works"))
        assertFalse(shown("Google sign-in is unavailable"))
    }

    @Test
    fun emailSignInShowsSignedInSectionsAndName() {
        stub.accounts["amina@example.org"] = stubs.StubServer.Account("amina@example.org", "password1", "Amina")
        waitFor("Prefer email instead?")
        type("Email", "amina@example.org")
        type("Password", "password1")
        click("Sign in")
        waitFor("Profile settings")
        assertTrue(shown("Signed in as amina@example.org"))
        assertEquals(2, compose.onAllNodesWithText("Amina").fetchSemanticsNodes().size)
    }
}
