package com.brisato.lib.core.base

import android.support.v4.app.Fragment

/**
 * Open support-library Fragment base; it adds no behaviour itself.
 */
open class BaseFragment : Fragment()
