/*
 * Hosts the navigation drawer and swaps one content area between fragments. A menu id goes through
 * selectFragment(Int): getFragment maps it to a fragment and records it in currentFragment, the
 * fragment is shown with a back-stack entry, and the id is then passed on to currentFragment.
 * Fragments call back through OnFragmentInteractionListener to navigate, switch the drawer menu
 * after a page loads and open PDFs.
 */
package com.brisato.app.emedical.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.content.FileProvider
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.view.Menu
import android.view.MenuItem

import com.brisato.app.emedical.MainFragment
import com.brisato.app.emedical.R
import com.brisato.app.emedical.html.HtmlFragment
import com.brisato.app.emedical.html.MainWebView
import com.brisato.app.emedical.info.InfoFragment
import com.brisato.app.emedical.pdf.OfflineDocsFragment
import com.brisato.lib.core.base.BaseActivity

import kotlinx.android.synthetic.main.activity_main.*

import java.io.File

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, OnFragmentInteractionListener {

    /**
     * Set only as a side effect of getFragment; back presses and selected ids are sent to it.
     */
    var currentFragment: MainFragment? = null
    /**
     * Each of these is created on first use and then reused; the no-connection placeholder is
     * never cached.
     */
    var htmlFragment: HtmlFragment? = null
    var infoFragment: InfoFragment? = null
    var offlineFragment: OfflineDocsFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)

        // action_home falls into getFragment's default branch, so the first screen is the web
        // fragment when online and the placeholder when offline.
        selectFragment(R.id.action_home)
    }

    /**
     * Order matters: an open drawer closes first, then the current fragment may consume the press,
     * and only then does the default pop a back-stack entry or close the activity.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        }else if (currentFragment != null && currentFragment!!.onBackPressed()) {
            //do nothing
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_home, R.id.live_chat -> {
                selectFragment(item.itemId)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        return onNavigationItemSelected(item.itemId)
    }

    /**
     * Also reached from fragments, for example when the placeholder reselects its page after the
     * network returns.
     */
    override fun onNavigationItemSelected(item: Int): Boolean {
        selectFragment(item)
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * For ids that map to no fragment, such as privacy, nothing is replaced, and the fragment
     * already on screen receives the id instead.
     */
    fun selectFragment(item: Int) {
        selectFragment(getFragment(item))
        currentFragment?.onNavigationItemSelected(item)
    }

    fun selectFragment(fragment: MainFragment?) {
        if (fragment == null) {
            return
        }
        // commitAllowingStateLoss lets this run after state is saved, for example from a delayed
        // network callback, where commit() would throw; a change made then can be lost on restore.
        supportFragmentManager.beginTransaction()
                .replace(R.id.content, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss()
    }

    fun getFragment(i: Int): MainFragment? {
        when (i) {
            R.id.global-> return null
            R.id.privacy-> return null
            R.id.terms-> return null
            R.id.contacts-> {
                if (infoFragment == null) {
                    infoFragment = InfoFragment.newInstance()
                }
                currentFragment = infoFragment
                return currentFragment
            }
            R.id.offline_documents-> {
                if (offlineFragment == null) {
                    offlineFragment = OfflineDocsFragment.newInstance()
                }
                currentFragment = offlineFragment
                return currentFragment
            }
            else-> {
                // When offline, a new placeholder is made each time and carries the id, so it can
                // reselect that page later. When online, the web fragment is built once with the
                // first id; later ids reuse it and reach it only through selectFragment(Int).
                if (!EmptyFragment.NetworkChangeReceiver.isConnected()) {
                    currentFragment = EmptyFragment.newInstance(i)
                } else {
                    if (htmlFragment == null) {
                        htmlFragment = HtmlFragment.newInstance(i)
                    }
                    currentFragment = htmlFragment
                }
                return currentFragment
            }
        }
    }

    override fun onPageFinished(loggedIn: Boolean) {
        if (loggedIn) {
            // inflateMenu adds to the existing items, so the menu is cleared first.
            nav_view.menu.clear()
            nav_view.inflateMenu(R.menu.activity_main_drawer_log_in)
        } else {
            nav_view.menu.clear()
            nav_view.inflateMenu(R.menu.activity_main_drawer)
        }
    }

    override fun selectDocument(file: File, visible: Boolean) {
        if (visible) {
            // Called only for its side effect of creating offlineFragment and making it current.
            getFragment(R.id.offline_documents)
            offlineFragment?.setOpenFile(file)
            selectFragment(offlineFragment)
        } else {
            startPdfViewer(this, file)
            // A pending search page is loaded once and then cleared, so a later document does not
            // reload it.
            if (htmlFragment != null && "" != MainWebView.searchUrl) {
                htmlFragment?.loadHtmlPage(MainWebView.searchUrl)
                MainWebView.searchUrl = ""
            }
        }
    }

    companion object {
        fun startPdfViewer(activity: Context?, file: File?) {
            if (file == null || activity == null) {
                return
            }
            try {
                // Fallback chain: view the file through a FileProvider URI with read access
                // granted, else open the viewer's store page through the market scheme, else
                // through the web. A failure of the last step is ignored.
                val intent = Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val uri = FileProvider.getUriForFile(activity, activity.packageName + ".package.name.provider", file)
                intent.setDataAndType(uri, "application/pdf")
                activity.startActivity(intent)
            } catch (e: Exception) {
                try {
                    val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.pdfviewer"))
                    activity.startActivity(marketIntent)
                } catch (e1: Exception) {
                    try {
                        val playStoreIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.pdfviewer"))
                        activity.startActivity(playStoreIntent)
                    } catch (e2: Exception) {
                    }
                }
            }
        }
    }
}
