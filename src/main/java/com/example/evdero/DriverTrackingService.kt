/*
 * Runs a foreground service that holds a DriverLocationTracker for as long as start intents carry
 * a non-blank tracking token. onCreate creates the notification channel, enters the foreground and
 * only then builds the tracker on a main-thread coroutine scope. onStartCommand passes each token
 * to the tracker, and onDestroy stops the tracker before cancelling the scope it was given.
 */
package com.example.evdero

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import online.evdero.app.R

class DriverTrackingService : Service() {

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others; cancelling the
     * scope in onDestroy ends them all.
     */
    private val serviceJob = SupervisorJob()
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)
    /**
     * Stays null if entering the foreground fails, and is null again after onDestroy, so every use
     * goes through a safe call.
     */
    private var tracker: DriverLocationTracker? = null

    override fun onCreate() {
        super.onCreate()
        createTrackingChannel()
        try {
            // If startForeground throws, the service stops itself and returns before the tracker
            // exists, so the safe calls in onStartCommand do nothing.
            startForeground(
                TRACKING_NOTIFICATION_ID,
                buildTrackingNotification()
            )
        } catch (_: Exception) {
            stopSelf()
            return
        }

        tracker = DriverLocationTracker(
            context = this,
            scope = serviceScope,
            onNeedPermission = { }
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which a sticky restart can deliver, and a missing extra both end up as an
        // empty string.
        val token = intent?.getStringExtra(EXTRA_TRACKING_TOKEN).orEmpty().trim()
        if (token.isBlank()) {
            // A blank token clears the tracker's token and ends the service, and START_NOT_STICKY
            // keeps the system from recreating it.
            tracker?.clearToken()
            stopSelf()
            return START_NOT_STICKY
        }
        tracker?.applyToken(token)
        // If the system kills and recreates the service, the restart usually brings a null intent,
        // which takes the blank-token branch above and stops the service.
        return START_STICKY
    }

    override fun onDestroy() {
        tracker?.stop()
        tracker = null
        // The tracker is stopped first, while the scope it was given is still active.
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createTrackingChannel() {
        // Channels exist only from API 26; older versions fall back to the builder's low priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            TRACKING_CHANNEL_ID,
            "Трекинг рейса",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Постоянное уведомление о работе трекинга EvdeRo"
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    private fun buildTrackingNotification(): Notification {
        return NotificationCompat.Builder(this, TRACKING_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_evdero_foreground)
            .setContentTitle("EvdeRo работает")
            .setContentText("Трекинг рейса активен. Не закрывайте приложение до завершения доставки.")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val EXTRA_TRACKING_TOKEN = "tracking_token"
        private const val TRACKING_CHANNEL_ID = "tracking_status_channel"
        /**
         * Must stay non-zero, because startForeground rejects a zero notification id.
         */
        private const val TRACKING_NOTIFICATION_ID = 1001
    }
}
