/*
 * Open, empty AppCompatActivity base that adds no behavior, for other activities to extend.
 */
package com.brisato.lib.core.base

import android.support.v7.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
