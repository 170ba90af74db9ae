/*
 * Starts DriverTrackingService through Robolectric, feeds it fixes through the shadow
 * LocationManager, and reads each posted point from a MockWebServer. The tests cover the
 * foreground start, the form body in token and order modes, throttling, rejection of poor fixes,
 * stopping on a missing token, and switching tokens mid-run. The helpers wait with timeouts on the
 * server, or poll the store, instead of checking results at once.
 */
package com.example.evdero

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.fordrivers.RemoteLoad
import com.example.fordrivers.network.RetrofitClient
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(AndroidJUnit4::class)
class DriverTrackingServiceTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before
    fun setUp() {
        server.start()
        RetrofitClient.baseUrl = server.url("/").toString()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds the service, creates it and delivers one start command with start id 1. A null token
     * leaves the extra out entirely rather than putting null.
     */
    private fun start(token: String?) = Robolectric.buildService(
        DriverTrackingService::class.java,
        Intent().apply { token?.let { putExtra(DriverTrackingService.EXTRA_TRACKING_TOKEN, it) } }
    ).create().startCommand(0, 1)

    /**
     * Both wall time and elapsed realtime are shifted back by ageMs, so the fix looks that old by
     * either clock. A null accuracy leaves accuracy unset.
     */
    private fun giveFix(lat: Double, lon: Double, accuracy: Float? = 12f, ageMs: Long = 0) {
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy?.let { this.accuracy = it }
            time = System.currentTimeMillis() - ageMs
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000L
        })
        // Idling the main looper delivers the simulated location to the registered listeners
        // before the helper returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The next point the tracker sent, answered as the server answers. */
    private fun sentPoint(ok: Boolean = true): String {
        server.enqueue(if (ok) MockResponse().setBody("""{"ok":true}""") else MockResponse().setResponseCode(500))
        // The response is enqueued first, so it is the answer this request receives.
        val request = server.takeRequest(5, TimeUnit.SECONDS)
        assertNotNull("no point was sent", request)
        assertEquals("/api/driver-point", request!!.path)
        return request.body.readUtf8()
    }

    private fun assertNothingSent() {
        shadowOf(Looper.getMainLooper()).idle()
        // A 300 ms window gives a queued post time to arrive, so null means nothing was sent.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
    }

    private fun awaitLastPointTime(): Long {
        // Polls up to 200 times at 10 ms, about two seconds; a result of 0 means the time never
        // appeared.
        repeat(200) {
            ActiveLoadStore(app).getLastPointTime().let { if (it > 0) return it }
            Thread.sleep(10)
        }
        return 0L
    }

    // The platform's last fix answers the tracker's one-shot request at start; the first periodic
    // update follows within the 30 minutes.
    @Test
    fun tokenGoesForegroundAndSendsAGoodFixInTokenModeOnceIn30Minutes() {
        giveFix(55.75, 37.61)
        val service = start("tok-1").get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // In token mode, track_type is token and order_4logist is empty.
        assertEquals("token=tok-1&lat=55.75&lon=37.61&track_type=token&order_4logist=", sentPoint())
        assertTrue(awaitLastPointTime() > 0)

        // A second good fix straight away is throttled: nothing goes out within the 30-minute
        // window.
        giveFix(55.80, 37.70)
        assertNothingSent()
    }

    @Test
    fun loadWithA4LogistOrderSendsIn4LogistModeAndAFailedSendLeavesTheThrottleOpen() {
        // The saved work load carries the same token the service starts with, plus an order number
        // that the sent point repeats.
        LocalLoadsStore(app).saveLastWorkLoad(
            RemoteLoad("7", "Москва", "RU", "Минск", "BY", "Трубы", false, "L-77", driverToken = "tok-2")
        )
        giveFix(53.9, 27.56)
        start("tok-2")
        assertEquals("token=tok-2&lat=53.9&lon=27.56&track_type=4logist&order_4logist=L-77", sentPoint(ok = false))
        // The failed send has time to finish before the next fix. That fix must then go out, which
        // shows that a failure does not start the throttle.
        Thread.sleep(100)

        giveFix(53.91, 27.57)
        assertTrue(sentPoint().startsWith("token=tok-2&lat=53.91&"))
    }

    // Each fix reaches a newly started tracker through its one-shot request.
    @Test
    fun badFixesAreNotSent() {
        // Four poor fixes, each answered by a fresh start: zero coordinates, no accuracy, 301 m
        // accuracy, and a fix three minutes old after the clock moves ten minutes on.
        giveFix(0.0, 0.0)
        start("tok-3")
        giveFix(55.0, 37.0, accuracy = null)
        start("tok-3")
        giveFix(55.0, 37.0, accuracy = 301f)
        start("tok-3")
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        giveFix(55.0, 37.0, ageMs = 3 * 60 * 1000L)
        start("tok-3")
        assertNothingSent()
    }

    @Test
    fun blankOrMissingTokenStopsTheService() {
        // Both a null token and a whitespace-only token end with the service stopping itself.
        assertTrue(shadowOf(start(null).get()).isStoppedBySelf)
        assertTrue(shadowOf(start("   ").get()).isStoppedBySelf)
    }

    @Test
    fun afterATokenSwitchAFixForTheOldTokenIsNotSent() {
        val controller = start("old-token")
        // The fix is simulated, but the looper is idled only after the new start command. It is
        // therefore delivered once new-token is current, and it goes out under that token alone.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 50.0
            longitude = 30.0
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        controller.get().onStartCommand(Intent().putExtra(DriverTrackingService.EXTRA_TRACKING_TOKEN, "new-token"), 0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sentPoint().startsWith("token=new-token&lat=50.0&"))
        assertNothingSent()
    }
}
