/*
 * Initialises AppData once per process, before any activity, service or receiver is created.
 */
package com.calteria.roast

import android.app.Application

/**
 * Sets the app's session and settings up before any screen starts.
 */
class RoastApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppData.init(this)
    }
}
