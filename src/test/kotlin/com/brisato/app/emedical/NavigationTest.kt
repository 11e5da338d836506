/*
 * Drives MainActivity's drawer, toolbar items, web view client, back button and background timeout
 * under Robolectric, against the local MedinfoServer that Host starts. JUnit builds a new instance
 * for each test, so the property initializers launch a fresh app every time. Each test then reads
 * the URL the web view last loaded through its shadow. pick() and settle() act on the drawer as a
 * user would. comeBackAfter() reaches into the lifecycle callbacks that App registered, so the app
 * seems to have been away longer than it was.
 */
package com.brisato.app.emedical

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.webkit.CookieManager
import com.brisato.app.emedical.app.ActivityHelper
import com.brisato.app.emedical.app.App
import com.brisato.app.emedical.app.AppLifecycleHandler
import com.brisato.app.emedical.html.MainWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val main = Host.start()
    /**
     * Must follow Host.start(), which runs the splash screen that sets the config; the !! throws
     * if none was set.
     */
    private val config = App.instance.config!!
    private val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)!!
    private val menu = main.findViewById<NavigationView>(R.id.nav_view)!!.menu

    /**
     * Only loadUrl calls change this value; Host.visit plays a page load without calling loadUrl,
     * so it leaves the value as it was.
     */
    private fun loaded() = shadowOf(Host.webView(main)).lastLoadedUrl

    /** Picks an item of the drawer as the user does, with the drawer open. */
    private fun pick(id: Int) {
        // Opens without animation (false), so the drawer is open at once, and the check after
        // settle() shows that the pick itself closed it.
        drawer.openDrawer(GravityCompat.START, false)
        // True only if the menu holds an item with this id and its listener handled it; an item
        // missing from the current menu fails here.
        assertTrue(menu.performIdentifierAction(id, 0))
        settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
    }

    /** Runs the drawer's animation, as the phone's frames would. */
    private fun settle() = repeat(60) {
        // Sixty steps of 16 ms give about one second of Robolectric's clock. computeScroll on each
        // step moves the drawer's settle animation forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        drawer.computeScroll()
    }

    @Test
    fun webItemsOfTheDrawerAndToolbarLoadTheirPagesAndCloseTheDrawer() {
        // In the logged-out state each item should load appUrl + its page. With MedinfoServer's
        // config, for example, help gives appUrl + "/s/help". mapOf keeps this order, so the items
        // are picked one after another as written.
        val loggedOut = mapOf(R.id.submit_inquiry to config.pageSubmitInquiry, R.id.us_product to config.pageUsProduct,
            R.id.resources to config.pageResources, R.id.dossiers to config.pageDossiers,
            R.id.log_in to config.pageLogIn, R.id.register to config.pageRegister, R.id.search to config.pageSearch,
            R.id.help to config.pageHelp, R.id.live_chat to config.pageLiveChat, R.id.action_home to config.pageHome)
        for ((id, page) in loggedOut) {
            pick(id)
            assertEquals(config.appUrl + page, loaded())
        }
        // After this call, my_account and bookmarks must be in the menu; otherwise pick() fails on
        // its assertTrue.
        main.onPageFinished(true)
        for ((id, page) in mapOf(R.id.my_account to config.pageMyAccount, R.id.bookmarks to config.pageBookmarks)) {
            pick(id)
            assertEquals(config.appUrl + page, loaded())
        }
        for ((id, page) in mapOf(R.id.live_chat to config.pageLiveChat, R.id.action_home to config.pageHome)) {
            // The toolbar path gets only the item's id through a RoboMenuItem, and it must load
            // the same pages as the drawer does.
            assertTrue(main.onOptionsItemSelected(RoboMenuItem(id)))
            assertEquals(config.appUrl + page, loaded())
        }
    }

    @Test
    fun globalTermsAndPrivacyGoToTheBrowserAndTheScreenStays() {
        // The shadow application keeps a queue of the activities that were started;
        // nextStartedActivity takes the oldest one off that queue.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        for ((id, url) in listOf(R.id.global to config.globalUrl, R.id.terms to config.termsUrl,
                R.id.privacy to config.privacyUrl)) {
            pick(id)
            val intent = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
            // Opening an outside link must leave the home page that Host.start loaded and keep the
            // HTML fragment on screen.
            assertEquals(config.appUrl + config.pageHome, loaded())
            assertTrue(main.currentFragment === main.htmlFragment)
        }
    }

    @Test
    fun theDrawerShowsTheLoggedInMenuWhileTheSessionCookieIsSet() {
        // MedinfoServer sets a sid_Client cookie on the log-in page, so the client's page
        // callbacks should switch the drawer to the logged-in menu.
        Host.visit(main, config.appUrl + config.pageLogIn)
        assertNotNull(menu.findItem(R.id.log_out))
        assertNull(menu.findItem(R.id.log_in))

        // Robolectric's cookie store keeps a cookie that the log-out page expires; a phone's drops it.
        CookieManager.getInstance().removeAllCookies(null)
        // With no cookie left, the next finished page should bring back the logged-out menu.
        Host.visit(main, config.appUrl + config.pageHome)
        assertNotNull(menu.findItem(R.id.log_in))
        assertNull(menu.findItem(R.id.my_account))
    }

    @Test
    fun logOutLoadsTheLogOutPageAndClearsTheCookies() {
        Host.visit(main, config.appUrl + config.pageLogIn)
        // Checks the session cookie that Host.visit stored from the log-in response.
        assertTrue(MainWebView.isLoggedIn(null))

        pick(R.id.log_out)

        assertEquals(config.appUrl + config.pageLogOut, loaded())
        // The cookies may still be there right after the pick, so the test runs the looper until
        // they are gone (10 s at most) and does not assert at once.
        Host.idleUntil { !MainWebView.isLoggedIn(null) }
        assertNull(CookieManager.getInstance().getCookie(config.appUrl))
    }

    @Test
    fun inAppLinksGetTheMobileParameter() {
        val web = Host.webView(main)
        val client = shadowOf(web).webViewClient
        val help = config.appUrl + config.pageHelp

        // An in-app link is taken over (true) and loaded with mobile=1 added: "?" when the link
        // has no query, "&" after an existing one. For example, help?id=3 becomes
        // help?id=3&mobile=1.
        assertTrue(client.shouldOverrideUrlLoading(web, help))
        assertEquals("$help?mobile=1", loaded())
        assertTrue(client.shouldOverrideUrlLoading(web, "$help?id=3"))
        assertEquals("$help?id=3&mobile=1", loaded())

        // A link that already has mobile=1, and the global URL, are left to the web view (false),
        // and nothing new is loaded.
        for (link in listOf("$help?mobile=1&id=4", config.globalUrl!!)) {
            assertFalse(client.shouldOverrideUrlLoading(web, link))
            assertEquals("$help?id=3&mobile=1", loaded())
        }
    }

    @Test
    fun backClosesTheDrawerThenGoesBackInTheWebViewThenDoesTheDefault() {
        // The two visits around the pick give the shadow web view a history, so going back within
        // it is possible.
        Host.visit(main, config.appUrl + config.pageHome)
        pick(R.id.help)
        Host.visit(main, config.appUrl + config.pageHelp)
        drawer.openDrawer(GravityCompat.START, false)

        // First back: only the drawer closes, and goBack is not called.
        main.onBackPressed()
        settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertEquals(0, shadowOf(Host.webView(main)).goBackInvocations)

        // Second back: the web view goes back once.
        main.onBackPressed()
        assertEquals(1, shadowOf(Host.webView(main)).goBackInvocations)

        val entries = main.supportFragmentManager.backStackEntryCount
        // Third back: the web history is used up, so the default runs and pops one fragment
        // back-stack entry. idle() runs the pop, which is not carried out at once.
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(Host.webView(main)).goBackInvocations)
        assertEquals(entries - 1, main.supportFragmentManager.backStackEntryCount)

        // Back from Home to Contacts, and from there to the page before.
        pick(R.id.contacts)
        pick(R.id.action_home)
        // Each back is followed by idle() so that one fragment pop finishes before the next back
        // is pressed.
        repeat(2) {
            main.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A view means the HTML fragment is attached again after the two pops.
        assertNotNull(main.htmlFragment!!.view)
    }

    @Test
    fun afterFiveMinutesInTheBackgroundTheCookiesGoAndHomeLoads() {
        // Help is loaded first, so the short absence can be seen to keep that page.
        pick(R.id.help)
        Host.visit(main, config.appUrl + config.pageLogIn)

        // One second away: the current page and the session cookie stay.
        comeBackAfter(1000L)
        assertEquals(config.appUrl + config.pageHelp, loaded())
        assertTrue(MainWebView.isLoggedIn(null))

        // Just past ActivityHelper.TIMEOUT: home is loaded again and the session cookie is gone.
        comeBackAfter(ActivityHelper.TIMEOUT + 1000L)
        assertEquals(config.appUrl + config.pageHome, loaded())
        assertFalse(MainWebView.isLoggedIn(null))
    }

    /** Sends the app to the background and back, as if it had been away for the given time. */
    private fun comeBackAfter(away: Long) {
        // The ActivityHelper of the AppLifecycleHandler that App registered.
        val callbacks = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks")
        // Application keeps its registered callbacks in this private field, so reflection must
        // make it readable first.
        callbacks.isAccessible = true
        // first() throws if App registered no AppLifecycleHandler.
        val handler = (callbacks.get(App.instance) as List<*>).first { it is AppLifecycleHandler }!!
        val delegate = AppLifecycleHandler::class.java.getDeclaredField("delegate")
        delegate.isAccessible = true
        val helper = delegate.get(handler) as ActivityHelper

        Host.controller.pause().stop()
        // Between stop and restart, the helper's timer is moved back by away milliseconds. On
        // resume the app then counts that much more time away, with no real waiting.
        helper.timer -= away
        Host.controller.restart().resume()
    }
}
