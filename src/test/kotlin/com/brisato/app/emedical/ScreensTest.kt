/*
 * Checks the Contacts screen and the no-connection screen. The tests clear and restore the shadow
 * ConnectivityManager's active network and send CONNECTIVITY_ACTION broadcasts. After each step
 * frames() runs the fragment changes before currentFragment is checked.
 */
package com.brisato.app.emedical

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import com.brisato.app.emedical.app.App
import com.brisato.app.emedical.info.InfoFragment
import com.brisato.app.emedical.main.EmptyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val main = Host.start()
    private val config = App.instance.config!!
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun contactsShowTheVersionAndDialThePhoneNumbers() {
        main.onNavigationItemSelected(R.id.contacts)
        Host.frames()

        assertTrue(main.currentFragment is InfoFragment)
        assertEquals("App Version: 4.1 (3)", main.findViewById<TextView>(R.id.version).text.toString())
        assertEquals("Tel: +1 555 0100", main.findViewById<TextView>(R.id.phone1).text.toString())
        val email = main.findViewById<TextView>(R.id.email)
        // The email line must carry this link color and exactly one URL span.
        assertEquals(Color.parseColor("#ff33b5e5"), email.linkTextColors.defaultColor)
        assertEquals(1, email.urls.size)

        // A click on each phone line must start ACTION_DIAL with a tel: URI of its number.
        for ((phone, number) in listOf(R.id.phone1 to "+1 555 0100", R.id.phone2 to "+1 555 0101")) {
            main.findViewById<TextView>(phone).performClick()
            val intent = app.nextStartedActivity
            assertEquals(Intent.ACTION_DIAL, intent.action)
            assertEquals("tel:$number", intent.data.toString())
        }
    }

    @Test
    fun offlineAWebItemShowsNoConnectionUntilTheNetworkIsBack() {
        val cm = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Keeps the current network so it can be restored later.
        val network = cm.activeNetworkInfo
        // A null active network means no connection.
        shadowOf(cm).setActiveNetworkInfo(null)

        // A web item chosen while offline shows EmptyFragment with the no_connection text in place
        // of the page.
        main.onNavigationItemSelected(R.id.help)
        Host.frames()
        assertTrue(main.currentFragment is EmptyFragment)
        assertNotNull(Host.find(main.window.decorView, main.getString(R.string.no_connection)))

        // A broadcast while still offline keeps that screen.
        main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Host.frames()
        assertTrue(main.currentFragment is EmptyFragment)

        shadowOf(cm).setActiveNetworkInfo(network)
        // With the network back, the same broadcast should load Help in the HTML fragment.
        main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Host.frames()
        assertTrue(main.currentFragment === main.htmlFragment)
        val web = Host.webView(main)
        assertEquals(config.appUrl + config.pageHelp, shadowOf(web).lastLoadedUrl)

        web.loadUrl("about:blank")
        // After about:blank and ten seconds of the clock, the last loaded URL must still be the
        // Help page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(config.appUrl + config.pageHelp, shadowOf(web).lastLoadedUrl)

        // Once left, the no-connection screen no longer follows the network.
        main.onNavigationItemSelected(R.id.contacts)
        // This broadcast comes after the switch to Contacts, and Contacts must stay.
        main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Host.frames()
        assertTrue(main.currentFragment is InfoFragment)

        // The network comes back just before the app closes.
        shadowOf(cm).setActiveNetworkInfo(null)
        main.onNavigationItemSelected(R.id.help)
        Host.frames()
        shadowOf(cm).setActiveNetworkInfo(network)
        main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Host.frames()
        // The broadcast arrives just before the activity is destroyed. Running ten more seconds
        // afterwards must not throw.
        Host.controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    }
}
