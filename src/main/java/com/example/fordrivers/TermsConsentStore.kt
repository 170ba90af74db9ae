/*
 * Records in its own preferences file whether the driver accepted the terms and when. accept
 * writes the flag, a timestamp and the three document addresses together, and reset erases them.
 */
package com.example.fordrivers

import android.content.Context

class TermsConsentStore(context: Context) {

    private val prefs = context.getSharedPreferences("evdero_terms_consent", Context.MODE_PRIVATE)

    val isAccepted: Boolean
        get() = prefs.getBoolean(KEY_ACCEPTED, false)

    /**
     * Reads 0 when consent was never given or after reset.
     */
    val acceptedAt: Long
        get() = prefs.getLong(KEY_ACCEPTED_AT, 0L)

    /**
     * One editor applies all five values, so they are written as one batch.
     */
    fun accept() {
        prefs.edit()
            .putBoolean(KEY_ACCEPTED, true)
            .putLong(KEY_ACCEPTED_AT, System.currentTimeMillis())
            .putString(KEY_TERMS_URL, TERMS_URL)
            .putString(KEY_PRIVACY_URL, PRIVACY_URL)
            .putString(KEY_LOCATION_CONSENT_URL, LOCATION_CONSENT_URL)
            .apply()
    }

    fun reset() {
        // Clears the whole file, so isAccepted reads false again.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val KEY_ACCEPTED = "terms_accepted"
        private const val KEY_ACCEPTED_AT = "terms_accepted_at"
        private const val KEY_TERMS_URL = "terms_url"
        private const val KEY_PRIVACY_URL = "privacy_url"
        private const val KEY_LOCATION_CONSENT_URL = "location_consent_url"

        const val TERMS_URL = "https://cargo-site.example/terms/"
        const val PRIVACY_URL = "https://cargo-site.example/privacy/"
        const val LOCATION_CONSENT_URL = "https://cargo-site.example/location-consent/"
    }
}
