/*
 * An empty FileProvider subclass, so all its behavior comes from FileProvider.
 */
package com.brisato.app.emedical.pdf

import android.support.v4.content.FileProvider

class GenericFileProvider: FileProvider()
{
}
