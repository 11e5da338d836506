/*
 * Base fragment for the main screens. It requires the host activity to implement
 * OnFragmentInteractionListener and keeps that listener only between onAttach and onDetach. It
 * handles three navigation items by opening a URL from App.instance.config in an external viewer.
 */
package com.brisato.app.emedical

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.brisato.app.emedical.app.App
import com.brisato.app.emedical.main.OnActivityInteractionListener
import com.brisato.app.emedical.main.OnFragmentInteractionListener
import com.brisato.lib.core.base.BaseFragment

open class MainFragment : BaseFragment(), OnActivityInteractionListener {

    protected var pageId: Int? = null
    protected var mListener: OnFragmentInteractionListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()

        mListener = null
    }

    override fun onNavigationItemSelected(itemId: Int?): Boolean {
        val appConfig = App.instance.config
        // A null item or a config that has not been loaded yet returns false and leaves pageId
        // unchanged.
        if (itemId == null || appConfig == null) {
            return false
        }

        // pageId is set before the match, so an id the when block does not handle is still stored
        // even though false is returned.
        pageId = itemId
        when (itemId) {
            R.id.global -> htmlView(appConfig.globalUrl)
            R.id.terms -> htmlView(appConfig.termsUrl)
            R.id.privacy -> htmlView(appConfig.privacyUrl)
            else -> return false
        }

        return true
    }

    private fun htmlView(url: String?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setPackage("com.android.chrome")
        // The first attempt starts a bare ACTION_VIEW intent. Only if that throws is the prepared
        // intent started through the context, with its package cleared, and a second failure is
        // dropped without notice.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (ignored: Exception) {
            try {
                intent.setPackage(null)
                context?.startActivity(intent)
            } catch (ignored: Exception) {
            }
        }
    }

    override fun onBackPressed(): Boolean {
        return false
    }
}
