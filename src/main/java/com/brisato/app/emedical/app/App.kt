/*
 * Application subclass that publishes itself through a static instance, builds Preferences in
 * onCreate and registers an AppLifecycleHandler that sees the lifecycle of every activity.
 */
package com.brisato.app.emedical.app

import android.content.res.Resources

import com.brisato.lib.core.base.BaseApp

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.StringWriter

class App : BaseApp() {

    companion object {
        lateinit var instance: App
            private set

        // Reads a single buffer (up to 1024 chars) from the raw resource
        private fun Resources.readRawFile(id: Int): String {

            val inputStream = openRawResource(id)

            val writer = StringWriter()
            val buffer = CharArray(1024)
            inputStream.use {
                val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))

                val n = reader.read(buffer)
                if (n != -1) {
                    writer.write(buffer, 0, n)
                }
            }

            return writer.toString()
        }
    }

    init {
        // instance is assigned in the constructor, ahead of onCreate, so reading App.instance
        // before the App object exists throws UninitializedPropertyAccessException.
        instance = this
    }

    lateinit var pref: Preferences

    /**
     * Starts out null, and MainFragment.onNavigationItemSelected returns false early while it is
     * null.
     */
    var config: AppConfig? = null

    override fun onCreate() {
        super.onCreate()

        pref = Preferences(this)

        registerActivityLifecycleCallbacks(AppLifecycleHandler())
    }
}
