package com.brisato.app.emedical

import android.content.Intent
import android.os.Looper
import android.support.v4.content.FileProvider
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
import java.time.Duration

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
        // Robolectric's clock stands still here, so the wait is counted in real sleeps: 10 s at most.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Runs the main looper for half a second of real time, for answers that leave nothing to wait for. */
    fun idleAWhile() = repeat(50) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }

    /** Runs the main looper for a second of Robolectric's clock, as the phone's frames would. */
    fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** The address of a server that has stopped: nothing answers there. */
    fun stoppedServerUrl(): String = MedinfoServer(0, Paths.get(".")).start().let { it.stop(); it.url() }

    /** Launches SplashActivity against the config server configUrl, then the MainActivity it starts. */
    fun start(configUrl: String = server.url()): MainActivity {
        System.setProperty("medinfo.config.url", configUrl)
        // Robolectric gives each test a new files folder; FileProvider keeps the folders it first saw.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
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

    /** The first TextView under a view that shows text, as the user finds it on the screen. */
    fun find(view: View, text: String): TextView? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }
}
