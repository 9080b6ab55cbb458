/*
 * Creates the app's shared auth storage and HTTP-backed APIs once per process and exposes them
 * through a static instance. onCreate publishes the instance, builds one Retrofit client around
 * AuthStorage, creates both API interfaces from it, then registers notification channels.
 */
package de.quavarex.argus

import android.app.Application
import de.quavarex.argus.fcm.NotificationHelper
import de.quavarex.argus.net.ArgusHttpClient
import de.quavarex.argus.net.AuthApi
import de.quavarex.argus.net.AuthStorage
import de.quavarex.argus.net.PushApi

class ArgusApp : Application() {

    companion object {
        /**
         * Reading instance or any lateinit field before onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        @Volatile
        lateinit var instance: ArgusApp
            private set
    }

    lateinit var authStorage: AuthStorage
        private set
    lateinit var authApi: AuthApi
        private set
    lateinit var pushApi: PushApi
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        authStorage = AuthStorage(applicationContext)
        val retrofit = ArgusHttpClient.build(applicationContext, authStorage)
        authApi = retrofit.create(AuthApi::class.java)
        // PushApi teilt denselben Retrofit-Client.
        pushApi = retrofit.create(PushApi::class.java)
        NotificationHelper.ensureChannels(this)
    }
}
