/*
 * Tests how SplashActivity gets the config, in four cases. Online, the fetched config is kept in
 * App and its preferences, and the home page loads. If the fetch fails, the config cached in
 * preferences is used. If the splash screen is left before a failure, no dialog appears. With no
 * network and no cache, a dialog offers retry and exit. Each test sets the config URL through the
 * medinfo.config.url property before the splash screen starts.
 */
package com.brisato.app.emedical

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import com.brisato.app.emedical.app.App
import com.brisato.app.emedical.app.AppConfig
import com.brisato.app.emedical.main.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startOnlineSetsAndCachesTheServersConfigAndOpensTheHomePage() {
        val main = Host.start()

        val config = App.instance.config!!
        // MedinfoServer writes its own url() as appUrl in the config it serves.
        assertEquals(Host.server.url(), config.appUrl)
        // The copy cached in preferences must equal the config in use.
        assertEquals(config, App.instance.pref.config)
        assertEquals(config.appUrl + config.pageHome, shadowOf(Host.webView(main)).lastLoadedUrl)
    }

    @Test
    fun whenTheServerFailsTheCachedConfigOpensMainActivity() {
        // A stopped server makes the fetch fail, so this cached config with home at /s/help must
        // be used.
        val cached = AppConfig(appUrl = Host.server.url(), pageHome = "/s/help")
        App.instance.pref.config = cached
        val main = Host.start(Host.stoppedServerUrl())

        assertEquals(cached, App.instance.config)
        assertEquals(cached.appUrl + "/s/help", shadowOf(Host.webView(main)).lastLoadedUrl)
    }

    @Test
    fun leavingTheSplashScreenBeforeTheServerFailsShowsNoDialog() {
        // Port 0 gives a free port. The socket accepts a single connection and closes it without
        // an answer, so the fetch fails only after back was pressed.
        val server = ServerSocket(0)
        System.setProperty("medinfo.config.url", "http://127.0.0.1:${server.localPort}")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        splash.onBackPressed()
        server.use { it.accept().close() }
        // Gives the failure time to reach the main looper, where a dialog would be shown.
        Host.idleAWhile()
        assertTrue(splash.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun withNoNetworkAndNoCacheTheConnectionDialogOffersRetryAndExit() {
        val context = RuntimeEnvironment.getApplication()
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, and no config cached in this test.
        shadowOf(cm).setActiveNetworkInfo(null)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        // The dialog is already showing once setup() returns.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertNotNull(Host.find(dialog.window!!.decorView, context.getString(R.string.alert_connection)))

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val retried = ShadowDialog.getLatestDialog() as AlertDialog
        // Retry while still offline must close the first dialog and show a new one.
        assertTrue(retried !== dialog && retried.isShowing && !dialog.isShowing)

        retried.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The exit button finishes the splash screen.
        assertTrue(splash.isFinishing)
    }
}
