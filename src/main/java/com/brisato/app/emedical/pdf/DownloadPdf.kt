/*
 * Downloads a PDF with Retrofit and saves it under the app's offline folder. downloadPdf splits
 * the URL into a base and a file name, enqueues the request, and reports the outcome to the
 * HtmlFragment. It also turns the fragment's progress bar on and off. On success,
 * writeResponseBodyToDisk streams the body into the folder that getOfflineDir picks from the
 * public and logged-in flags.
 */
package com.brisato.app.emedical.pdf

import android.util.Log
import com.brisato.app.emedical.app.App
import com.brisato.app.emedical.html.HtmlFragment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DownloadPdf {
    companion object {
        const val TAG = "DownloadPdf"
        fun downloadPdf(url:String, listener:HtmlFragment, isLoggedIn:Boolean, isPublic:Boolean) {
            val sep: String = File.separator
            val c: Int = url.lastIndexOf(sep)
            if (c == -1 || c + 1 == url.length) {
                Log.e(TAG, "File download error: "+url)
                return
            }
            val baseUrl = url.substring(0, c + 1)
            // Non-public downloads all get the same fixed name, so each one overwrites the
            // previous file in the tmp folder.
            val fileName = if(isPublic) {
                url.substring(c + 1, url.length)
            } else {
                " "
            }
            val retrofit: Retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(baseUrl)
                .build()

            val downloadService: FileDownloadService =retrofit.create(FileDownloadService::class.java)

            listener.showProgressBar(true)
            // The full URL goes to the @Url parameter, and Retrofit uses an absolute @Url as
            // given, so the base URL only has to be valid.
            val call: Call<ResponseBody> = downloadService.downloadFile(url)
            call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>?
                ) {
                    // Hiding the progress bar first clears it on every outcome, including the
                    // early returns below.
                    onDone()
                    try {
                        if (response == null) {
                            listener.downloadError("File download error: no response.")
                            return
                        }

                        if (!response.isSuccessful) {
                            listener.downloadError("File download failed.\nServer response error:" +response.code())
                            return
                        }
                        val body: ResponseBody = response.body()!!
                        val file:File = writeResponseBodyToDisk(fileName, isLoggedIn, isPublic, body)
                        listener.pdfDownloaded(file, isPublic)
                    } catch (e: IOException) {
                        listener.downloadError("File download error: " + e.message)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable?) {
                    onDone()
                    listener.downloadError("File download error: " + t?.message)
                }

                private fun onDone() {
                    listener.showProgressBar(false)
                }
            })
        }

        /**
         * Copies the body in 4096-byte chunks into fileName inside the offline folder, overwriting
         * any file already there.
         */
        fun writeResponseBodyToDisk(
            fileName: String,
            isLoggedIn:Boolean,
            isPublic: Boolean,
            body: ResponseBody
        ): File {
            val offlineDir: File = getOfflineDir(isLoggedIn, isPublic)
            // Creates the folder and any missing parents. The result is not checked, so a failure
            // surfaces as an IOException from FileOutputStream.
            offlineDir.mkdirs()
            val file = File(offlineDir, fileName)
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {
                val buffer = ByteArray(4096)
                inputStream = body.byteStream()
                outputStream = FileOutputStream(file)
                while (true) {
                    val read = inputStream.read(buffer)

                    // read returns -1 only at end of stream; otherwise exactly the bytes read are
                    // written, which may be fewer than 4096.
                    if (read == -1) {
                        break
                    }
                    outputStream.write(buffer, 0, read)
                }

                outputStream.flush()

                return file
            } finally {
                inputStream?.close()
                outputStream?.close()
            }
        }
        /**
         * Not public gives offline/tmp, public and logged in gives offline/loggedin, and public
         * and logged out gives offline itself, which therefore also contains the other two as
         * subfolders.
         */
        fun getOfflineDir(isLoggedIn:Boolean, isPublic:Boolean):File {
            val str:String = App.instance.filesDir.absolutePath +
                    "/offline"+
                    if(!isPublic) "/tmp" else
                        if(isLoggedIn) "/loggedin" else ""
            return File(str)
        }
    }
}
