/*
 * Robolectric tests that run the whole app in-process against a backend URL where nothing listens.
 * Each test starts signed out, launches MainActivity through ActivityScenario and drives its
 * Compose UI through the Ui helper. Results are read from Robolectric shadows: requested
 * permissions, notification channels, the WebView's loaded URL, its bridge and evaluated
 * JavaScript, and started activities. Tests that need a session call ui.signIn before launching,
 * so the start screen is Home.
 */
package de.quavarex.argus

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import de.quavarex.argus.fcm.ArgusFcmService
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs that need no backend; the HTTP client points at a closed port on this machine. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * An empty compose rule, because ActivityScenario launches the activities; the rule only finds
     * and waits on their Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val ui = Ui(compose)
    private val app get() = ui.app

    companion object {
        @JvmStatic
        @BeforeClass
        fun noServer() {
            // Binding port 0 picks a free port, and closing the socket at once leaves nothing
            // listening there, so every request fails to connect. The property is set once, before
            // any test in the class runs.
            System.setProperty("argus.baseUrl", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api/")
        }
    }

    @Before
    fun signedOut() = runBlocking { app.authStorage.clear() }

    @Test
    fun startOpensLoginWithoutSessionAndHomeWithOne() {
        // On this first launch with no saved state, the activity must have asked for exactly the
        // notification permission.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            ui.await(R.string.login_title)
            scenario.onActivity {
                val asked = shadowOf(it).lastRequestedPermission.requestedPermissions
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.toList())
            }
        }
        // The test only requires that both channels exist with these importances, and that the
        // alarm channel has both lights and vibration.
        val channels = app.getSystemService(NotificationManager::class.java)!!
        with(channels.getNotificationChannel("argus_alarm")) {
            assertEquals(NotificationManager.IMPORTANCE_HIGH, importance)
            assertTrue(shouldShowLights() && shouldVibrate())
        }
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channels.getNotificationChannel("argus_info").importance)

        ui.signIn()
        // With a stored token, the second launch opens Home, recognised by a text shown there.
        ActivityScenario.launch(MainActivity::class.java).use { ui.await("🔗") }
    }

    @Test
    fun loginWithoutServerShowsNetworkError() {
        // The login request hits the closed port, so the failure is a connection error rather than
        // an HTTP status, and the network message appears.
        ActivityScenario.launch(MainActivity::class.java)
        ui.login("anna@example.com", "geheim123")
        ui.await(R.string.login_error_network)
    }

    @Test
    fun homeLoadsWebAppAndGivesTokenOnlyToItsOrigin() {
        val web = openHome()
        val shadow = shadowOf(web)
        assertEquals("https://webapp.example/", shadow.lastLoadedUrl)
        val bridge = shadow.getJavascriptInterface("ArgusBridge")
        // Called by reflection, by name, the way the page's JavaScript would call it.
        val getToken = bridge.javaClass.getMethod("getToken").apply { isAccessible = true }
        val client = shadow.webViewClient
        // A page start on the web app's origin is what lets the bridge give out the stored token.
        client.onPageStarted(web, "https://webapp.example/alarme", null)
        compose.waitUntil(10_000) { getToken(bridge) == "tok-anna" } // once the stored token is read
        client.onPageStarted(web, "https://webapp.example/konto", null)
        // A later page on the same origin also gets the token injected as window.ARGUS_TOKEN.
        assertTrue(shadow.lastEvaluatedJavascript.startsWith("window.ARGUS_TOKEN='tok-anna';"))
        // Moving to another origin empties both the bridge's answer and the injected value.
        client.onPageStarted(web, "https://other.example/", null)
        assertEquals("", getToken(bridge))
        assertTrue(shadow.lastEvaluatedJavascript.startsWith("window.ARGUS_TOKEN='';"))

        // Links within the web app stay in the WebView (false); the checkout page and the mail
        // link are handed to the system (true).
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://webapp.example/konto")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://checkout.stripe.com/c/pay")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:hilfe@example.com")))
        // Drains every started activity and keeps only VIEW intents; their URIs, as a set, must be
        // exactly the two external links.
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }
        assertEquals(setOf("https://checkout.stripe.com/c/pay", "mailto:hilfe@example.com"), opened.map { "${it.data}" }.toSet())
    }

    @Test
    fun logoutClearsSessionButKeepsFcmToken() {
        ui.signIn()
        // The push token is saved after signing in, so logout must remove the session but keep
        // this value.
        runBlocking { app.authStorage.saveFcmToken("fcm-1") }
        ActivityScenario.launch(MainActivity::class.java)
        // Taps the logout control on Home, found by its text.
        ui.click("⎋")
        ui.await(R.string.login_title)
        runBlocking {
            assertNull(app.authStorage.token.first())
            assertNull(app.authStorage.user.first())
            assertEquals("fcm-1", app.authStorage.fcmToken.first())
        }
    }

    @Test
    fun bridgeOpensBleSetupFromTheBridgeThread() {
        val bridge = shadowOf(openHome()).getJavascriptInterface("ArgusBridge")
        // openPairing runs on its own thread, because WebView calls bridge methods off the main
        // thread; the setup screen must still appear.
        thread { bridge.javaClass.getMethod("openPairing").apply { isAccessible = true }(bridge) }.join()
        ui.await(R.string.ble_title)
    }

    /** Opens the app signed in; Robolectric runs the activity on this thread. */
    private fun openHome(): WebView {
        ui.signIn()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        ui.await("🔗")
        // lateinit because web is filled inside the onActivity callback, which Robolectric runs
        // before onActivity returns.
        lateinit var web: WebView
        scenario.onActivity { web = findWebView(it.window.decorView)!! }
        return web
    }

    @Test
    fun pushPostsOneNotificationPerDeviceOnItsChannel() {
        // The service is built and created by Robolectric, and messages are fed straight into
        // onMessageReceived.
        val service = Robolectric.buildService(ArgusFcmService::class.java).create().get()
        fun push(vararg data: Pair<String, String>) =
            service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setData(mapOf(*data)).build())
        // Two alarms for the same device must leave a single notification showing the second body,
        // so a later push replaces the earlier one.
        push("type" to "alarm", "title" to "Alarm", "body" to "Tür offen", "device" to "Argus-1")
        push("type" to "alarm", "title" to "Alarm", "body" to "Fenster offen", "device" to "Argus-1")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        with(notifications.allNotifications.single()) {
            assertEquals("argus_alarm", channelId)
            assertEquals("Alarm", "${extras.getCharSequence(Notification.EXTRA_TITLE)}")
            assertEquals("Fenster offen", "${extras.getCharSequence(Notification.EXTRA_TEXT)}")
            assertEquals("Argus-1", "${extras.getCharSequence(Notification.EXTRA_SUB_TEXT)}")
        }

        // A push without type or title, for another device, lands on the info channel with the
        // title Argus, next to the alarm notification.
        push("body" to "Batterie schwach", "device" to "Argus-2")
        val info = notifications.allNotifications.single { "${it.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)}" == "Argus-2" }
        assertEquals("argus_info", info.channelId)
        assertEquals("Argus", "${info.extras.getCharSequence(Notification.EXTRA_TITLE)}")
    }

    /**
     * Depth-first search of the view tree; returns the first WebView found, or null.
     */
    private fun findWebView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { findWebView(it) }

    /**
     * A minimal main-frame GET request with a gesture, enough for shouldOverrideUrlLoading to read
     * its URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
