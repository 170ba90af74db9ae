/*
 * Runs ActiveLoadsRefreshWorker under Robolectric against a MockWebServer that RetrofitClient
 * points at. The tests check the stored baseline count, the alert notification and the worker's
 * result. One test checks that starting the application enqueued the periodic work and created the
 * channel; another checks the field rules of fetchActiveLoads directly. Each run consumes exactly
 * one enqueued response, so every run needs its own enqueue.
 */
package com.example.evdero

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.Notification
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.example.fordrivers.network.RetrofitClient
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ActiveLoadsRefreshWorkerTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    private val store = ActiveLoadStore(app)
    private val notifications = app.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() {
        server.start()
        // Set before any API use, so the cached client is rebuilt for this server's port.
        RetrofitClient.baseUrl = server.url("/").toString()
        // Grants the notification permission on API levels that require it for posting.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun runWithLoads(count: Int): Result {
        // Builds a JSON array of objects that carry only ids; for example, a count of 2 gives
        // [{"id":"1"},{"id":"2"}].
        val loads = (1..count).joinToString(",", "[", "]") { """{"id":"$it"}""" }
        server.enqueue(MockResponse().setBody(loads))
        return runBlocking { TestListenableWorkerBuilder<ActiveLoadsRefreshWorker>(app).build().doWork() }
    }

    private fun alert(): Notification? = shadowOf(notifications).getNotification(ActiveLoadsRefreshWorker.NEW_LOADS_NOTIFICATION_ID)

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Walks one sequence. The first run sets a baseline of 2 with no alert, and 3 loads then
     * notify once. A rise to 5 within the day only updates the baseline. Backdating the last alert
     * by 25 hours lets 7 notify with 7 − 5 = 2 new loads. A drop to 1 never notifies and resets
     * the baseline.
     */
    @Test
    fun firstRunOnlyRecordsTheCountThenGrowthNotifiesAtMostOncePerDay() {
        assertEquals(Result.success(), runWithLoads(2))
        assertEquals(2, store.getLastActiveLoadsCount())
        assertNull(alert())

        assertEquals(Result.success(), runWithLoads(3))
        assertEquals("Доступна новая заявка. Откройте EvdeRo, чтобы посмотреть груз.", alert()!!.text())
        assertEquals("active_loads_channel", alert()!!.channelId)
        // Clearing the posted notifications means alert() returns null unless the next run posts
        // again.
        notifications.cancelAll()

        runWithLoads(5)
        assertNull(alert())
        assertEquals(5, store.getLastActiveLoadsCount())

        store.saveLastAlertTime(System.currentTimeMillis() - 25 * 60 * 60 * 1000L)
        runWithLoads(7)
        assertEquals("Доступно новых заявок: 2. Всего активных грузов: 7.", alert()!!.text())
        notifications.cancelAll()

        // With the alert time at zero, the daily limit cannot be what holds the alert back, so the
        // missing alert shows that a decrease alone does not notify.
        store.saveLastAlertTime(0L)
        runWithLoads(1)
        assertNull(alert())
        assertEquals(1, store.getLastActiveLoadsCount())
    }

    @Test
    fun appSchedulesTheWorkerAndCreatesItsChannel() {
        // Relies on the application's onCreate having run when Robolectric created the app
        // context.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(EvdeRoApplication.ACTIVE_LOADS_WORK).get()
        assertEquals(1, work.size)
        assertTrue(work[0].tags.contains(ActiveLoadsRefreshWorker::class.java.name))
        assertEquals("active_loads_channel", notifications.getNotificationChannel("active_loads_channel").id)
    }

    @Test
    fun serverErrorRetriesAndKeepsTheBaseline() {
        store.saveLastActiveLoadsCount(4)
        server.enqueue(MockResponse().setResponseCode(500))
        val result = runBlocking { TestListenableWorkerBuilder<ActiveLoadsRefreshWorker>(app).build().doWork() }
        assertEquals(Result.retry(), result)
        assertEquals(4, store.getLastActiveLoadsCount())
    }

    @Test
    fun fetchActiveLoadsReadsTheStoreFieldRules() {
        // The input covers the parse rules. The id " 9 " trims to 9, the string "null" and JSON
        // null both read as empty, and "1" or 1 read as true for the flags. Missing keys become
        // empty strings and false.
        server.enqueue(
            MockResponse().setBody(
                """[{"id":" 9 ","from_city":"Москва","from_country":"null","to_city":null,"to_country":"BY",
                "cargo_text":"Трубы","is_urgent":"1","has_offer":1},{"id":"10","is_urgent":0}]"""
            )
        )
        val state = runBlocking { fetchActiveLoads() }
        assertEquals(
            ActiveLoadsState.Success(
                listOf(
                    ActiveLoad("9", "Москва", "", "", "BY", "Трубы", isUrgent = true, hasOffer = true),
                    ActiveLoad("10", "", "", "", "", "", isUrgent = false)
                )
            ),
            state
        )
        assertEquals("/api/active-loads", server.takeRequest().path)

        server.enqueue(MockResponse().setResponseCode(503))
        assertTrue(runBlocking { fetchActiveLoads() } is ActiveLoadsState.Error)
    }
}
