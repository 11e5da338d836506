/*
 * Stores AppConfig in the default SharedPreferences as a Gson JSON string under the CONFIG key,
 * and parses it again with a new Gson on every read.
 */
package com.brisato.app.emedical.app

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.google.gson.Gson

private const val CONFIG = "CONFIG"

class Preferences(context: Context) {

    private val mSharedPreferences: SharedPreferences

    init {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    }

    var config: AppConfig?
        get() {
            val config = mSharedPreferences
                    .getString(CONFIG, null)
            return if (config != null) {
                Gson().fromJson<AppConfig>(config, AppConfig::class.java)
            } else null
        }
        set(config) {
            // Assigning null leaves any stored config in place, so this setter cannot clear a
            // config.
            if (config != null) {
                val json = Gson().toJson(config)
                mSharedPreferences.edit()
                    .putString(CONFIG, json).apply()
            }
        }
}
