/*
 * Base class for the Robolectric UI tests. Each test gets a fresh stub server, an app whose API
 * base URL points at it, and helpers that wait for, click and type into text nodes. start runs
 * before each test, a test then calls launch once, and stop closes the activity and the stub.
 */
package dev.cyvinex.salahtime

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import dev.cyvinex.salahtime.data.SessionStore
import dev.cyvinex.salahtime.data.UiSessionCache
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** Starts the stub server, points the app at it and opens MainActivity as the app does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The rule is empty because the activity comes from ActivityScenario in launch, not from the
     * rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    val context: Context = ApplicationProvider.getApplicationContext()
    val stub = StubServer()
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun start() {
        // Drops cached session data left by the previous test in the same process.
        UiSessionCache.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // commit, not apply, so the URL is on disk before MainActivity starts.
        context.getSharedPreferences("settings", 0).edit().putString("api_base_url", stub.url).commit()
    }

    /** Opens the app, signed in as a new account on the stub when [email] is given. */
    fun launch(email: String? = null, vararg favourites: String) {
        // Signing in means seeding the stub account, its favourites and a token on both sides, so
        // the app opens already signed in.
        if (email != null) {
            stub.accounts[email] = StubServer.Account(email, "password1", "Amina")
            favourites.forEach { stub.addFavorite(email, it) }
            stub.sessions["token-$email"] = email
            SessionStore(context).token = "token-$email"
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun stop() {
        scenario.close()
        stub.close()
    }

    /**
     * Waits up to five seconds; the compose rule throws if the text never shows.
     */
    fun waitFor(text: String) = compose.waitUntil(5_000) { shown(text) }

    fun click(text: String) {
        waitFor(text)
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
