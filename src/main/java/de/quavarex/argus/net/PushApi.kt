/*
 * Declares Retrofit calls to push.php that register and unregister this device's FCM token. Both
 * send the same PushRegisterRequest body and select the operation through the "action" query
 * parameter's default value.
 */
package de.quavarex.argus.net

import de.quavarex.argus.net.models.PushRegisterRequest
import de.quavarex.argus.net.models.SimpleOkResponse
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface PushApi {
    @POST("push.php")
    suspend fun registerToken(
        @Query("action") action: String = "register-token",
        @Body body: PushRegisterRequest,
    ): SimpleOkResponse

    @POST("push.php")
    suspend fun unregisterToken(
        @Query("action") action: String = "unregister-token",
        @Body body: PushRegisterRequest,
    ): SimpleOkResponse
}
