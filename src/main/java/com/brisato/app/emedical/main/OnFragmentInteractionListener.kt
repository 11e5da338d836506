/*
 * Host callbacks for fragments; MainActivity implements them to navigate, swap menus and open
 * PDFs.
 */
package com.brisato.app.emedical.main

import java.io.File

interface OnFragmentInteractionListener {
    fun onNavigationItemSelected(item: Int): Boolean
    fun onPageFinished(loggedIn: Boolean)
    fun selectDocument(file: File, visible: Boolean)
}
