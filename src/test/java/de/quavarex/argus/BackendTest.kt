/*
 * Robolectric tests run the app's screens and API clients against a Python backend process that
 * starts once for the whole class, on a port the script picks. startBackend must run before any
 * test so that argus.baseUrl holds that port. Each test starts signed out and acts through the Ui
 * helper or the APIs directly. Backend effects such as mails and push token registrations are seen
 * only through the lines the process prints, which awaitPrinted polls.
 */
package de.quavarex.argus

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import de.quavarex.argus.fcm.ArgusFcmService
import de.quavarex.argus.net.models.CheckoutRequest
import de.quavarex.argus.net.models.ForgotPasswordRequest
import de.quavarex.argus.net.models.LoginRequest
import de.quavarex.argus.net.models.MeResponse
import de.quavarex.argus.net.models.PushRegisterRequest
import de.quavarex.argus.net.models.User
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** Jobs against the backend stand-in, stubs/backend.py, started on a free port on this machine. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val ui = Ui(compose)
    /**
     * A getter, so every access reads ui.app again rather than keeping one captured instance.
     */
    private val app get() = ui.app

    companion object {
        private lateinit var backend: Process

        /** What the stand-in printed: the mails it sent and the FCM tokens it kept or dropped. */
        private val printed = CopyOnWriteArrayList<String>()

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Port 0 lets the script choose a free port, and the two --user pairs seed the
            // accounts the tests sign in with.
            backend = ProcessBuilder(
                "python3", "stubs/backend.py", "--port", "0",
                "--user", "anna@example.com:geheim123", "--user", "ben@example.com:altesPasswort1",
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = backend.inputStream.bufferedReader()
            // This blocks until the first line arrives, and the port is its last space-separated
            // word, so a line ending "on 54321" gives "54321".
            val port = out.readLine().substringAfterLast(' ')
            // Draining the rest on a daemon thread keeps the pipe from filling and does not hold
            // the JVM open after the tests.
            thread(isDaemon = true) { out.forEachLine { printed += it } }
            System.setProperty("argus.baseUrl", "http://127.0.0.1:$port/api/")
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() = backend.destroy()
    }

    @Before
    fun signedOut() = runBlocking { app.authStorage.clear() }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds. printed is never cleared, so a matching
     * line left by an earlier test also counts.
     */
    private fun awaitPrinted(prefix: String): String {
        repeat(200) {
            printed.firstOrNull { it.startsWith(prefix) }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("the backend never printed $prefix")
    }

    private suspend fun signInAtBackend(email: String, password: String) {
        val auth = app.authApi.login(body = LoginRequest(email, password))
        app.authStorage.save(auth.token, auth.user)
    }

    @Test
    fun loginStoresSessionOpensHomeAndRegistersFcmToken() {
        runBlocking { app.authStorage.saveFcmToken("fcm-login") }
        ActivityScenario.launch(MainActivity::class.java)
        ui.login("anna@example.com", "falsch")
        ui.await(R.string.login_error_invalid)
        ui.login("anna@example.com", "geheim123")
        // The test treats the 🔗 text as the sign that the home screen is showing.
        ui.await("🔗")
        assertEquals(User("anna@example.com"), runBlocking { app.authStorage.user.first() })
        awaitPrinted("push register-token anna@example.com: fcm-login")
    }

    @Test
    fun forgotPasswordMailsResetLink() {
        ActivityScenario.launch(MainActivity::class.java)
        ui.click(R.string.login_forgot_password)
        ui.type(R.string.login_email_label, "anna@example.com")
        ui.click(R.string.forgot_submit)
        ui.await(R.string.forgot_success)
        awaitPrinted("mail to anna@example.com: argus://reset/")
        ui.click(R.string.forgot_back_to_login)
        ui.await(R.string.login_title)
    }

    @Test
    fun resetLinkSetsNewPasswordOnce() {
        runBlocking { app.authApi.forgotPassword(body = ForgotPasswordRequest("ben@example.com")) }
        // The link is everything after the first ": " in the mail line.
        val link = Uri.parse(awaitPrinted("mail to ben@example.com: ").substringAfter(": "))
        fun reset(password: String, confirmation: String = password) {
            ui.type(R.string.reset_new_password, password)
            ui.type(R.string.reset_confirm_password, confirmation)
            ui.click(R.string.reset_submit)
        }
        // Launching with an ACTION_VIEW intent carrying the link is what opens the reset screen.
        // The plain reset helper only refills and resubmits the screen that is already open.
        fun openLinkAndReset(password: String, confirmation: String = password) {
            ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, link, app, MainActivity::class.java))
            reset(password, confirmation)
        }
        openLinkAndReset("neuesPasswort1", "anderesPasswort1")
        ui.await(R.string.reset_mismatch)
        // After a rejected submit the screen stays open, so these retries reuse it without opening
        // the link again.
        reset("kurz")
        ui.await(R.string.reset_too_short)
        reset("neuesPasswort1")
        ui.await(R.string.reset_success)
        ui.click(R.string.forgot_back_to_login)
        ui.login("ben@example.com", "neuesPasswort1")
        ui.await("🔗")

        // Opening the same link after a successful reset is expected to fail, because the token
        // can be used only once.
        openLinkAndReset("nochEinPasswort1")
        ui.await(R.string.reset_invalid_token)
    }

    @Test
    fun newFcmTokenIsStoredAndRegisteredOnlyWithSession() {
        val service = Robolectric.buildService(ArgusFcmService::class.java).create().get()
        service.onNewToken("fcm-alone")
        // The token is stored asynchronously, so this waits up to 10 seconds. Without a session
        // only storage is checked here.
        compose.waitUntil(10_000) { runBlocking { app.authStorage.fcmToken.first() } == "fcm-alone" }
        assertEquals("fcm-alone", runBlocking { app.authStorage.fcmToken.first() })
        runBlocking { signInAtBackend("anna@example.com", "geheim123") }
        service.onNewToken("fcm-session")
        awaitPrinted("push register-token anna@example.com: fcm-session")
    }

    @Test
    fun backendCallsCarryTheBearerAndParse() = runBlocking {
        // Without a stored session, me() must throw an HttpException with code 401. The cast fails
        // if no exception was thrown.
        assertEquals(401, (runCatching { app.authApi.me() }.exceptionOrNull() as HttpException).code())
        signInAtBackend("anna@example.com", "geheim123")
        assertEquals(MeResponse(User("anna@example.com")), app.authApi.me())
        assertEquals(MeResponse(User("anna@example.com"), subscription = null), app.authApi.subscription())
        val checkout = app.authApi.subscriptionCheckout(body = CheckoutRequest("pro")).url
        // The @ in the email shows up URL-encoded as %40 in the query.
        assertTrue(checkout, checkout.endsWith("/checkout?plan=pro&user=anna%40example.com"))
        assertTrue(app.authApi.subscriptionPortal().url.endsWith("/portal?user=anna%40example.com"))
        assertTrue(app.pushApi.unregisterToken(body = PushRegisterRequest("fcm-alt")).ok)
        awaitPrinted("push unregister-token anna@example.com: fcm-alt")
        // Ending with Unit makes runBlocking return Unit, matching the void return JUnit expects
        // of a test.
        Unit
    }
}
