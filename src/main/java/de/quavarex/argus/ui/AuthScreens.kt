/*
 * Three Compose forms: signing in, requesting a password reset by email, and setting a new
 * password with a reset token. All three share AuthForm for layout and Field for inputs. Each form
 * keeps its inputs and one message string resource in remembered state, calls the app's authApi in
 * a coroutine bound to the composition, and maps the outcome to a message id shown above the
 * fields. Only a successful login stores the session, registers a pending push token and leaves
 * the screen; the other two forms stay put and show the result.
 */
package de.quavarex.argus.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import de.quavarex.argus.ArgusApp
import de.quavarex.argus.R
import de.quavarex.argus.net.models.ForgotPasswordRequest
import de.quavarex.argus.net.models.LoginRequest
import de.quavarex.argus.net.models.PushRegisterRequest
import de.quavarex.argus.net.models.ResetPasswordRequest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import retrofit2.HttpException

/** Reset passwords shorter than this are refused on the screen. */
private const val MIN_PASSWORD_LENGTH = 8

/**
 * The error id stays from the last failed attempt until another attempt fails; a success leaves
 * the screen instead of clearing it.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit, onForgotPassword: () -> Unit) {
    val app = LocalContext.current.applicationContext as ArgusApp
    // This scope is cancelled when the screen leaves composition, so a request still running then
    // is abandoned.
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<Int?>(null) }
    AuthForm(R.string.login_title, R.string.login_subtitle, error) {
        Field(R.string.login_email_label, email) { email = it }
        Field(R.string.login_password_label, password, secret = true) { password = it }
        Button(onClick = {
            scope.launch {
                // Only the login call and saving the session sit inside runCatching; a failure in
                // either reaches onFailure, and the user stays on the form.
                runCatching {
                    val auth = app.authApi.login(body = LoginRequest(email, password))
                    app.authStorage.save(auth.token, auth.user)
                }.onSuccess {
                    // A token that FCM handed over before the login is registered now; failures
                    // are ignored, as in ArgusFcmService.
                    app.authStorage.fcmToken.first()?.let { fcm ->
                        runCatching { app.pushApi.registerToken(body = PushRegisterRequest(fcm)) }
                    }
                    // onLoggedIn runs only after the push registration attempt has ended, whether
                    // it succeeded or not.
                    onLoggedIn()
                }.onFailure {
                    // Only status 401 means wrong credentials; any other HTTP status and any
                    // non-HTTP error show the network message. For example, a 500 reply shows
                    // login_error_network.
                    error = if ((it as? HttpException)?.code() == 401) R.string.login_error_invalid
                    else R.string.login_error_network
                }
            }
        }) { Text(stringResource(R.string.login_button)) }
        TextButton(onClick = onForgotPassword) { Text(stringResource(R.string.login_forgot_password)) }
    }
}

@Composable
fun ForgotPasswordScreen(onBack: () -> Unit) {
    val app = LocalContext.current.applicationContext as ArgusApp
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<Int?>(null) }
    AuthForm(R.string.forgot_title, R.string.forgot_hint, message) {
        Field(R.string.login_email_label, email) { email = it }
        Button(onClick = {
            scope.launch {
                // Any reply that throws no exception shows forgot_success; every exception, HTTP
                // or not, shows the network message.
                message = runCatching { app.authApi.forgotPassword(body = ForgotPasswordRequest(email)) }
                    .fold({ R.string.forgot_success }, { R.string.login_error_network })
            }
        }) { Text(stringResource(R.string.forgot_submit)) }
        TextButton(onClick = onBack) { Text(stringResource(R.string.forgot_back_to_login)) }
    }
}

@Composable
fun ResetPasswordScreen(token: String, onBack: () -> Unit) {
    val app = LocalContext.current.applicationContext as ArgusApp
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<Int?>(null) }
    AuthForm(R.string.reset_title, R.string.reset_hint, message) {
        Field(R.string.reset_new_password, password, secret = true) { password = it }
        Field(R.string.reset_confirm_password, confirm, secret = true) { confirm = it }
        Button(onClick = {
            message = when {
                // Checked locally, in this order, before any request. "abc" typed twice gives
                // reset_too_short; "abcdefgh" against "abcdefgi" gives reset_mismatch, because the
                // mismatch check comes first.
                password != confirm -> R.string.reset_mismatch
                password.length < MIN_PASSWORD_LENGTH -> R.string.reset_too_short
                else -> null
            }
            if (message == null) scope.launch {
                message = runCatching { app.authApi.resetPassword(body = ResetPasswordRequest(token, password)) }
                    .fold({ R.string.reset_success }, {
                        // Any HTTP error status, whatever its code, shows the invalid-token
                        // message; other exceptions show the network message.
                        if (it is HttpException) R.string.reset_invalid_token else R.string.login_error_network
                    })
            }
        }) { Text(stringResource(R.string.reset_submit)) }
        TextButton(onClick = onBack) { Text(stringResource(R.string.forgot_back_to_login)) }
    }
}

/** Title, hint, the form's fields and buttons, and the message of the last attempt, if any. */
@Composable
private fun AuthForm(title: Int, hint: Int, message: Int?, content: @Composable ColumnScope.() -> Unit) {
    // The message sits between the hint and the fields in the primary color, so the same slot
    // shows both errors and success notes.
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(title), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(hint))
        message?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.primary) }
        content()
    }
}

/**
 * Internal so the device setup screen can reuse it; secret only masks the text on screen, and the
 * value passed to onChange stays plain.
 */
@Composable
internal fun Field(label: Int, value: String, secret: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value,
        onChange,
        Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
}
