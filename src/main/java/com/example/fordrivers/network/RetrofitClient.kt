/*
 * Caches one EvdeRoApi and rebuilds it whenever baseUrl has changed since the cached one was
 * built.
 */
package com.example.fordrivers.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    /**
     * The API server's address: the stub server in stubs/ on this machine unless the system
     * property evdero.api.url names another. Changing it makes api talk to the new address.
     */
    @Volatile
    var baseUrl: String = System.getProperty("evdero.api.url") ?: "http://127.0.0.1:8080/"

    /**
     * The cached API paired with the URL it was built for. It is read and written only inside the
     * synchronized getter.
     */
    private var client: Pair<String, EvdeRoApi>? = null

    val api: EvdeRoApi
        @Synchronized get() {
            // The volatile field is read once, so the comparison and the build use the same URL
            // even if another thread changes it meanwhile.
            val url = baseUrl
            client?.let { (builtFor, api) -> if (builtFor == url) return api }
            val api = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(EvdeRoApi::class.java)
            client = url to api
            return api
        }
}
