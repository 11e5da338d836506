/*
 * Item entry named by its file's name, with isLogIn returning the stored login flag.
 */
package com.brisato.app.emedical.pdf

import java.io.File

data class OfflineItem(val file: File, val login: Boolean) : Item {
    override val name: String
        get() = file.name

    override fun isLogIn(): Boolean {
        return login
    }
}
