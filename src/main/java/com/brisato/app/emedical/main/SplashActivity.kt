/*
 * Startup screen that fetches the app config, stores it in App.instance and the preferences cache,
 * then opens MainActivity and closes itself. When there is no connection, or the response fails or
 * is empty, it falls back to the cached config. With nothing cached it shows a dialog: Retry runs
 * the whole fetch again, and Exit closes the screen.
 */
package com.brisato.app.emedical.main

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v7.app.AlertDialog

import com.brisato.app.emedical.BuildConfig
import com.brisato.app.emedical.R
import com.brisato.app.emedical.app.App
import com.brisato.app.emedical.app.AppConfig
import com.brisato.lib.core.base.BaseActivity

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splashscreen)
        loadConfig()
    }

    private fun loadConfig() {
        // Skips the request entirely when offline and goes straight to the cache fallback.
        if (!isNetworkConnected()) {
            onFailed()
            return
        }

        // Logs headers and full bodies of every request and response.
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY

        val client = OkHttpClient.Builder()
                .addInterceptor(logging)

        val retrofit = Retrofit.Builder()
                // The setting medinfo.config.url points it at another server, such as a stand-in.
                .baseUrl(System.getProperty("medinfo.config.url", "https://app-config.example"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client.build())
                .build()
        val service = retrofit.create(ConfigService::class.java)
        // RESOURCE and CONFIG fill the two path segments. enqueue runs the call off the main
        // thread, and on Android Retrofit posts the callbacks back to it, so they can start
        // activities and show dialogs.
        service.getConfig(BuildConfig.RESOURCE, BuildConfig.CONFIG)
                .enqueue(object : Callback<AppConfig> {
                    // A non-2xx status leaves body() null, which is treated as a failure just like
                    // a network error.
                    override fun onResponse(call: Call<AppConfig>, response: Response<AppConfig>?) {
                        try {
                            val appConfig = response?.body()
                            if(appConfig != null){
                                onSuccess(appConfig)
                                return
                            }
                        } catch (e: Exception) {
                        }
                        onFailed()
                    }

                    override fun onFailure(call: Call<AppConfig>, t: Throwable) {
                        onFailed()
                    }

                })
    }

    /**
     * finish() only schedules the close, so the cache write after it still runs. A config that
     * came from the cache is written back unchanged.
     */
    private fun onSuccess(config: AppConfig) {
        App.instance.config = config
        startActivity(getIntent(this))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
        // cache config
        App.instance.pref.config = App.instance.config
    }

    /**
     * A failed fetch falls back to the last cached config; the dialog appears only when nothing is
     * cached and the user has not left the screen.
     */
    fun onFailed() {
        // read cache
        App.instance.pref.config?.let {
            onSuccess(it)
            return
        }
        if (!isFinishing) showAlertDialog().show()
    }

    /**
     * Retry dismisses the dialog and calls loadConfig again, which can end in a new dialog if that
     * attempt also fails.
     */
    private fun showAlertDialog(): AlertDialog {
        val view = layoutInflater.inflate(R.layout.alert_connection, null)
        return AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton("Retry") { di, i ->
                    di.dismiss()
                    loadConfig()
                }
                .setNegativeButton("Exit") { di, i ->
                    finish()
                    di.dismiss()
                }
                .create()
    }

    private fun isNetworkConnected(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo != null && cm.activeNetworkInfo.isConnected
    }

    companion object {

        fun getIntent(context: Context): Intent {
            return Intent(context, MainActivity::class.java)
        }
    }
}
