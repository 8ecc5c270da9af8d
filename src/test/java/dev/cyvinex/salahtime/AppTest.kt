package dev.cyvinex.salahtime

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
    @get:Rule val compose = createEmptyComposeRule()
    val context: Context = ApplicationProvider.getApplicationContext()
    val stub = StubServer()
    lateinit var scenario: ActivityScenario<MainActivity>

    /** Runs before the app starts: seed the stub or the device here. */
    open fun beforeStart() {}

    @Before
    fun start() {
        UiSessionCache.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        context.getSharedPreferences("settings", 0).edit().putString("api_base_url", stub.url).commit()
        beforeStart()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun stop() {
        scenario.close()
        stub.close()
    }

    /** An account on the stub, signed in on the device. */
    fun signedIn(email: String = "amina@example.org", name: String? = "Amina") {
        stub.accounts[email] = StubServer.Account(email, "password1", name)
        stub.sessions["token-$email"] = email
        SessionStore(context).token = "token-$email"
    }

    fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) {
        waitFor(text)
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    }

    fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
