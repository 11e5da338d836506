package com.brisato.lib.core.base

import android.support.v4.app.Fragment
import android.view.View

/**
 * Open support-library Fragment base.
 */
open class BaseFragment : Fragment() {
    /**
     * The fragment's view; support-fragment 28.0.0 lacks this member of later versions.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
}
