/*
 * Launches MainActivity with ActivityScenario and drives its Compose tree through an empty compose
 * rule, which attaches to whichever activity is shown. One test walks the first run through the
 * consent card and checks what accepting stores. The other starts with consent and a token already
 * saved, then checks the order of the completed list, the tracking service start, the permission
 * request and the back button.
 */
package com.example.evdero

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.fordrivers.RemoteLoad
import com.example.fordrivers.TermsConsentStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The splash text must be present before the clock advances; 4 seconds of test time then
     * carries past the splash.
     */
    private fun launchPastSplash(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Приложение для водителей").assertExists()
        compose.mainClock.advanceTimeBy(4_000)
        return scenario
    }

    @Test
    fun firstRunShowsConsentAndAcceptStoresItThenShowsCompletedLoads() {
        launchPastSplash()
        compose.onNodeWithText("Согласие на работу приложения").assertExists()

        // The privacy link opens an ACTION_VIEW intent, which is read back from the shadow
        // application instead of launching anything.
        compose.onNodeWithText("Политика конфиденциальности").performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://cargotrack.example/privacy/", opened.dataString)

        val store = TermsConsentStore(app)
        assertFalse(store.isAccepted)
        compose.onNodeWithText("Принять", substring = true).performClick()
        assertTrue(store.isAccepted)
        assertTrue(store.acceptedAt > 0)
        val prefs = app.getSharedPreferences("evdero_terms_consent", Context.MODE_PRIVATE)
        // Accepting records the terms and location consent addresses alongside the acceptance
        // time.
        assertEquals(TermsConsentStore.TERMS_URL, prefs.getString("terms_url", null))
        assertEquals(TermsConsentStore.LOCATION_CONSENT_URL, prefs.getString("location_consent_url", null))
        compose.onNodeWithText("Пока нет завершённых рейсов").assertExists()

        store.reset()
        assertFalse(store.isAccepted)
        assertEquals(0L, store.acceptedAt)
    }

    @Test
    fun storedConsentShowsCompletedLoadsNewestFirstAndStartsTracking() {
        TermsConsentStore(app).accept()
        ActiveLoadStore(app).saveActiveTrackingToken("tok-1")
        val loads = LocalLoadsStore(app)
        loads.saveCompletedLoad(RemoteLoad("1", "Москва", "RU", "Минск", "BY", "Трубы", false, "777"))
        // Saved second, so it is shown first. Its blank countries leave out the country line, so
        // only three arrow texts appear: two routes and one country pair.
        loads.saveCompletedLoad(RemoteLoad("2", "Казань", " ", "Самара", "", "Доски", false, ""))

        val scenario = launchPastSplash()
        compose.onNodeWithText("Завершённые рейсы").assertExists()
        val newest = compose.onNodeWithText("Казань → Самара").fetchSemanticsNode().positionInRoot.y
        // The older card may be below the fold, so it is scrolled into view before its position is
        // read.
        val older = compose.onNodeWithText("Москва → Минск").performScrollTo().fetchSemanticsNode().positionInRoot.y
        assertTrue(newest < older)
        compose.onNodeWithText("RU → BY").assertExists()
        compose.onAllNodesWithText(" → ", substring = true).assertCountEquals(3)
        // Only the load with a non-empty order number shows the order line.
        compose.onAllNodesWithText("Заказ 4Logist", substring = true).assertCountEquals(1)

        // nextStartedService is the intent that onConsentGiven passed to startForegroundService.
        val tracking = shadowOf(app).nextStartedService
        assertEquals(DriverTrackingService::class.java.name, tracking.component?.className)
        assertEquals("tok-1", tracking.getStringExtra(DriverTrackingService.EXTRA_TRACKING_TOKEN))
        scenario.onActivity { activity ->
            assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        }

        // Back calls finish, so the activity is finishing but not yet destroyed when it is
        // checked.
        compose.onNodeWithText("Назад").performScrollTo().performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
