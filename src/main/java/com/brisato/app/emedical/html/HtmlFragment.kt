/*
 * Shows app pages in a single WebView, choosing each page's URL from a navigation item id and the
 * app config. newInstance stores the starting id in the arguments, onCreate copies it into pageId,
 * and onViewCreated configures the WebView with MainWebView and MainChromeView before loading that
 * page through onNavigationItemSelected. MainWebView reports page start and finish back to
 * onPageStarted and onPageFinished, which toggle the progress bar and forward the login state to
 * mListener. pdfDownloaded and downloadError report download results through a Snackbar or
 * mListener. Methods other than the lifecycle ones find views through the fragment's current view,
 * so they do nothing when it is gone.
 */
package com.brisato.app.emedical.html

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import com.brisato.app.emedical.MainFragment
import com.brisato.app.emedical.R
import com.brisato.app.emedical.app.App
import java.io.File

/**
 * A simple [Fragment] subclass that contains a web page.
 * Use the [HtmlFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class HtmlFragment : MainFragment() {
    companion object {

        private const val ARG_PAGE_ID = "param1"
        /**
         * Stores the id in the arguments Bundle so it survives fragment recreation; onCreate reads
         * it back into pageId.
         */
        fun newInstance(pageId: Int): HtmlFragment {
            val fragment = HtmlFragment()
            val args = Bundle()
            args.putInt(ARG_PAGE_ID, pageId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_html, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fills pageId only while it is still null, so a value already set is kept; if the key is
        // absent, getInt returns 0.
        if (pageId == null)
            arguments?.let {
                pageId = it.getInt(ARG_PAGE_ID)
            }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<WebView>(R.id.webview).apply {
            // Passing this fragment lets MainWebView report page start and finish back here and
            // hand the fragment to DownloadPdf.
            webViewClient = MainWebView(this@HtmlFragment)
            webChromeClient = MainChromeView()
            settings.loadsImagesAutomatically = true
            settings.javaScriptEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.supportMultipleWindows()
            settings.supportZoom()
            settings.domStorageEnabled = true
            settings.allowUniversalAccessFromFileURLs = false
            setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        }
        // Loads the page for pageId now that the WebView exists; a null pageId makes
        // onNavigationItemSelected return false, and nothing loads.
        onNavigationItemSelected(pageId)

    }


    /**
     * Maps a menu id to a config page appended to MainWebView.baseUrl and loads it. Returns false
     * with no load when the id or the App config is null, true for a handled id, and the
     * superclass result otherwise.
     */
    override fun onNavigationItemSelected(item: Int?): Boolean {
        val config = App.instance.config

        if (item == null || config == null) {
            return false
        }

        // Recorded before matching, so an id passed on to the superclass also becomes the current
        // pageId.
        pageId = item
        if (item == R.id.action_home) {
            loadHtmlPage(MainWebView.baseUrl + config.pageHome)
        } else if (item == R.id.submit_inquiry) {
            loadHtmlPage(MainWebView.baseUrl + config.pageSubmitInquiry)
        } else if (item == R.id.us_product) {
            loadHtmlPage(MainWebView.baseUrl + config.pageUsProduct)
        } else if (item == R.id.resources) {
            loadHtmlPage(MainWebView.baseUrl + config.pageResources)
        } else if (item == R.id.dossiers) {
            loadHtmlPage(MainWebView.baseUrl + config.pageDossiers)
        } else if (item == R.id.log_in) {
            loadHtmlPage(MainWebView.baseUrl + config.pageLogIn)
        } else if (item == R.id.log_out) {
            loadHtmlPage(MainWebView.baseUrl + config.pageLogOut)
            // The logout page load is requested first; cookie clearing then runs on a new thread,
            // off the caller's thread.
            Thread(Runnable {
                MainWebView.clearCookies()
            }).start()
        } else if (item == R.id.register) {
            loadHtmlPage(MainWebView.baseUrl + config.pageRegister)
        } else if (item == R.id.search) {
            loadHtmlPage(MainWebView.baseUrl + config.pageSearch)
        } else if (item == R.id.my_account) {
            loadHtmlPage(MainWebView.baseUrl + config.pageMyAccount)
        } else if (item == R.id.bookmarks) {
            loadHtmlPage(MainWebView.baseUrl + config.pageBookmarks)
        } else if (item == R.id.help) {
            loadHtmlPage(MainWebView.baseUrl + config.pageHelp)
        } else if (item == R.id.live_chat) {
            loadHtmlPage(MainWebView.baseUrl + config.pageLiveChat)
        } else {
            return super.onNavigationItemSelected(item)
        }
        return true
    }


    /**
     * Loads only while the fragment's view exists; before it, onViewCreated loads pageId.
     */
    fun loadHtmlPage(url: String) {
        val view = view?.findViewById<WebView>(R.id.webview)
        view?.loadUrl(url)
    }


    /**
     * Returns true when the WebView consumed Back by going to its previous page, and false when it
     * has no history, or the fragment's view is gone, so the caller handles Back.
     */
    override fun onBackPressed(): Boolean {
        val view = view?.findViewById<WebView>(R.id.webview)
        if (view != null && view.canGoBack()) {
            view.goBack()
            return true
        }
        return false
    }


    /**
     * Hides the progress bar and forwards the login state that MainWebView computed from cookies
     * for the finished URL.
     */
    fun onPageFinished(loggedIn: Boolean) {
        showProgressBar(false)
        mListener?.onPageFinished(loggedIn)
    }

    fun onPageStarted() {
        showProgressBar(true)
    }

    /**
     * A missing view or progress bar is ignored.
     */
    fun showProgressBar(visible: Boolean) {
        val progressBar = view?.findViewById<ProgressBar>(R.id.progressBar)
        if (progressBar != null) {
            progressBar.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * When visible is true, a Snackbar offers an Open action that calls selectDocument; when
     * false, the document is selected straight away. A null file or missing view does nothing.
     */
    fun pdfDownloaded(file: File?, visible: Boolean) {
        if (file != null && view != null) {
            if (visible) {
                // lateinit lets the click listener refer to the Snackbar it belongs to, because
                // the variable is assigned only after make and setAction return.
                lateinit var snackbar: Snackbar
                snackbar =
                    Snackbar.make(view!!, "File downloaded to offline documents", Snackbar.LENGTH_LONG)
                        .setAction("Open", object : View.OnClickListener {
                            override fun onClick(v: View) {
                                mListener?.selectDocument(file, visible)
                                snackbar.dismiss()
                            }
                        })
                        .setDuration(Snackbar.LENGTH_LONG)

                snackbar.show()
            } else
                mListener?.selectDocument(file, visible)
        }

    }

    /**
     * Does nothing when the view is gone, as after the user has left the page.
     */
    fun downloadError(text: String) {
        // Declared before assignment so that the Ok action can dismiss this same Snackbar.
        lateinit var snackbar: Snackbar
        snackbar =
            Snackbar.make(view ?: return, text, Snackbar.LENGTH_LONG)
                .setAction("Ok", object : View.OnClickListener {
                    override fun onClick(v: View) {
                        snackbar.dismiss()
                    }
                })

                .setDuration(Snackbar.LENGTH_LONG)

        snackbar.show()
    }


}
