/*
 * Counts lifecycle events across all activities and passes them to ActivityHelper. The resumed and
 * paused counts decide foreground state, so the helper is told about each move into and out of the
 * foreground.
 */
package com.brisato.app.emedical.app

import android.app.Activity
import android.app.Application
import android.os.Bundle

class AppLifecycleHandler : Application.ActivityLifecycleCallbacks {

    private val delegate = ActivityHelper()

    /**
     * The counters only ever grow, and each state is read as the difference between a pair of
     * them.
     */
    private var created: Int = 0
    private var destroyed: Int = 0

    private var resumed: Int = 0
    private var paused: Int = 0

    private var started: Int = 0
    private var stopped: Int = 0

    fun isApplicationVisible(): Boolean {
        return started > stopped
    }

    fun isApplicationInForeground(): Boolean {
        return resumed > paused
    }

    fun isApplicationRunning(): Boolean {
        return created > destroyed
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        created++
    }

    override fun onActivityDestroyed(activity: Activity) {
        destroyed++
    }

    override fun onActivityResumed(activity: Activity) {
        resumed++

        if (isApplicationInForeground()) {
            delegate.toForeground(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        paused++

        if (!isApplicationInForeground()) {
            delegate.toBackground(activity)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        started++
    }

    override fun onActivityStopped(activity: Activity) {
        stopped++
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }
}
