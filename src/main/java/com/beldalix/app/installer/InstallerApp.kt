/*
 * Creates the app-wide SharedPreferences in onCreate and exposes it through a companion property
 * that AdbClient reads its key pair from.
 */
package com.beldalix.app.installer

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

/** 进程级单例点：持有共享的 SharedPreferences。 */
class InstallerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences("installer", Context.MODE_PRIVATE)
    }

    companion object {
        /**
         * Reading this before onCreate has run throws, since it is lateinit.
         */
        lateinit var prefs: SharedPreferences
            private set
    }
}
