/*
 * Item entry named by its title, with isLogIn returning the stored login flag.
 */
package com.brisato.app.emedical.pdf

data class OfflineHeader(val title: String, val login: Boolean) : Item {
    override val name: String
        get() = title

    override fun isLogIn(): Boolean {
        return login
    }
}
