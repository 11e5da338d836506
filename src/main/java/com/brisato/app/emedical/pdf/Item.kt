/*
 * Shared row type for offline list headers and PDF entries.
 */
package com.brisato.app.emedical.pdf

interface Item {
    val name: String
    fun isLogIn(): Boolean
}
