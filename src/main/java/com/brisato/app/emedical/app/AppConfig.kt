/*
 * Holds the app's page paths and external URLs as nullable strings. Because every parameter has a
 * default, Kotlin generates a no-argument constructor, so Gson in Preferences can deserialize
 * stored JSON and leave missing fields null.
 */
package com.brisato.app.emedical.app

data class AppConfig(
        val pageSubmitInquiry: String? = null,
        val privacyUrl: String? = null,
        val pageLogOut: String? = null,
        val pageUsProduct: String? = null,
        val pageDossiers: String? = null,
        val pageHelp: String? = null,
        val pageResources: String? = null,
        val appUrl: String? = null,
        val pageSearch: String? = null,
        val pageLiveChat: String? = null,
        val pageRegister: String? = null,
        val pageBookmarks: String? = null,
        val globalUrl: String? = null,
        val termsUrl: String? = null,
        val pageHome: String? = null,
        val pageLogIn: String? = null,
        val pageMyAccount: String? = null,
        val mobileParam: String? = null,
        val pagePrefix: String? = null
)
