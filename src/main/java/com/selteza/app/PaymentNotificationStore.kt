/*
 * Persists the listener's settings and recent payment events in private shared preferences. Events
 * are kept as one JSON array string, newest first and capped at MAX, and add() rejects an event
 * whose id is already stored. recent() returns only events received in the last KEEP_MS. Turning
 * the feature off deletes all stored events.
 */
package com.selteza.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object PaymentNotificationStore {
    private const val PREFS = "payment_notifications"
    private const val MAX = 60
    /**
     * 24 hours, which is 86,400,000 ms.
     */
    private const val KEEP_MS = 24L * 60 * 60 * 1000

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun enabled(context: Context): Boolean =
        prefs(context).getBoolean("enabled", false)

    fun setEnabled(context: Context, value: Boolean) {
        val editor = prefs(context).edit().putBoolean("enabled", value)
        // Disabling wipes the stored events in the same edit as the flag change.
        if (!value) editor.remove("items")
        editor.apply()
    }

    fun setConnected(context: Context, value: Boolean) {
        prefs(context).edit()
            .putBoolean("connected", value)
            .putLong("connectedChangedAt", System.currentTimeMillis())
            .apply()
    }

    fun connected(context: Context): Boolean =
        prefs(context).getBoolean("connected", false)

    @Synchronized
    fun add(context: Context, item: JSONObject): Boolean {
        val current = load(context)
        val id = item.getString("id")
        // A linear scan over at most 60 stored ids.
        for (i in 0 until current.length()) {
            if (current.getJSONObject(i).optString("id") == id) return false
        }

        val next = JSONArray().put(item)
        // The new item goes first, followed by up to 59 older ones. With 60 stored, 59 are kept
        // and the oldest (last) one is dropped.
        val keep = minOf(current.length(), MAX - 1)
        for (i in 0 until keep) next.put(current.getJSONObject(i))
        // apply() updates the in-memory preferences at once, so the next load() sees this list.
        prefs(context).edit().putString("items", next.toString()).apply()
        return true
    }

    @Synchronized
    fun recent(context: Context): JSONArray {
        val current = load(context)
        val threshold = System.currentTimeMillis() - KEEP_MS
        val fresh = JSONArray()
        for (i in 0 until current.length()) {
            val item = current.getJSONObject(i)
            // Items without receivedAt read as 0 and are left out. Expired items are not removed
            // here and stay stored until the cap pushes them out.
            if (item.optLong("receivedAt") >= threshold) fresh.put(item)
        }
        return fresh
    }

    /**
     * Missing items read as "[]". Unparseable data becomes an empty array, so the next add()
     * overwrites it with just the new item.
     */
    private fun load(context: Context): JSONArray {
        return try {
            JSONArray(prefs(context).getString("items", "[]"))
        } catch (_: Exception) {
            JSONArray()
        }
    }
}
