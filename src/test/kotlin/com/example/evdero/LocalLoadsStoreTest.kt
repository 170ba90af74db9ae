/*
 * Exercises LocalLoadsStore and ActiveLoadStore against real SharedPreferences under Robolectric,
 * sometimes writing raw JSON into the preferences file to test reading. The tests pin the ordering
 * and cap of the completed list, round trips of both load types, tolerant parsing of null and
 * malformed data, cleanup of id lists, and ActiveLoadStore's defaults.
 */
package com.example.evdero

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.fordrivers.RemoteLoad
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LocalLoadsStoreTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = LocalLoadsStore(context)
    /**
     * The same preferences file the store reads, as the raw writes below show.
     */
    private val prefs = context.getSharedPreferences("evdero_local_loads", Context.MODE_PRIVATE)

    private fun load(id: String) = RemoteLoad(id, "A", "RU", "B", "BY", "Груз", false, "")

    @Test
    fun completedLoadsAreNewestFirstUniqueAndAtMostTwenty() {
        (1..21).forEach { store.saveCompletedLoad(load(it.toString())) }
        // After ids 1 to 21, saving 5 again moves it to the front instead of adding a copy. The
        // cap of 20 has dropped the oldest, id 1, so the list starts 5, 21, 20.
        store.saveCompletedLoad(load("5"))
        val ids = store.getCompletedLoads().map { it.id }
        assertEquals(20, ids.size)
        assertEquals(listOf("5", "21", "20"), ids.take(3))
        assertEquals(1, ids.count { it == "5" })
        assertTrue("1" !in ids && "2" in ids)
    }

    @Test
    fun loadsKeepTheirFieldsAndReadNullAsEmpty() {
        val work = RemoteLoad("7", "Москва", "RU", "Минск", "BY", "Трубы", true, "L-9", "D1", "tok", "active", 1)
        store.saveLastWorkLoad(work)
        assertEquals(work, store.getLastWorkLoad())
        val active = listOf(ActiveLoad("1", "A", "RU", "B", "BY", "Груз", isUrgent = true, hasOffer = true))
        store.saveActiveLoads(active)
        assertEquals(active, store.getActiveLoads())

        // The raw JSON checks the read rules: a padded id is trimmed, the string null and JSON
        // null both read as empty, and the flags accept "1" or 1.
        prefs.edit().putString("active_loads_json", """[{"id":" 3 ","from_city":"null","to_city":null,"is_urgent":"1","has_offer":1}]""").commit()
        assertEquals(listOf(ActiveLoad("3", "", "", "", "", "", isUrgent = true, hasOffer = true)), store.getActiveLoads())
    }

    @Test
    fun malformedJsonReadsAsEmptyOrNull() {
        // Each key holds something unreadable for its type. A single bad element, the 5, makes the
        // whole active list read as empty rather than partial.
        prefs.edit()
            .putString("last_work_load_json", "{broken")
            .putString("active_loads_json", """[{"id":"1"}, 5]""")
            .putString("completed_loads_json", "not json")
            .putString("viewed_load_ids_json", "{}")
            .commit()
        assertNull(store.getLastWorkLoad())
        assertEquals(emptyList<ActiveLoad>(), store.getActiveLoads())
        assertEquals(emptyList<RemoteLoad>(), store.getCompletedLoads())
        assertEquals(emptyList<String>(), store.getViewedLoadIds())
    }

    @Test
    fun idListsAreTrimmedNonBlankAndUnique() {
        // The input has padded, duplicate and blank ids. After trimming, the order of first
        // appearance is kept.
        store.saveViewedLoadIds(listOf(" 1", "2", "1 ", " ", "3"))
        assertEquals(listOf("1", "2", "3"), store.getViewedLoadIds())
        prefs.edit().putString("my_offer_load_ids_json", """[" 4 ", "4", "", "5"]""").commit()
        assertEquals(listOf("4", "5"), store.getMyOfferLoadIds())
    }

    @Test
    fun activeLoadStoreTrimsTheTokenAndHasDefaults() {
        val active = ActiveLoadStore(context)
        assertEquals("", active.getActiveTrackingToken())
        assertEquals(-1, active.getLastActiveLoadsCount())
        assertEquals(0L, active.getLastPointTime())
        assertEquals(0L, active.getLastAlertTime())
        active.saveActiveTrackingToken("  tok-1 ")
        assertEquals("tok-1", active.getActiveTrackingToken())
        active.clearActiveTrackingToken()
        assertEquals("", active.getActiveTrackingToken())
    }
}
