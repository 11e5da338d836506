package com.brisato.app.emedical

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import com.brisato.app.emedical.main.MainActivity
import com.brisato.app.emedical.main.SplashActivity
import medinfo.MedinfoServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Paths

/**
 * Plays the phone's part around the app under Robolectric: the stand-in server, the main looper, and the
 * activities that the app starts.
 */
object Host {
    val server: MedinfoServer by lazy { MedinfoServer(0, Paths.get("../stubs/files")).start() }

    /** The MainActivity that start() launched, to pause and resume it. */
    lateinit var controller: ActivityController<MainActivity>

    /** Runs the main looper, as the phone would, until done() holds. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Launches SplashActivity against the config server configUrl, then the MainActivity it starts. */
    fun start(configUrl: String = server.url()): MainActivity {
        System.setProperty("medinfo.config.url", configUrl)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var intent: Intent? = null
        idleUntil {
            intent = shadowOf(splash).nextStartedActivity
            intent != null
        }
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return controller.get()
    }

    fun webView(main: MainActivity): WebView = main.htmlFragment!!.view!!.findViewById(R.id.webview)

    /** Plays the web view's part in loading url: fetches it, keeps its cookie and history, tells the app's client. */
    fun visit(main: MainActivity, url: String) {
        val web = webView(main)
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.getHeaderField("Set-Cookie")?.let { CookieManager.getInstance().setCookie(url, it) }
        connection.inputStream.close()
        shadowOf(web).pushEntryToHistory(url)
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        shadowOf(web).webViewClient.onPageFinished(web, url)
    }

    /** The texts of all the TextViews under a view. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
