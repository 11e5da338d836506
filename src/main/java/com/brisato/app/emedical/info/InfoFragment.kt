/*
 * Builds the contact screen: a version label from build constants, two phone rows that open the
 * system dialer, and an email row with a set link color. The layout is inflated in onCreateView,
 * and all wiring happens in onViewCreated, where the views already exist.
 */
package com.brisato.app.emedical.info

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.brisato.app.emedical.BuildConfig
import com.brisato.app.emedical.MainFragment
import com.brisato.app.emedical.R

class InfoFragment : MainFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val currentVersion = BuildConfig.VERSION_NAME
        var hash = BuildConfig.GIT_SHA
        // GIT_SHA is empty in this build, so build is "3" and the label reads "App Version: 4.1 (3)".
        var build = if (TextUtils.isEmpty(hash)) BuildConfig.VERSION_BUILD else BuildConfig.VERSION_BUILD + "-"
        val tel1 = getString(R.string.Info_tel_1)
        view.findViewById<TextView>(R.id.version).text = "App Version: $currentVersion ($build)"

        // Only the first phone row gets its text set here. The second row keeps the text from the
        // layout and only gains a click handler, which reads its number when tapped.
        view.findViewById<TextView>(R.id.phone1).text = getString(R.string.Info_tel_format, tel1)
        view.findViewById<TextView>(R.id.phone1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openDial(tel1)
            }
        })

        view.findViewById<TextView>(R.id.phone2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openDial(getString(R.string.Info_tel_2))
            }
        })
        view.findViewById<TextView>(R.id.email).setLinkTextColor(Color.parseColor("#ff33b5e5"))
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed. If no app handles the intent, startActivity throws, and the error is only logged.
     */
    private fun openDial(tel1: String?) {
        try {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:" + tel1)
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("Dial", "Cannot dial: ", e)
        }
    }

    companion object {

        fun newInstance(): InfoFragment {
            return InfoFragment()
        }
    }

}
