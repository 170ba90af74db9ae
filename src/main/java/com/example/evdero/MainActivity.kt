/*
 * Hosts a small screen flow in Compose. One saveable string selects splash, consent or completed
 * loads, and the splash's finish callback branches on the stored consent. Both paths that reach
 * the completed screen call onConsentGiven, so the permission request and the tracking start
 * follow consent whichever way it arrives.
 */
package com.example.evdero

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.evdero.splash.SplashScreen
import com.example.fordrivers.TermsConsentStore

/**
 * The launcher: the splash, then the consent card until consent is stored, then the completed
 * loads, whose back button closes the app.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once per onCreate and captured by both the splash and the consent callbacks.
        val consentStore = TermsConsentStore(this)
        setContent {
            // rememberSaveable keeps the current screen through saved instance state, so a
            // recreated activity does not replay the splash.
            var screen by rememberSaveable { mutableStateOf(SCREEN_SPLASH) }
            when (screen) {
                // When consent is already stored, the card is skipped: the screen moves straight
                // to completed loads and tracking starts.
                SCREEN_SPLASH -> SplashScreen(onFinish = {
                    if (consentStore.isAccepted) {
                        screen = SCREEN_COMPLETED
                        onConsentGiven()
                    } else {
                        screen = SCREEN_CONSENT
                    }
                })
                // The card scrolls inside a full-screen box, so long text stays reachable on short
                // screens.
                SCREEN_CONSENT -> Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFFF7F7F7))
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Consent is stored before the screen switches, so any later launch goes past
                    // the card.
                    TrackingConsentCard(onAccept = {
                        consentStore.accept()
                        screen = SCREEN_COMPLETED
                        onConsentGiven()
                    })
                }
                else -> CompletedLoadsScreen(onBack = { finish() })
            }
        }
    }

    /**
     * Tracking may run once consent is given: asks for the location permission where it is
     * missing and starts the tracking service for the saved active token, if any.
     */
    private fun onConsentGiven() {
        // The request is asynchronous and its result is not awaited here. The service start below
        // runs whether or not the permission has been granted yet.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                LOCATION_PERMISSION_REQUEST
            )
        }
        val token = ActiveLoadStore(this).getActiveTrackingToken()
        // A blank token, which is the store's default, starts nothing. Otherwise the token goes as
        // an extra to DriverTrackingService.
        if (token.isNotBlank()) {
            ContextCompat.startForegroundService(
                this,
                Intent(this, DriverTrackingService::class.java)
                    .putExtra(DriverTrackingService.EXTRA_TRACKING_TOKEN, token)
            )
        }
    }

    companion object {
        private const val SCREEN_SPLASH = "splash"
        private const val SCREEN_CONSENT = "consent"
        private const val SCREEN_COMPLETED = "completed"
        private const val LOCATION_PERMISSION_REQUEST = 1
    }
}
