/*
 * Persists driver and tracking values in a private shared-preferences file, one key per value,
 * with writes applied asynchronously. When a key is missing, the getters return a default: null
 * for the driver code, an empty string for the token, 0 for the times and -1 for the loads count.
 * The refresh worker reads the count and the alert time to decide whether to notify.
 */
package com.example.evdero

import android.content.Context

class ActiveLoadStore(context: Context) {

    private val prefs = context.getSharedPreferences("active_load", Context.MODE_PRIVATE)

    fun saveDriverCode(code: String) {
        prefs.edit().putString("driver_code", code).apply()
    }

    fun getDriverCode(): String? {
        return prefs.getString("driver_code", null)
    }

    fun saveActiveTrackingToken(token: String) {
        // The token is trimmed both when it is saved and when it is read, so callers never get
        // surrounding whitespace.
        prefs.edit().putString("active_tracking_token", token.trim()).apply()
    }

    fun getActiveTrackingToken(): String {
        return prefs.getString("active_tracking_token", "")?.trim().orEmpty()
    }

    fun clearActiveTrackingToken() {
        prefs.edit().remove("active_tracking_token").apply()
    }

    fun saveLastPointTime(time: Long) {
        prefs.edit().putLong("last_point_time", time).apply()
    }

    fun getLastPointTime(): Long {
        return prefs.getLong("last_point_time", 0L)
    }

    fun saveBatteryWarningDismissed(dismissed: Boolean) {
        prefs.edit().putBoolean("battery_warning_dismissed", dismissed).apply()
    }

    fun isBatteryWarningDismissed(): Boolean {
        return prefs.getBoolean("battery_warning_dismissed", false)
    }

    fun saveLastAlertTime(time: Long) {
        prefs.edit().putLong("last_alert_time", time).apply()
    }

    fun getLastAlertTime(): Long {
        return prefs.getLong("last_alert_time", 0L)
    }
    fun saveLastActiveLoadsCount(count: Int) {
        prefs.edit().putInt("last_active_loads_count", count).apply()
    }

    fun getLastActiveLoadsCount(): Int {
        // -1 marks that no count has been saved yet; the refresh worker treats any negative value
        // as its first run.
        return prefs.getInt("last_active_loads_count", -1)
    }
    fun clear() {
        // Removes every key in this file, including the driver code and the alert state, not only
        // the token.
        prefs.edit().clear().apply()
    }
}
