/*
 * Retrofit interface that fetches the app config from a path made of a resource and a file name;
 * the caller supplies the base URL and the converter.
 */
package com.brisato.app.emedical.main

import com.brisato.app.emedical.app.AppConfig

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface ConfigService {

    @GET("/medinfo/resource/{resource}/{fileName}")
    fun getConfig(@Path("resource") resource: String, @Path("fileName") fileName: String): Call<AppConfig>

}
