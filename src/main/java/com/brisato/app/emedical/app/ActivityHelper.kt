/*
 * Measures time spent in the background. When MainActivity comes back after more than TIMEOUT
 * milliseconds, it clears web cookies and sends the HTML fragment to home.
 */
package com.brisato.app.emedical.app

import android.app.Activity

import com.brisato.app.emedical.R
import com.brisato.app.emedical.html.MainWebView
import com.brisato.app.emedical.main.MainActivity
import com.brisato.app.emedical.main.SplashActivity

import java.util.Date

class ActivityHelper {

    var timer: Long = 0

    fun toForeground(it: Activity) {
        when (it) {
            is MainActivity -> {
                val now = Date().time
                // TIMEOUT is 300000 ms, so a pause at t=0 followed by a resume at 360000 resets,
                // while a resume at 200000 does not. Because timer starts at 0, the first resume
                // of MainActivity always resets.
                val stopped = now - timer > TIMEOUT
                if (stopped) {
                    MainWebView.clearCookies()
                    it.htmlFragment?.onNavigationItemSelected(R.id.action_home)
                }
                timer = now
            }
            else -> {
            }
        }
    }

    fun toBackground(it: Activity) {
        when (it) {
            is SplashActivity -> {
            }
            else -> timer = Date().time
        }
    }

    companion object {
        val TIMEOUT = 1000 * 60 * 5 // 5 Minutes timeout
    }
}
