/*
 * Drives the PaymentNotifications plugin and PaymentNotificationListener through Tablet. Apps are
 * installed with an installer and signing certificate, notification access is set through the
 * secure setting, and the listener is bound, unbound or sent notifications. The tests check the
 * status answer, the items that recent returns, and events sent to an addListener callback. They
 * also check rebind requests counted by Robolectric's listener shadow and the settings intents
 * gathered in Tablet.screens. enable sets both access and the plugin's enabled flag, which the
 * storage tests need first.
 */
package com.selteza.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationListenerService
import stubs.Tablet

@RunWith(RobolectricTestRunner::class)
class PaymentNotificationsTest {
    private val tablet = Tablet.start()
    /**
     * Every app shares these certificate bytes, so only the installer separates trusted from
     * untrusted here.
     */
    private val cert = byteArrayOf(1, 2, 3)

    private fun call(method: String, options: JSONObject = JSONObject()) =
        tablet.call("PaymentNotifications", method, options)!!

    private fun recent() = call("recent").getJSONObject("data").getJSONArray("items")

    /**
     * Reads the text of each item in the order recent returns them.
     */
    private fun JSONArray.texts() = List(length()) { getJSONObject(it).getString("text") }

    private fun enable() {
        tablet.access(true)
        call("setEnabled", JSONObject().put("enabled", true))
    }

    /**
     * Takes the oldest screen still recorded, so successive calls check screens in the order they
     * started.
     */
    private fun started() = tablet.screens.removeFirst()

    @Test
    fun `status reports the feature, the device and the installed allowed apps with their trust`() {
        // id.dana comes from the Play Store installer, ovo.id has no installer, and
        // com.example.game is not on the allowed list.
        tablet.install("id.dana", "com.android.vending", 0, cert)
        tablet.install("ovo.id", null, 0, cert)
        tablet.install("com.example.game", "com.android.vending", 0, cert)
        tablet.listenerConnected(true)
        val status = call("status").getJSONObject("data")
        // Access is still off and the feature not enabled, but the listener was just bound, so
        // only connected is true.
        assertEquals(listOf(false, false, true, 35), listOf("enabled", "access", "connected", "sdk").map(status::get))
        val apps = status.getJSONArray("apps")
        // Only allowed, installed apps are listed; the game is absent. untrustedReason appears
        // only on the untrusted entry.
        assertEquals("""[{"app":"id.dana","name":"DANA","trusted":true},""" +
            """{"app":"ovo.id","name":"OVO","trusted":false,"untrustedReason":"sideloaded"}]""", apps.toString())
    }

    @Test
    fun `setEnabled on asks for a rebind, off discards the stored items`() {
        enable()
        // Enabling is expected to ask Android once to rebind the listener.
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount())
        tablet.notify("id.dana", JSONObject().put("text", "Rp 25.000"))
        assertEquals(1, recent().length())
        call("setEnabled", JSONObject().put("enabled", false))
        // Turning the feature off empties the store as well as stopping new items.
        assertEquals(0, recent().length())
    }

    @Test
    fun `a payment is sent to the web layer once, tagged with its trust, and retained until a listener takes it`() {
        tablet.install("id.dana", "com.android.vending", 0, cert)
        enable()
        val payment = JSONObject().put("title", "Payment").put("text", "Rp 25.000").put("when", 1000)
        // Posted before any addListener, so the plugin must hold it and hand it to the listener
        // once registered.
        tablet.notify("id.dana", payment)
        val listener = tablet.post("PaymentNotifications", "addListener", JSONObject().put("eventName", "payment"))
        // The same payment again is expected to give neither a second event nor a second stored
        // item.
        tablet.notify("id.dana", payment)
        // No text field, only bigText and lines, so the event's text is empty and its lines carry
        // the single line.
        tablet.notify("id.dana", JSONObject().put("bigText", "Rp 40.000").put("lines", JSONArray().put("From SITI")))
        // answers holds every message to the web layer, so events are picked by the listener's
        // callbackId.
        val events = tablet.answers.filter { it.getString("callbackId") == listener }.map { it.getJSONObject("data") }
        assertEquals(listOf("Rp 25.000", ""), events.map { it.getString("text") })
        assertEquals("From SITI", events[1].getString("lines"))
        assertEquals(listOf(true, "com.android.vending"), listOf("trusted", "installer").map(events[0]::get))
        // Newest first: the bigText item, then the one payment, stored once.
        assertEquals(listOf("", "Rp 25.000"), recent().texts())
    }

    @Test
    fun `nothing is stored while disabled, for a group summary, without text, or from an app not allowed`() {
        // Posted before enable, so it must not be kept afterwards.
        tablet.notify("id.dana", JSONObject().put("text", "disabled"))
        enable()
        // Tablet.notify sets FLAG_GROUP_SUMMARY for this one.
        tablet.notify("id.dana", JSONObject().put("text", "summary").put("summary", true))
        // A blank title and no text count as no text.
        tablet.notify("id.dana", JSONObject().put("title", " "))
        tablet.notify("com.example.game", JSONObject().put("text", "coins"))
        assertEquals(0, recent().length())
    }

    @Test
    fun `a disconnected listener is recorded and asks for a rebind`() {
        tablet.listenerConnected(true)
        // The rebind count is 1 here because only the disconnect asks for one; enable was never
        // called.
        tablet.listenerConnected(false)
        assertFalse(call("status").getJSONObject("data").getBoolean("connected"))
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount())
    }

    @Test
    fun `the settings screens open`() {
        call("openAccessSettings")
        val access = started()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, access.action)
        // The extra names the listener as package/class, as Tablet.access writes it.
        assertEquals("com.selteza.app/com.selteza.app.PaymentNotificationListener",
            access.getStringExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME))
        call("openAppDetails")
        assertEquals("package:com.selteza.app", started().dataString)
        call("openBatterySettings")
        val battery = started()
        // The first BatterySettings intent, asking to exempt this package, is expected whenever it
        // can start.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:com.selteza.app", battery.dataString)
    }

    @Test
    fun `a screen that does not start gives way to the next, and none gives NO_SETTINGS`() {
        // With checkActivities on, starting an intent that no activity resolves throws, so both
        // battery screens fail and NO_SETTINGS follows.
        shadowOf(tablet.app).checkActivities(true)
        assertEquals("NO_SETTINGS", call("openBatterySettings").getJSONObject("error").getString("code"))
        val list = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        // Only the list screen resolves, so the exemption request still fails and the plugin must
        // fall back to it.
        shadowOf(tablet.app.packageManager).addResolveInfoForIntent(list, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Battery" }
        })
        assertTrue(call("openBatterySettings").getBoolean("success"))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().action)
    }
}
