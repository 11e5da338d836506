/*
 * Default WebChromeClient with no overrides, set on HtmlFragment's WebView.
 */
package com.brisato.app.emedical.html

import android.webkit.WebChromeClient

class MainChromeView : WebChromeClient() {

}
