/*
 * Turns one GET of the active-loads endpoint into an ActiveLoadsState, with parseActiveLoad
 * reading each element of the JSON array.
 */
package com.example.evdero

import com.example.fordrivers.network.RetrofitClient
import org.json.JSONArray

/**
 * Gets the active loads from the API. An HTTP failure or any exception gives Error, never throws.
 */
suspend fun fetchActiveLoads(): ActiveLoadsState {
    return try {
        val response = RetrofitClient.api.getActiveLoads()
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            // This return leaves the function from inside try. A non-2xx code or a missing body
            // becomes Error carrying the status, for example HTTP 503.
            return ActiveLoadsState.Error("HTTP ${response.code()}")
        }
        val arr = JSONArray(body.string())
        ActiveLoadsState.Success(List(arr.length()) { i -> parseActiveLoad(arr.getJSONObject(i)) })
    } catch (e: Exception) {
        ActiveLoadsState.Error(e.message ?: e.javaClass.simpleName)
    }
}
