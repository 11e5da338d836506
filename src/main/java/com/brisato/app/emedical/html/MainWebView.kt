/*
 * Relays a WebView's page events to an HtmlFragment and decides which navigations the client
 * handles itself. Login state is inferred from whether the cookie for a URL contains LOGIN_COOKIE,
 * and clearCookies removes that cookie. PDF and FileDownload links go to DownloadPdf together with
 * the current login state. App pages missing the mobile parameter are reloaded with it. Requests
 * to FileDownload URLs also record their Referer in the shared searchUrl.
 */
package com.brisato.app.emedical.html

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brisato.app.emedical.app.App
import com.brisato.app.emedical.pdf.DownloadPdf

/**
 * This class is web client for mainFragment webview
 * It notifies the fragment that html page started loading or finished
 */
class MainWebView(val fragment: HtmlFragment) : WebViewClient() {

    companion object {
        /**
         * Shared across instances; holds the Referer of the latest FileDownload request and stays
         * empty until one is seen.
         */
        var searchUrl: String = ""
        /**
         * Read from the config on each access, so it is null until the config is loaded.
         */
        val baseUrl: String?
            get() = App.instance.config?.appUrl

        val LOGIN_COOKIE = "sid_Client"
        private val cookieUrl: String?
            get() = baseUrl + App.instance.config?.pageHome

        /**
         * Checks only that the cookie string contains the name; with a null url, the home page URL
         * is checked.
         */
        fun isLoggedIn(inUrl: String?): Boolean {
            val url = inUrl ?: cookieUrl
            val cookieString = CookieManager.getInstance().getCookie(url)
            return cookieString != null && cookieString.contains(LOGIN_COOKIE)
        }

        @TargetApi(21)
        fun clearCookies() {
            // Sets the login cookie to an empty value before removing all cookies; flush then
            // writes the cookie store to persistent storage.
            CookieManager.getInstance().setCookie(cookieUrl, LOGIN_COOKIE + "=")
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        }

    }


    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        fragment.onPageStarted()


    }

    /**
     * Login state is checked for the URL that just finished loading.
     */
    override fun onPageFinished(view: WebView, url: String) {
        fragment.onPageFinished(isLoggedIn(url))
    }

    override fun onLoadResource(view: WebView?, url: String?) {
    }


    @TargetApi(21)
    override
    fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest
    ): WebResourceResponse? {

        // Only observes requests: returning null lets the WebView load each resource normally, and
        // any exception while reading headers is swallowed.
        try {
            val aUrl = request.url.toString()
            if (aUrl.contains("servlet.FileDownload", true))
                for (key in request.requestHeaders.keys) {
                    // Header names are matched ignoring case, and only the first Referer found is
                    // kept.
                    if (key.compareTo("Referer", true) == 0) {
                        searchUrl = request.requestHeaders[key].toString()

                        break
                    }
                }
        } catch (ignored: Exception) {
        }
        return null
    }

    @TargetApi(21)
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        // Both overloads route through overrideWhenPdf; this one serves the API 21 request-object
        // form.
        val aUrl = request.url.toString()
        return overrideWhenPdf(view, aUrl)

    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        url: String
    ): Boolean {
        return overrideWhenPdf(view, url)
    }

    /**
     * PDF URLs are checked first, so a FileDownload URL ending in .pdf takes the first branch.
     * Both download branches, and a link that gets the mobile parameter, return true so the
     * WebView does not navigate to the URL it was given.
     */
    private fun overrideWhenPdf(view: WebView, url: String): Boolean {
        if (isPdfUrl(url)) {
            DownloadPdf.downloadPdf(
                url,
                fragment,
                isLoggedIn(null), true
            )
            return true
        } else if (isPdfFile(url)) {
            DownloadPdf.downloadPdf(
                url,
                fragment,
                isLoggedIn(null), false
            )
            return true
        } else {
            // Removing appUrl leaves the path checked below; a missing config gives empty strings,
            // so the whole URL is checked.
            val appurl = App.instance.config?.appUrl ?: ""
            val prefix = App.instance.config?.pagePrefix ?: ""
            val suffix = url.replace(appurl, "")

            // For example, with mobileParam m=1 and a suffix of pagePrefix followed by home, the
            // page is reloaded as url plus ?m=1, and a suffix that already has a query gets &m=1
            // instead. Suffixes that contain a dot, already carry the parameter, or lack the
            // prefix (compared ignoring case) are left to the WebView.
            if (suffix.indexOf('.') == -1 && suffix.indexOf(App.instance.config?.mobileParam!!) == -1 && suffix.startsWith(prefix, true)) {
                view.loadUrl(url + ((if (suffix.indexOf('?') == -1) "?" else "&") + App.instance.config?.mobileParam))
                return true
            }
            return false

        }
    }

    private fun isPdfUrl(aUrl: String): Boolean {
        // Compared ignoring case, so both .pdf and .PDF endings match.
        return aUrl.endsWith(".PDF", true)
    }

    private fun isPdfFile(aUrl: String): Boolean {
        return aUrl.contains("servlet.FileDownload", true)
    }
}
