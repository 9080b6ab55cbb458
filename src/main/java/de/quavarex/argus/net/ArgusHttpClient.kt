/*
 * Builds the single Retrofit instance used by the API interfaces. OkHttp adds auth through
 * AuthInterceptor, logs requests and enforces timeouts. Moshi, with Kotlin reflection support,
 * converts JSON bodies.
 */
package de.quavarex.argus.net

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

object ArgusHttpClient {

    const val BASE_URL = "https://app.service-host.example/api/"

    fun build(context: Context, authStorage: AuthStorage): Retrofit {
        val logging = HttpLoggingInterceptor().apply {
            // BASIC logs only the request line and the response status, size and duration, not
            // headers or bodies.
            level = HttpLoggingInterceptor.Level.BASIC
        }
        val okHttp = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(authStorage))
            .addInterceptor(logging)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()

        // The system property argus.baseUrl points the client at another server, such as the
        // backend stand-in in stubs/; BASE_URL stays the default.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("argus.baseUrl") ?: BASE_URL)
            .client(okHttp)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }
}
