package com.brisato.app.emedical.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brisato.app.emedical.MainFragment
import com.brisato.app.emedical.R
import com.brisato.app.emedical.app.App

/**
 * Shown in place of a web page while offline. It re-selects its stored menu item once connectivity
 * returns.
 */
class EmptyFragment : MainFragment() {
    val receiver = NetworkChangeReceiver(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // register network broadcast receiver
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Registered on the host activity; onDestroy unregisters it from the same activity.
        activity?.registerReceiver(receiver, filter)
    }

    override fun onDestroy() {
        // unregistered broadcast receiver
        activity?.unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_no_connection, container, false)
    }

    class NetworkChangeReceiver(val fragment: EmptyFragment) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The broadcast also fires for changes that still leave no network, so isConnected is
            // checked before reselecting, and only while the fragment is added, not while it waits in
            // the back stack.
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
                if (fragment.isAdded && isConnected()) {
                    (fragment.activity as OnFragmentInteractionListener).onNavigationItemSelected(fragment.arguments?.getInt(ARG_PAGE_ID)
                            ?: throw NullPointerException())
                    // select the same item again after a delay, unless the activity is gone by then
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            (fragment.activity as? OnFragmentInteractionListener)?.onNavigationItemSelected(fragment.arguments?.getInt(ARG_PAGE_ID)
                                    ?: throw NullPointerException())
                        }
                    }, 10000)
                }
            }
        }

        companion object {
            /**
             * Counts a network that is still connecting as connected, which is looser than
             * SplashActivity's isConnected check.
             */
            fun isConnected(): Boolean {
                val connectivityManager = App.instance.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = connectivityManager.activeNetworkInfo
                return networkInfo != null && networkInfo.isConnectedOrConnecting
            }
        }

    }

    companion object {
        private const val ARG_PAGE_ID = "param1"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param fragmentId Fragment resource id.
         * @return A new instance of fragment EmptyFragment.
         */
        fun newInstance(fragmentId: Int): EmptyFragment {
            // fragmentId is the navigation item id; the receiver later passes it back to
            // onNavigationItemSelected.
            val fragment = EmptyFragment()
            val args = Bundle()
            args.putInt(ARG_PAGE_ID, fragmentId)
            fragment.arguments = args
            return fragment
        }
    }
}
