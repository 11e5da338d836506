package com.brisato.app.emedical

import android.support.design.widget.NavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start by hand (README), not a test: SplashActivity under Robolectric, its host, against the
 * stand-in server, until MainActivity shows; then it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val main = Host.start()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        println("Web view: " + shadowOf(Host.webView(main)).lastLoadedUrl)
        println("Drawer: " + (0 until menu.size()).joinToString { menu.getItem(it).title })
    }
}
