/*
 * Back-press and menu-selection calls a fragment can receive from its host.
 */
package com.brisato.app.emedical.main

interface OnActivityInteractionListener {
    fun onBackPressed(): Boolean
    fun onNavigationItemSelected(item: Int?): Boolean
}
