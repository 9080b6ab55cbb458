/*
 * Declares Retrofit calls to the single auth.php endpoint. Each method selects the server
 * operation through the "action" query parameter, whose default value callers normally leave
 * alone. Every call is a suspend function that returns the parsed body. Retrofit throws on non-2xx
 * responses and on network errors.
 */
package de.quavarex.argus.net

import de.quavarex.argus.net.models.AuthResponse
import de.quavarex.argus.net.models.CheckoutRequest
import de.quavarex.argus.net.models.CheckoutResponse
import de.quavarex.argus.net.models.ForgotPasswordRequest
import de.quavarex.argus.net.models.LoginRequest
import de.quavarex.argus.net.models.MeResponse
import de.quavarex.argus.net.models.ResetPasswordRequest
import de.quavarex.argus.net.models.SimpleOkResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthApi {

    @POST("auth.php")
    suspend fun login(
        @Query("action") action: String = "login",
        @Body body: LoginRequest,
    ): AuthResponse

    @GET("auth.php")
    suspend fun me(
        @Query("action") action: String = "me",
    ): MeResponse

    @POST("auth.php")
    suspend fun forgotPassword(
        @Query("action") action: String = "forgot-password",
        @Body body: ForgotPasswordRequest,
    ): SimpleOkResponse

    @POST("auth.php")
    suspend fun resetPassword(
        @Query("action") action: String = "reset-password",
        @Body body: ResetPasswordRequest,
    ): SimpleOkResponse

    /**
     * The subscription status is parsed into the same MeResponse shape as the "me" call.
     */
    @GET("auth.php")
    suspend fun subscription(
        @Query("action") action: String = "subscription",
    ): MeResponse

    @POST("auth.php")
    suspend fun subscriptionCheckout(
        @Query("action") action: String = "sub-checkout",
        @Body body: CheckoutRequest,
    ): CheckoutResponse

    /**
     * The portal call sends no body and reuses CheckoutResponse, the same response type as
     * checkout.
     */
    @POST("auth.php")
    suspend fun subscriptionPortal(
        @Query("action") action: String = "sub-portal",
    ): CheckoutResponse
}
