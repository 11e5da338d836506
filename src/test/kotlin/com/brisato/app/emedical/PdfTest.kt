/*
 * Tests PDF downloads and the offline documents screen against MedinfoServer. follow() passes a
 * link to the web view client and waits on the progress bar until the download ends. The checks
 * then read the saved file under filesDir/offline, the text on the screen, and the viewer intent
 * that assertViewerOpens expects through the FileProvider. save() writes files straight to that
 * folder, so the list, delete and no-viewer tests can run without downloading.
 */
package com.brisato.app.emedical

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.ProgressBar
import com.brisato.app.emedical.app.App
import com.brisato.app.emedical.html.MainWebView
import com.brisato.app.emedical.pdf.OfflineDocsFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfTest {
    private val main = Host.start()
    private val config = App.instance.config!!
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    private val web = Host.webView(main)
    private val client = shadowOf(web).webViewClient
    /**
     * These are the same bytes that MedinfoServer serves from this folder, so each saved download
     * can be compared byte for byte.
     */
    private val sample = File("../stubs/files/sample.pdf").readBytes()

    private fun screen(text: String) = Host.find(main.window.decorView, text)
    /**
     * follow() reads this bar's visibility: VISIBLE marks a download that has started, GONE one
     * that has ended.
     */
    private fun progress() = main.htmlFragment!!.view!!.findViewById<ProgressBar>(R.id.progressBar).visibility

    /** Follows a link as the web view does, and waits until the download ends. */
    private fun follow(link: String) {
        // True means the app took the link over. The bar must show at once, and the loop then
        // waits for it to hide, 10 s at most.
        assertTrue(client.shouldOverrideUrlLoading(web, link))
        assertEquals(View.VISIBLE, progress())
        Host.idleUntil { progress() == View.GONE }
    }

    /** Checks that the last intent opens offline/path in a PDF viewer through the FileProvider. */
    private fun assertViewerOpens(path: String) {
        val intent = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        // The path after offline/ mirrors the folder under filesDir/offline, e.g. loggedin/c.pdf
        // gives .../provider/offline/loggedin/c.pdf.
        assertEquals("content://com.brisato.app.emedical.package.name.provider/offline/$path", intent.dataString)
    }

    /** Goes to the home page and logs in there. */
    private fun logIn() {
        main.onNavigationItemSelected(R.id.action_home)
        // frames() runs the fragment change to home before the log-in visit sets the session
        // cookie.
        Host.frames()
        Host.visit(main, config.appUrl + config.pageLogIn)
    }

    private fun offline(name: String) = File(RuntimeEnvironment.getApplication().filesDir, "offline/$name")

    @Test
    fun aPdfLinkIsSavedOfflineAndOpensFromTheSnackbar() {
        // A download while logged out lands directly in offline/, under the file's own name.
        follow(config.appUrl + "/files/sample.pdf")
        assertArrayEquals(sample, offline("sample.pdf").readBytes())
        assertNotNull(screen("File downloaded to offline documents"))

        // The snackbar's Open action switches to the offline list and opens the saved file in a
        // viewer.
        screen("Open")!!.performClick()
        Host.frames()
        assertTrue(main.currentFragment is OfflineDocsFragment)
        assertViewerOpens("sample.pdf")

        logIn()
        follow(config.appUrl + "/files/sample.pdf")
        // The same link while logged in is saved under offline/loggedin/ instead.
        assertArrayEquals(sample, offline("loggedin/sample.pdf").readBytes())
    }

    @Test
    fun aFileDownloadOpensAtOnceAndTheRefererLoadsAgain() {
        val link = config.appUrl + "/servlet/servlet.FileDownload?file=sample"
        val referer = config.appUrl + config.pageResources
        // The client sees the FileDownload link as a request that is not for the main frame, with
        // a referer header, as a page's own request would be. The checks after follow() expect
        // that referer page to be loaded again.
        client.shouldInterceptRequest(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(link)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf("referer" to referer)
        })

        follow(link)

        // The saved file's name is not known in advance, so it is read from tmp/; single() fails
        // unless exactly one file is there.
        val saved = offline("tmp").listFiles()!!.single()
        assertArrayEquals(sample, saved.readBytes())
        // The name is percent-encoded in the content URI, so the check encodes it the same way.
        assertViewerOpens("tmp/" + Uri.encode(saved.name))
        assertEquals(referer, shadowOf(web).lastLoadedUrl)
        assertEquals("", MainWebView.searchUrl)
        assertTrue(main.currentFragment === main.htmlFragment)
    }

    @Test
    fun leavingThePageBeforeADownloadEndsKeepsTheAppRunning() {
        // For a good link and a 404 link in turn, the download starts and the page is left at once
        // for Contacts. executePendingTransactions swaps the fragment right away. idleAWhile then
        // lets the download end, since there is no progress bar left to wait on.
        for (link in listOf("/files/sample.pdf", "/files/missing.pdf")) {
            main.onNavigationItemSelected(R.id.action_home)
            Host.frames()
            val page = Host.webView(main)
            assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, config.appUrl + link))
            main.onNavigationItemSelected(R.id.contacts)
            main.supportFragmentManager.executePendingTransactions()
            Host.idleAWhile()
        }
        // The download whose page was left still completes and is saved.
        assertArrayEquals(sample, offline("sample.pdf").readBytes())
    }

    @Test
    fun aDownloadErrorShowsItsText() {
        follow(config.appUrl + "/files/missing.pdf")
        // A 404 answer shows the server's status code in the message.
        assertNotNull(screen("File download failed.\nServer response error:404"))

        val down = Host.stoppedServerUrl()
        follow("$down/files/sample.pdf")
        assertNotNull(screen("File download error: Failed to connect to /127.0.0.1:" + down.substringAfterLast(':')))
        // A failed download leaves no file behind.
        assertFalse(offline("sample.pdf").exists())
    }

    /** Opens Offline documents from another screen. */
    private fun showOfflineDocuments(): RecyclerView {
        // Going to Contacts first makes the offline list get built again from the files on disk
        // each time.
        main.onNavigationItemSelected(R.id.contacts)
        main.onNavigationItemSelected(R.id.offline_documents)
        Host.frames()
        return main.findViewById(R.id.recycler)
    }

    private fun rows(recycler: RecyclerView) =
        (recycler.adapter as OfflineDocsFragment.OfflineAdapter).items.map { it.name }

    /**
     * The row is the parent of the name's TextView; clicks and the delete button belong to it.
     */
    private fun row(recycler: RecyclerView, name: String) = Host.find(recycler, name)!!.parent as View

    private fun save(vararg names: String) = names.forEach {
        // mkdirs creates subfolders such as tmp/ and loggedin/ before writing.
        offline(it).parentFile!!.mkdirs()
        offline(it).writeBytes(sample)
    }

    @Test
    fun offlineDocumentsListsPublicAndWhileLoggedInPrivateFilesSorted() {
        var recycler = showOfflineDocuments()
        // With no files, the list is hidden and the empty view shows.
        assertEquals(View.GONE, recycler.visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.emptyView).visibility)

        save("b.pdf", "a.PDF", "notes.txt", "tmp/t.pdf", "loggedin/d.pdf", "loggedin/c.pdf")
        recycler = showOfflineDocuments()
        // Only .pdf files are listed, in any letter case; notes.txt and anything in tmp/ are not.
        // The order is by name, so a.PDF comes before b.pdf. The loggedin/ files stay hidden while
        // logged out.
        assertEquals(listOf("Public", "a.PDF", "b.pdf"), rows(recycler))

        logIn()
        recycler = showOfflineDocuments()
        // After log-in a "Private" header follows the public files, with the loggedin/ files
        // sorted under it.
        assertEquals(listOf("Public", "a.PDF", "b.pdf", "Private", "c.pdf", "d.pdf"), rows(recycler))
        assertEquals(View.VISIBLE, recycler.visibility)

        row(recycler, "c.pdf").performClick()
        assertViewerOpens("loggedin/c.pdf")
    }

    private fun delete(recycler: RecyclerView, name: String, button: Int) {
        row(recycler, name).findViewById<View>(R.id.delete).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotNull(Host.find(dialog.window!!.decorView, "Do you want to delete the file?"))
        dialog.getButton(button).performClick()
        // frames() lets the list update after the dialog closes.
        Host.frames()
    }

    @Test
    fun deletingRemovesTheFileItsRowAndTheLastRowsHeader() {
        save("a.pdf", "b.pdf", "loggedin/c.pdf")
        logIn()
        val recycler = showOfflineDocuments()

        // The negative button keeps both the file and its row.
        delete(recycler, "a.pdf", DialogInterface.BUTTON_NEGATIVE)
        assertTrue(offline("a.pdf").exists())
        assertEquals(listOf("Public", "a.pdf", "b.pdf", "Private", "c.pdf"), rows(recycler))

        delete(recycler, "c.pdf", DialogInterface.BUTTON_POSITIVE)
        assertFalse(offline("loggedin/c.pdf").exists())
        // Deleting the only private file also removes the "Private" header.
        assertEquals(listOf("Public", "a.pdf", "b.pdf"), rows(recycler))

        delete(recycler, "a.pdf", DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Public", "b.pdf"), rows(recycler))
        delete(recycler, "b.pdf", DialogInterface.BUTTON_POSITIVE)
        // When the last public file goes, its header goes too and the list is empty.
        assertEquals(emptyList<String>(), rows(recycler))
        assertEquals(View.GONE, recycler.visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun withNoPdfViewerTheStoreOrItsWebPageOpens() {
        save("a.pdf")
        // With checks on, an intent that no activity resolves throws, as on a phone.
        app.checkActivities(true)
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.pdfviewer"))
        val page = Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.pdfviewer"))
        val packages = shadowOf(main.packageManager)
        packages.addResolveInfoForIntent(page, ResolveInfo().apply { activityInfo = ActivityInfo().apply {
            packageName = "browser"; name = "Browser" }; isDefault = true })

        row(showOfflineDocuments(), "a.pdf").performClick()
        assertEquals(page.data, app.nextStartedActivity.data)

        packages.addResolveInfoForIntent(store, ResolveInfo().apply { activityInfo = ActivityInfo().apply {
            packageName = "store"; name = "Store" }; isDefault = true })
        row(showOfflineDocuments(), "a.pdf").performClick()
        assertEquals(store.data, app.nextStartedActivity.data)
        // Each click started exactly one activity, so nothing is left in the queue.
        assertNull(app.nextStartedActivity)
    }
}
