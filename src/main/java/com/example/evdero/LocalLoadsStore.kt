/*
 * Persists loads as JSON strings in a private SharedPreferences file, with one key each for the
 * last work load, the active loads, up to 20 completed loads, viewed load ids and the ids of loads
 * with the driver's own offers. Every getter returns null or an empty list when its key is absent
 * or the stored JSON fails to parse, so corrupt data reads as no data instead of throwing.
 * RemoteLoad is written by remoteLoadToJson and read back by parseLocalRemoteLoad, while
 * ActiveLoad uses the same field names plus has_offer. All writes use apply(), which saves
 * asynchronously.
 */
package com.example.evdero

import android.content.Context
import com.example.fordrivers.RemoteLoad
import org.json.JSONArray
import org.json.JSONObject

class LocalLoadsStore(context: Context) {

    /**
     * Each save writes its whole value as one string under its key and replaces whatever was there
     * before.
     */
    private val prefs = context.getSharedPreferences("evdero_local_loads", Context.MODE_PRIVATE)

    fun saveLastWorkLoad(load: RemoteLoad) {
        val json = remoteLoadToJson(load)
        prefs.edit().putString("last_work_load_json", json.toString()).apply()
    }

    fun getLastWorkLoad(): RemoteLoad? {
        val raw = prefs.getString("last_work_load_json", null) ?: return null
        return try {
            // Any parse failure gives null, just as if nothing had been saved.
            parseLocalRemoteLoad(JSONObject(raw))
        } catch (_: Exception) {
            null
        }
    }

    fun clearLastWorkLoad() {
        prefs.edit().remove("last_work_load_json").apply()
    }

    fun saveActiveLoads(items: List<ActiveLoad>) {
        val arr = JSONArray()
        items.forEach { load ->
            arr.put(
                JSONObject().apply {
                    put("id", load.id)
                    put("from_city", load.fromCity)
                    put("from_country", load.fromCountry)
                    put("to_city", load.toCity)
                    put("to_country", load.toCountry)
                    put("cargo_text", load.cargoText)
                    // Flags are stored as 1 or 0; parseActiveLoad treats either the number 1 or
                    // the string "1" as true.
                    put("is_urgent", if (load.isUrgent) 1 else 0)
                    put("has_offer", if (load.hasOffer) 1 else 0)
                }
            )
        }
        prefs.edit().putString("active_loads_json", arr.toString()).apply()
    }

    fun getActiveLoads(): List<ActiveLoad> {
        val raw = prefs.getString("active_loads_json", null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // If a single element is malformed, the catch discards the entire list, not
                    // only that element.
                    add(parseActiveLoad(arr.getJSONObject(i)))
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun saveCompletedLoad(load: RemoteLoad) {
        // Read-modify-write: any entry with the same id is dropped and the new load goes to the
        // front, so saving it again moves it first without making a duplicate.
        val current = getCompletedLoads().toMutableList()
        current.removeAll { it.id == load.id }
        current.add(0, load)
        // Keeps the 20 newest; for example, with 20 stored and a new id, the list grows to 21 and
        // the entry at index 20, the oldest, is dropped.
        val trimmed = current.take(20)
        val arr = JSONArray()
        trimmed.forEach { item ->
            arr.put(remoteLoadToJson(item))
        }
        prefs.edit().putString("completed_loads_json", arr.toString()).apply()
    }

    fun getCompletedLoads(): List<RemoteLoad> {
        val raw = prefs.getString("completed_loads_json", null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    add(parseLocalRemoteLoad(arr.getJSONObject(i)))
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun saveViewedLoadIds(ids: List<String>) {
        val arr = JSONArray()
        // Ids are trimmed, blanks are dropped and duplicates are removed in first-seen order, so
        // [" a", "a", ""] is stored as ["a"].
        ids.map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .forEach { arr.put(it) }
        prefs.edit().putString("viewed_load_ids_json", arr.toString()).apply()
    }

    fun getViewedLoadIds(): List<String> {
        val raw = prefs.getString("viewed_load_ids_json", null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // optString turns non-string elements into text, and the same trim, blank and
                    // duplicate filtering is applied again on read.
                    add(arr.optString(i, "").trim())
                }
            }.filter { it.isNotBlank() }.distinct()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Uses the same normalisation as saveViewedLoadIds, under its own key.
     */
    fun saveMyOfferLoadIds(ids: List<String>) {
        val arr = JSONArray()
        ids.map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .forEach { arr.put(it) }
        prefs.edit().putString("my_offer_load_ids_json", arr.toString()).apply()
    }

    fun getMyOfferLoadIds(): List<String> {
        val raw = prefs.getString("my_offer_load_ids_json", null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    add(arr.optString(i, "").trim())
                }
            }.filter { it.isNotBlank() }.distinct()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun remoteLoadToJson(load: RemoteLoad): JSONObject {
        return JSONObject().apply {
            put("id", load.id)
            put("from_city", load.fromCity)
            put("from_country", load.fromCountry)
            put("to_city", load.toCity)
            put("to_country", load.toCountry)
            put("cargo_text", load.cargoText)
            put("is_urgent", if (load.isUrgent) 1 else 0)
            // These fields go beyond ActiveLoad's set; driver_accepted is stored as a number and
            // read back with optInt, defaulting to 0.
            put("order_4logist", load.order4logist)
            put("driver_code", load.driverCode)
            put("driver_token", load.driverToken)
            put("status", load.status)
            put("driver_accepted", load.driverAccepted)
        }
    }

    /**
     * No key is required: missing strings become empty, isUrgent becomes false and driverAccepted
     * becomes 0.
     */
    private fun parseLocalRemoteLoad(item: JSONObject): RemoteLoad {
        return RemoteLoad(
            id = jsonStringOrEmptyLocal(item, "id"),
            fromCity = jsonStringOrEmptyLocal(item, "from_city"),
            fromCountry = jsonStringOrEmptyLocal(item, "from_country"),
            toCity = jsonStringOrEmptyLocal(item, "to_city"),
            toCountry = jsonStringOrEmptyLocal(item, "to_country"),
            cargoText = jsonStringOrEmptyLocal(item, "cargo_text"),
            isUrgent = item.optString("is_urgent") == "1" || item.optInt("is_urgent", 0) == 1,
            order4logist = jsonStringOrEmptyLocal(item, "order_4logist"),
            driverCode = jsonStringOrEmptyLocal(item, "driver_code"),
            driverToken = jsonStringOrEmptyLocal(item, "driver_token"),
            status = jsonStringOrEmptyLocal(item, "status"),
            driverAccepted = item.optInt("driver_accepted", 0)
        )
    }
}

/**
 * Reads one active load; the API's active loads (fetchActiveLoads) are read by the same rules.
 */
internal fun parseActiveLoad(o: JSONObject): ActiveLoad {
    // A bare {} becomes an ActiveLoad with empty strings and both flags false.
    return ActiveLoad(
        id = jsonStringOrEmptyLocal(o, "id"),
        fromCity = jsonStringOrEmptyLocal(o, "from_city"),
        fromCountry = jsonStringOrEmptyLocal(o, "from_country"),
        toCity = jsonStringOrEmptyLocal(o, "to_city"),
        toCountry = jsonStringOrEmptyLocal(o, "to_country"),
        cargoText = jsonStringOrEmptyLocal(o, "cargo_text"),
        isUrgent = o.optString("is_urgent") == "1" || o.optInt("is_urgent", 0) == 1,
        hasOffer = o.optString("has_offer") == "1" || o.optInt("has_offer", 0) == 1
    )
}

// Missing, JSON null and the literal "null" all read as an empty string.
private fun jsonStringOrEmptyLocal(obj: JSONObject, key: String): String {
    // JSON null is checked first, because optString would return the text "null" for it.
    if (obj.isNull(key)) return ""
    val value = obj.optString(key, "").trim()
    // " null " trims to "null" and becomes empty, while "Nullarbor" is kept, since only the whole
    // word matches.
    return if (value.equals("null", ignoreCase = true)) "" else value
}
