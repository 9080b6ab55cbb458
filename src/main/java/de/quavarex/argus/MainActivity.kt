/*
 * Picks the first screen from the stored session token, builds the navigation graph, and pushes
 * the reset screen on top when the launching intent carries an argus reset link. Login success,
 * logout and Back from the forgot or reset screens all go through restart, which clears the back
 * stack so Back cannot lead into a screen of the other session state. The forgot, reset and
 * device-setup screens are pushed with navigate and stay above their caller.
 */
package de.quavarex.argus

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import de.quavarex.argus.ui.ForgotPasswordScreen
import de.quavarex.argus.ui.LoginScreen
import de.quavarex.argus.ui.ResetPasswordScreen
import de.quavarex.argus.ui.WebViewScreen
import de.quavarex.argus.ui.ble.BleSetupScreen

/**
 * The app's start: Home with a stored session, else Login; opened with argus://reset/<token>, the
 * reset screen for that token.
 */
class MainActivity : ComponentActivity() {

    /**
     * Registered as a field so it exists before the activity starts, as the result API requires;
     * the user's answer is ignored.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asked only on Android 13 and up, where posting notifications is a runtime permission,
        // and only on a fresh start (savedInstanceState null), so a rotation does not ask again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && savedInstanceState == null &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        val app = application as ArgusApp
        // The start route is fixed once per activity instance; a null or blank token counts as
        // signed out.
        val start = if (app.authStorage.tokenBlocking().isNullOrBlank()) Routes.LOGIN else Routes.HOME
        // Only scheme argus with host reset matches, and the last path segment is the token; any
        // other link gives null and no reset screen.
        val resetToken = intent?.data?.takeIf { it.scheme == "argus" && it.host == "reset" }?.lastPathSegment

        setContent {
            MaterialTheme {
                val nav = rememberNavController()
                NavHost(nav, startDestination = start) {
                    composable(Routes.LOGIN) {
                        LoginScreen(
                            onLoggedIn = { nav.restart(Routes.HOME) },
                            onForgotPassword = { nav.navigate(Routes.FORGOT) },
                        )
                    }
                    composable(Routes.FORGOT) { ForgotPasswordScreen(onBack = { nav.restart(Routes.LOGIN) }) }
                    // The token argument is read by name; when it is absent the screen gets an
                    // empty string instead of failing.
                    composable(Routes.RESET_PATTERN) { entry ->
                        ResetPasswordScreen(
                            token = entry.arguments?.getString("token").orEmpty(),
                            onBack = { nav.restart(Routes.LOGIN) },
                        )
                    }
                    composable(Routes.HOME) {
                        WebViewScreen(
                            onLogout = { nav.restart(Routes.LOGIN) },
                            onStartPairing = { nav.navigate(Routes.BLE) },
                        )
                    }
                    composable(Routes.BLE) { BleSetupScreen(onFinished = { nav.popBackStack() }) }
                }
                // Keyed on resetToken, so the reset screen is pushed once above whichever start
                // screen was chosen, not on every recomposition.
                LaunchedEffect(resetToken) { resetToken?.let { nav.navigate(Routes.reset(it)) } }
            }
        }
    }
}

/** Opens route with nothing left behind it on the back stack. */
private fun NavHostController.restart(route: String) =
    navigate(route) { popUpTo(graph.id) { inclusive = true } }
