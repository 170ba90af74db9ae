/*
 * Tracks the device location for one active driver token and sends accepted fixes to the server.
 * Setting a token through switchToken stops any running updates, bumps a generation counter, then
 * asks for one high-accuracy fix and starts periodic updates. Each fix goes through
 * handleLocation, which drops it if the token or generation changed since the request was made, or
 * if it fails the quality checks. Fixes that pass are sent on an IO coroutine under a mutex that
 * checks token and generation again, allows at most one point per 30 minutes, and records the last
 * point only after the server accepts it.
 */
package com.example.evdero

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

import com.example.fordrivers.TrackMode
import com.example.fordrivers.network.RetrofitClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import online.evdero.app.R

/**
 * scope runs every send; onNeedPermission is invoked whenever a start is attempted without fine
 * location permission, and startIfPossible must be called again once it is granted.
 */
class DriverLocationTracker(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onNeedPermission: () -> Unit
) {

    /**
     * One client serves both the one-shot fix and the periodic updates.
     */
    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)
    /**
     * The same id is used to show and to cancel the ongoing notification, so both refer to the
     * same entry.
     */
    private val trackingNotificationId = 1001

    private val trackingChannelId = "tracking_status_channel"
    /**
     * Kept so stopInternal can unregister exactly the callback that was registered; it is null
     * whenever no periodic updates are running.
     */
    private var locationCallback: LocationCallback? = null
    /**
     * Guards startIfPossible against registering a second callback for the same token; every stop
     * path resets it to false.
     */
    private var hasStartedTracking = false
    /**
     * Written on the caller's thread and read from the IO send coroutine, hence the volatile
     * field.
     */
    @Volatile
    private var activeToken = ""


    // Generation защищает от старых GPS/network callback после переключения логиста.
    @Volatile
    private var tokenGeneration: Long = 0L

    // One send at a time, so the throttle below sees the result of the send before it.
    private val sendMutex = Mutex()

    /**
     * Zero means nothing has been sent for the current token, which lets the first point bypass
     * the throttle.
     */
    private var lastSentAtMs = 0L
    /**
     * These coordinates and lastSentAtMs are written only inside sendMutex after a successful
     * send, and switchToken clears them.
     */
    private var lastSentLat: Double? = null
    private var lastSentLon: Double? = null

    /**
     * Minimum gap between two sent points; a fix arriving sooner is dropped, not queued.
     */
    private val minSendIntervalMs = 30 * 60 * 1000L
    private val duplicateDistanceMeters = 80.0

    /**
     * Periodic updates are requested hourly but may arrive as often as every 30 minutes, which
     * matches the send throttle.
     */
    private val updateIntervalMs = 60 * 60 * 1000L
    private val minUpdateIntervalMs = 30 * 60 * 1000L

    /**
     * A fix older than 2 minutes or with accuracy worse than 300 m is rejected in
     * isLocationGoodEnough.
     */
    private val maxLocationAgeMs = 2 * 60 * 1000L
    private val maxAccuracyMeters = 300f

    fun applyToken(token: String) {
        switchToken(token)
    }

    /**
     * Re-applying the same token still stops and restarts tracking and resets the throttle,
     * because no comparison with the old token is made.
     */
    fun switchToken(token: String) {
        val clean = token.trim()
        val old = activeToken.trim()

        log("SWITCH TOKEN old=[${maskToken(old)}] new=[${maskToken(clean)}]")

        // Updates are unregistered before the generation changes, so no new periodic callback can
        // arrive under the old registration.
        stopInternal("switch_token")

        // Any one-shot fix or send launched before this point now carries a stale generation and
        // is skipped when it arrives.
        tokenGeneration += 1L

        // A blank token leaves the tracker stopped; nothing starts until a non-blank token is
        // applied.
        if (clean.isBlank()) {
            activeToken = ""
            hasStartedTracking = false
            log("SWITCH TOKEN STOP - new token blank")
            return
        }

        activeToken = clean
        hasStartedTracking = false

        // The throttle state is reset so the new token's first accepted fix is sent at once
        // instead of waiting out the previous token's 30 minutes.
        lastSentLat = null
        lastSentLon = null
        lastSentAtMs = 0L

        log("OLD TOKEN CLEARED / NEW TOKEN APPLIED generation=$tokenGeneration")

        startIfPossible()
    }

    /**
     * Acts like switching to a blank token, but it does not call startIfPossible.
     */
    fun clearToken() {
        log("CLEAR TOKEN old=[${maskToken(activeToken)}]")

        stopInternal("clear_token")
        tokenGeneration += 1L
        activeToken = ""
        hasStartedTracking = false
    }

    /**
     * Checks run in order: blank token, then permission, then the already-started flag. A missing
     * permission returns before the flag is set, so a later call can still start.
     */
    fun startIfPossible() {
        val token = activeToken.trim()
        val generation = tokenGeneration

        log("startIfPossible token=[${maskToken(token)}] started=$hasStartedTracking generation=$generation")

        if (token.isBlank()) {
            log("START BLOCKED - token is blank")
            return
        }

        if (!hasFineLocationPermission()) {
            log("REQUEST permission")
            onNeedPermission()
            return
        }

        if (hasStartedTracking) {
            log("START SKIP - already started for token=[${maskToken(token)}]")
            return
        }

        // The flag is set before the requests are made, so a repeated call skips them even while
        // the first fix is still pending.
        hasStartedTracking = true
        // The one-shot fix gives a point right away; the periodic request alone could take up to
        // an hour to deliver its first update.
        requestFreshLocationOnce(token = token, generation = generation)
        startLocationUpdates(token = token, generation = generation)
    }

    /**
     * Stops updates but keeps the token, so startIfPossible can restart tracking under the new
     * generation.
     */
    fun stop() {
        stopInternal("manual_stop")
        // Invalidates a fix or send still pending from before the stop.
        tokenGeneration += 1L
    }

    /**
     * Works when nothing is registered: it then only logs. Whatever the path, it leaves the
     * callback null and the started flag false.
     */
    private fun stopInternal(reason: String) {
        locationCallback?.let { callback ->
            fusedLocationClient.removeLocationUpdates(callback)
            log("STOP LOCATION UPDATES reason=$reason")
        } ?: run {
            log("STOP LOCATION UPDATES reason=$reason callback=null")
        }

        locationCallback = null
        hasStartedTracking = false
    }

    private fun hasFineLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The token and generation are captured now and compared later in handleLocation, so a result
     * that arrives after a switch is ignored.
     */
    private fun requestFreshLocationOnce(token: String, generation: Long) {
        if (!hasFineLocationPermission()) {
            log("FRESH LOCATION STOP - no permission")
            return
        }

        log("FRESH LOCATION REQUESTED token=[${maskToken(token)}] generation=$generation")

        val cts = CancellationTokenSource()

        fusedLocationClient
            .getCurrentLocation(
                Priority.PRIORITY_HIGH_ACCURACY,
                cts.token
            )
            .addOnSuccessListener { location: Location? ->
                if (location == null) {
                    // A null result is only logged; the periodic updates still run.
                    log("FRESH LOCATION NULL")
                } else {
                    handleLocation(
                        source = "FRESH",
                        callbackToken = token,
                        callbackGeneration = generation,
                        location = location
                    )
                }
            }
            .addOnFailureListener { e: Exception ->
                log("FRESH LOCATION ERROR ${e.message}")
            }
    }

    /**
     * Callbacks run on the main looper and carry the token and generation from registration time.
     */
    private fun startLocationUpdates(token: String, generation: Long) {
        if (!hasFineLocationPermission()) {
            log("startLocationUpdates STOP - no permission")
            return
        }

        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            updateIntervalMs
        )
            .setMinUpdateIntervalMillis(minUpdateIntervalMs)
            .setWaitForAccurateLocation(true)
            .build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // When a batch delivers several fixes, only the most recent one is handled.
                val location = result.lastLocation
                if (location == null) {
                    log("PERIODIC LOCATION NULL")
                    return
                }

                handleLocation(
                    source = "PERIODIC",
                    callbackToken = token,
                    callbackGeneration = generation,
                    location = location
                )
            }
        }

        // Stored before the request is made, so a stop that follows can always find and remove it.
        locationCallback = callback

        log("REQUEST LOCATION UPDATES STARTED token=[${maskToken(token)}] intervalMs=$updateIntervalMs generation=$generation")

        fusedLocationClient.requestLocationUpdates(
            request,
            callback,
            Looper.getMainLooper()
        )
    }

    /**
     * Common entry for one-shot and periodic fixes. It compares the captured token and generation
     * with the current ones and then applies the quality checks before handing the fix to the send
     * path.
     */
    private fun handleLocation(
        source: String,
        callbackToken: String,
        callbackGeneration: Long,
        location: Location
    ) {
        val currentToken = activeToken.trim()
        val currentGeneration = tokenGeneration
        val ageMs = getLocationAgeMs(location)

        log(
            "$source LOCATION " +
                    "lat=${location.latitude} " +
                    "lon=${location.longitude} " +
                    "accuracy=${location.accuracy} " +
                    "ageMs=$ageMs " +
                    "callbackToken=[${maskToken(callbackToken)}] " +
                    "activeToken=[${maskToken(currentToken)}] " +
                    "callbackGeneration=$callbackGeneration " +
                    "activeGeneration=$currentGeneration"
        )

        if (currentToken.isBlank()) {
            log("SKIP LOCATION - active token blank")
            return
        }

        if (currentToken != callbackToken) {
            log("SKIP LOCATION - old callback token=[${maskToken(callbackToken)}], active=[${maskToken(currentToken)}]")
            return
        }

        if (currentGeneration != callbackGeneration) {
            log("SKIP LOCATION - old generation callback=$callbackGeneration active=$currentGeneration")
            return
        }

        if (!isLocationGoodEnough(location)) {
            log("SKIP LOCATION - bad/stale/inaccurate")
            return
        }

        // The send path checks token and generation again, because they may change between this
        // point and the start of the coroutine.
        sendCurrentLocation(
            token = currentToken,
            generation = currentGeneration,
            lat = location.latitude,
            lon = location.longitude
        )
    }

    /**
     * A fix at exactly 0,0 is treated as no fix. For example, accuracy 350 m fails against the 300
     * m limit, and a fix without any accuracy value fails as well.
     */
    private fun isLocationGoodEnough(location: Location): Boolean {
        val lat = location.latitude
        val lon = location.longitude

        if (lat == 0.0 && lon == 0.0) {
            log("BAD LOCATION - zero coordinates")
            return false
        }

        if (!location.hasAccuracy()) {
            log("BAD LOCATION - no accuracy")
            return false
        }

        if (location.accuracy > maxAccuracyMeters) {
            log("BAD LOCATION - accuracy too low: ${location.accuracy}")
            return false
        }

        val ageMs = getLocationAgeMs(location)

        if (ageMs > maxLocationAgeMs) {
            log("BAD LOCATION - too old: ${ageMs}ms")
            return false
        }

        return true
    }

    /**
     * Location.distanceBetween writes the distance in meters into the first array element.
     */
    private fun distanceMeters(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double
    ): Double {
        val result = FloatArray(1)
        Location.distanceBetween(lat1, lon1, lat2, lon2, result)
        return result[0].toDouble()
    }

    /**
     * A missing timestamp (zero or negative) yields Long.MAX_VALUE, so the age check always
     * rejects the fix. Otherwise, a fix taken 150_000_000_000 ns ago gives 150_000 ms, which is
     * above the 120_000 ms limit.
     */
    private fun getLocationAgeMs(location: Location): Long {
        val locationTimeNanos = location.elapsedRealtimeNanos

        if (locationTimeNanos <= 0L) {
            return Long.MAX_VALUE
        }

        val nowNanos = SystemClock.elapsedRealtimeNanos()
        return (nowNanos - locationTimeNanos) / 1_000_000L
    }

    private fun sendCurrentLocation(
        token: String,
        generation: Long,
        lat: Double,
        lon: Double
    ) {
        scope.launch(Dispatchers.IO) {
            // The mutex makes each throttle check see the lastSentAtMs written by any send that
            // finished before it.
            sendMutex.withLock {
                val currentToken = activeToken.trim()
                val currentGeneration = tokenGeneration

                if (currentToken.isBlank()) {
                    log("SEND CANCELLED - active token blank")
                    return@launch
                }

                if (currentToken != token) {
                    log("SEND CANCELLED - old token=[${maskToken(token)}], active=[${maskToken(currentToken)}]")
                    return@launch
                }

                if (currentGeneration != generation) {
                    log("SEND CANCELLED - old generation=$generation active=$currentGeneration")
                    return@launch
                }

                log("SEND LOCATION token=[${maskToken(token)}] lat=$lat lon=$lon generation=$generation")
                val now = System.currentTimeMillis()
                val prevLat = lastSentLat
                val prevLon = lastSentLon
                // Example: the last send was at 1_000_000 ms and now is 1_000_000 + 20×60_000, so
                // 20 minutes have passed; that is under 30, and the point is skipped. The distance
                // is only logged: the decision rests on time alone.
                if (lastSentAtMs > 0L && prevLat != null && prevLon != null) {
                    val minutesFromLast = (now - lastSentAtMs) / 60_000L
                    val distanceFromLast = distanceMeters(prevLat, prevLon, lat, lon)

                    if (now - lastSentAtMs < minSendIntervalMs) {
                        log(
                            "SEND SKIP too soon minutes=$minutesFromLast " +
                                    "distanceMeters=$distanceFromLast"
                        )
                        return@launch
                    }
                }
                val mode = detectTrackMode(token)
                log("MODE ${mode.trackType} order=${mode.order4logist}")
                val ok = sendDriverPoint(token, lat, lon, mode)
                // The throttle state changes only on success, so after a failed send the next good
                // fix is tried at once.
                if (ok) {
                    val sentAtMs = System.currentTimeMillis()
                    lastSentAtMs = sentAtMs
                    lastSentLat = lat
                    lastSentLon = lon
                    // The send time is also written to the active load store.
                    ActiveLoadStore(context).saveLastPointTime(sentAtMs)
                }
                log("SEND RESULT ok=$ok")
            }
        }
    }

    /**
     * The load saved as the last work load decides the mode when the token is its driver token:
     * a 4Logist order gives 4Logist tracking with that order, anything else plain token tracking.
     */
    private fun detectTrackMode(token: String): TrackMode {
        val load = LocalLoadsStore(context).getLastWorkLoad()
        // Load and token must both match and the order must be non-blank; any other case gives
        // plain token mode with an empty order.
        if (load != null && load.driverToken == token && load.order4logist.isNotBlank()) {
            return TrackMode(TRACK_TYPE_4LOGIST, load.order4logist)
        }
        return TrackMode(TRACK_TYPE_TOKEN, "")
    }

    /**
     * True only when the server accepted the point; an error answer or an exception gives false.
     */
    private suspend fun sendDriverPoint(token: String, lat: Double, lon: Double, mode: TrackMode): Boolean {
        return try {
            // The result is the ok field of the server response.
            RetrofitClient.api.sendDriverPoint(token, lat, lon, mode.trackType, mode.order4logist).ok
        } catch (e: Exception) {
            log("SEND ERROR ${e.message}")
            false
        }
    }

    /**
     * The channel is created only on API 26 and later, where channels exist; the notification is
     * low priority and ongoing.
     */
    private fun showTrackingNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                trackingChannelId,
                "Трекинг рейса",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Постоянное уведомление о работе трекинга EvdeRo"
            }

            val manager = context.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }

        val notification: Notification =
            NotificationCompat.Builder(context, trackingChannelId)
                .setSmallIcon(R.drawable.ic_evdero_foreground)
                .setContentTitle("EvdeRo работает")
                .setContentText("Трекинг рейса активен. Не закрывайте приложение до завершения доставки.")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build()

        // A SecurityException from notify is logged here rather than passed on to the caller.
        try {
            NotificationManagerCompat.from(context).notify(
                trackingNotificationId,
                notification
            )
        } catch (e: SecurityException) {
            log("TRACKING NOTIFICATION ERROR ${e.message}")
        }
    }

    private fun hideTrackingNotification() {
        // Cancels the notification posted with trackingNotificationId.
        NotificationManagerCompat.from(context).cancel(trackingNotificationId)
    }

    // Keeps only the last characters of a token so it can't be read back from the log.
    private fun maskToken(token: String): String =
        if (token.length <= 4) "*".repeat(token.length) else "****" + token.takeLast(4)

    /**
     * All messages go to the debug log under a single tag.
     */
    private fun log(message: String) {
        Log.d("EvdeRoGeo", message)
    }

    companion object {
        /**
         * These values are sent to the server as the track type.
         */
        const val TRACK_TYPE_TOKEN = "token"
        const val TRACK_TYPE_4LOGIST = "4logist"
    }
}
