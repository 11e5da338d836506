/*
 * Declares the Retrofit GET call that fetches a body from a full URL.
 */
package com.brisato.app.emedical.pdf

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface FileDownloadService {
    @GET
    fun downloadFile(@Url fileUrl: String): Call<ResponseBody>
}
