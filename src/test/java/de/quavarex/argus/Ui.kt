/*
 * Wraps a ComposeTestRule in steps that find nodes by their visible text, taking either a string
 * or a string resource id. The id overloads resolve the text through the application before
 * delegating. click waits for its text first, so tests can tap things that appear only after the
 * screen changes.
 */
package de.quavarex.argus

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import de.quavarex.argus.net.models.User
import kotlinx.coroutines.runBlocking

/** What the tests do on the screen, as a person would: wait for a text, type, tap. */
class Ui(private val compose: ComposeTestRule) {
    val app: ArgusApp get() = ApplicationProvider.getApplicationContext()

    fun signIn() = runBlocking { app.authStorage.save("tok-anna", User("anna@example.com")) }

    /**
     * Waits up to 10 seconds for a node whose text matches exactly, and fails the test on timeout.
     */
    fun await(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    fun await(id: Int) = await(app.getString(id))

    /**
     * Replaces the field's whole text, so retyping a field leaves no earlier input behind.
     */
    fun type(label: Int, text: String) = compose.onNodeWithText(app.getString(label)).performTextReplacement(text)

    fun click(text: String) {
        await(text)
        compose.onNodeWithText(text).performClick()
    }

    fun click(id: Int) = click(app.getString(id))

    fun login(email: String, password: String) {
        type(R.string.login_email_label, email)
        type(R.string.login_password_label, password)
        click(R.string.login_button)
    }
}
