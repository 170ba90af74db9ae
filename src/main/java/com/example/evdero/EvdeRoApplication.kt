/*
 * Runs once per process start: it registers the notification channel that the refresh worker posts
 * to, then enqueues one unique periodic refresh job. The work is enqueued under ACTIVE_LOADS_WORK
 * with the KEEP policy, so later app starts leave the job already scheduled, and its timing,
 * untouched instead of stacking copies.
 */
package com.example.evdero

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Creates the channel that ActiveLoadsRefreshWorker posts to and schedules the worker. WorkManager
 * is initialised on demand from workManagerConfiguration, as no manifest merging declares its
 * initializer here.
 */
class EvdeRoApplication : Application(), Configuration.Provider {

    /**
     * A default configuration, read by WorkManager.getInstance when WorkManager initialises on
     * first use.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        createActiveLoadsChannel()
        // Fifteen minutes is the shortest periodic interval WorkManager allows; the network
        // constraint holds each run until a connection is up.
        val request = PeriodicWorkRequestBuilder<ActiveLoadsRefreshWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork(ACTIVE_LOADS_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    private fun createActiveLoadsChannel() {
        // Notification channels exist only from API 26, so older releases skip creating one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            "active_loads_channel",
            "Новые грузы",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Уведомления о новых активных грузах EvdeRo"
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    companion object {
        const val ACTIVE_LOADS_WORK = "active_loads_refresh"
    }
}
