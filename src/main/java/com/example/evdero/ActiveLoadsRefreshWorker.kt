/*
 * Runs as a WorkManager coroutine job that fetches active loads and posts a notification when
 * their count has grown since the previous run. On success it compares the new count with the one
 * saved in ActiveLoadStore and shows at most one alert per 24 hours. It then saves the new count
 * as the next baseline. Error and loading results, and any exception, ask WorkManager to retry
 * without changing stored state. The first successful run only records the baseline.
 */
package com.example.evdero

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import online.evdero.app.R

class ActiveLoadsRefreshWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            Log.d("EvdeRoWorker", "ACTIVE LOADS REFRESH START")
            val result = fetchActiveLoads()
            when (result) {
                is ActiveLoadsState.Success -> {
                    val currentCount = result.items.size
                    val store = ActiveLoadStore(applicationContext)
                    val previousCount = store.getLastActiveLoadsCount()

                    Log.d("EvdeRoWorker", "ACTIVE LOADS REFRESH OK count=$currentCount previous=$previousCount")

                    // Если счётчик ещё не сохранён — просто запоминаем
                    if (previousCount < 0) {
                        store.saveLastActiveLoadsCount(currentCount)
                        return Result.success()
                    }

                    // Сравниваем с предыдущим
                    if (currentCount > previousCount) {
                        val newCount = currentCount - previousCount
                        // Проверяем rate limit (не чаще 24 часов)
                        if (canShowNewLoadsNotification(store)) {
                            showNewLoadsNotification(newCount, currentCount)
                            // The alert time is saved even when showNewLoadsNotification returned
                            // early for lack of permission, so that case also starts the 24-hour
                            // window.
                            store.saveLastAlertTime(System.currentTimeMillis())
                        } else {
                            Log.d("EvdeRoWorker", "NEW LOADS NOTIFICATION SKIPPED BY RATE LIMIT")
                        }
                    }

                    // Всегда обновляем сохранённый счётчик
                    store.saveLastActiveLoadsCount(currentCount)

                    Result.success()
                }
                is ActiveLoadsState.Error -> {
                    Log.d("EvdeRoWorker", "ACTIVE LOADS REFRESH ERROR ${result.message}")
                    // Retrying lets WorkManager rerun the job with backoff; the saved count stays
                    // untouched, so the next success compares against the same baseline.
                    Result.retry()
                }
                is ActiveLoadsState.Loading -> {
                    Log.d("EvdeRoWorker", "ACTIVE LOADS REFRESH LOADING")
                    Result.retry()
                }
            }
        } catch (e: Exception) {
            Log.d("EvdeRoWorker", "ACTIVE LOADS REFRESH EXCEPTION ${e.message}")
            Result.retry()
        }
    }

    private fun canShowNewLoadsNotification(store: ActiveLoadStore): Boolean {
        val lastAlertTime = store.getLastAlertTime()
        // The store returns 0 when no alert has been recorded, so the first alert is always
        // allowed.
        if (lastAlertTime <= 0L) return true
        val now = System.currentTimeMillis()
        val twentyFourHours = 24 * 60 * 60 * 1000L
        // Example: with 23 hours 59 minutes elapsed, the gap is below 86,400,000 ms, so the result
        // is false.
        return (now - lastAlertTime) >= twentyFourHours
    }

    private fun showNewLoadsNotification(newCount: Int, totalCount: Int) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip this
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasPermission) {
                Log.d("EvdeRoWorker", "NOTIFICATION PERMISSION NOT GRANTED")
                return
            }
        }

        // newCount is always at least 1 here because doWork passes only a positive difference;
        // only the plural text shows the counts.
        val title = if (newCount == 1) "Появился новый груз" else "Появились новые грузы"
        val text = if (newCount == 1) {
            "Доступна новая заявка. Откройте EvdeRo, чтобы посмотреть груз."
        } else {
            "Доступно новых заявок: $newCount. Всего активных грузов: $totalCount."
        }

        // On API 26 and later this channel must already exist, or the system does not show the
        // notification.
        val notification = NotificationCompat.Builder(applicationContext, "active_loads_channel")
            .setSmallIcon(R.drawable.ic_evdero_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()

        val notificationManager = applicationContext.getSystemService(NotificationManager::class.java)
        // Reusing the fixed ID replaces an earlier unread new-loads alert instead of adding a
        // second one.
        notificationManager.notify(NEW_LOADS_NOTIFICATION_ID, notification)
        Log.d("EvdeRoWorker", "NEW LOADS NOTIFICATION SHOWN new=$newCount total=$totalCount")
    }

    companion object {
        // Not DriverTrackingService's 1001, so an alert never replaces the tracking notification.
        const val NEW_LOADS_NOTIFICATION_ID = 1002
    }
}
