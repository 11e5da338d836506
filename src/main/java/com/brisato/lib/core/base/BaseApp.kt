/*
 * Open Application base that sets launchTime to epoch milliseconds in onCreate; before that,
 * launchTime reads 0.
 */
package com.brisato.lib.core.base

import android.app.Application

open class BaseApp : Application() {
    var launchTime = 0L

    override fun onCreate() {
        super.onCreate()

        launchTime = System.currentTimeMillis()
    }
}
