package de.quavarex.argus.net.models

/** Request and response bodies of auth.php and push.php, read and written by Moshi. */
data class User(val email: String)

data class LoginRequest(val email: String, val password: String)

data class AuthResponse(val token: String, val user: User)

/** The answer of me and subscription; subscription is the account's plan, null without one. */
data class MeResponse(val user: User, val subscription: String? = null)

data class ForgotPasswordRequest(val email: String)

data class ResetPasswordRequest(val token: String, val password: String)

data class SimpleOkResponse(val ok: Boolean)

data class CheckoutRequest(val plan: String)

data class CheckoutResponse(val url: String)

data class PushRegisterRequest(val token: String)
