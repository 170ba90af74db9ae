/*
 * Tests the offer helpers askPhoneAndSend and sendOffer against a MockWebServer, using a
 * MainActivity built by Robolectric as the context for dialogs and toasts. askPhoneAndSend either
 * sends at once the phone saved in the driver preferences, or shows a dialog whose input is
 * trimmed, saved and sent. Results surface only as toasts, which the tests poll for.
 */
package com.example.fordrivers

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.widget.EditText
import com.example.evdero.ActiveLoad
import com.example.evdero.MainActivity
import com.example.fordrivers.network.RetrofitClient
import androidx.test.ext.junit.runners.AndroidJUnit4
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class OfferActionsTest {

    private val server = MockWebServer()
    private lateinit var activity: Activity
    private val load = ActiveLoad("42", "Москва", "RU", "Минск", "BY", "Трубы", false)

    @Before
    fun setUp() {
        server.start()
        RetrofitClient.baseUrl = server.url("/").toString()
        // setup drives the activity to the resumed state, so dialogs can attach to its window.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun savedPhone() = activity.getSharedPreferences("driver", Context.MODE_PRIVATE).getString("phone", null)

    /**
     * The send completes asynchronously, so this idles the main looper and polls for up to about
     * two seconds until a toast exists.
     */
    private fun awaitToast(): String? {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    private fun answerDialog(phone: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText(phone)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun savedPhoneIsSentWithoutDialog() {
        activity.getSharedPreferences("driver", Context.MODE_PRIVATE).edit().putString("phone", "+79990001122").commit()
        server.enqueue(MockResponse().setBody("""{"ok":true}"""))
        askPhoneAndSend(activity, load)
        assertEquals("Отклик отправлен", awaitToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        val request = server.takeRequest()
        assertEquals("/api/offers", request.path)
        val body = request.body.readUtf8()
        // The body follows the order of the API fields, and the plus sign is form-encoded as %2B.
        assertTrue(body, body.startsWith("load_id=42&phone=%2B79990001122&"))
    }

    @Test
    fun dialogSavesAndSendsTypedPhone() {
        server.enqueue(MockResponse().setBody("""{"ok":true}"""))
        askPhoneAndSend(activity, load)
        // Leading and trailing spaces are trimmed before the phone is both saved and sent.
        answerDialog(" 89001234567 ")
        assertEquals("89001234567", savedPhone())
        assertEquals("Отклик отправлен", awaitToast())
        assertTrue(server.takeRequest().body.readUtf8().contains("phone=89001234567&"))
    }

    @Test
    fun blankEntryIsNeitherSavedNorSent() {
        askPhoneAndSend(activity, load)
        // Whitespace alone counts as blank: a toast appears, nothing is saved and the server sees
        // no request.
        answerDialog("   ")
        assertEquals("Введите номер", awaitToast())
        assertNull(savedPhone())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun refusalShowsTheServerMessageAndNetworkFailureAGenericOne() {
        server.enqueue(MockResponse().setBody("""{"ok":false,"message":"Груз не найден"}"""))
        // A non-numeric id is sent as 0, and an answer with ok false shows the server's message.
        sendOffer(activity, load.copy(id = "abc"), "+7")
        assertEquals("Груз не найден", awaitToast())
        assertTrue(server.takeRequest().body.readUtf8().startsWith("load_id=0&"))

        // Cleared so the next poll cannot return the previous toast.
        ShadowToast.reset()
        // Dropping the connection at once makes the call fail, which gives the generic network
        // error toast instead of a server message.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        sendOffer(activity, load, "+7")
        assertEquals("Ошибка сети", awaitToast())
    }
}
