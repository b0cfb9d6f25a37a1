/*
 * Tests PaymentNotificationStore and PaymentApps.trust directly against the Robolectric
 * application context, not through the bridge. item builds an entry with an id and a receivedAt
 * that defaults to now, and recentIds reads the ids back in the order recent gives them. Apps come
 * from Tablet.install, whose installer, flags, certificate and rising lastUpdateTime feed the
 * trust verdicts checked here.
 */
package com.selteza.app

import android.content.pm.ApplicationInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Tablet

@RunWith(RobolectricTestRunner::class)
class PaymentRulesTest {
    private val tablet = Tablet.start()
    private val context = tablet.app

    /**
     * A null receivedAt leaves the key out, since JSONObject.put with null removes it.
     */
    private fun item(id: Any, receivedAt: Long? = System.currentTimeMillis()) =
        JSONObject().put("id", id.toString()).put("receivedAt", receivedAt)

    private fun recentIds() = PaymentNotificationStore.recent(context).let { items -> List(items.length()) { items.getJSONObject(it).getString("id") } }

    private fun reason(pkg: String) = PaymentApps.trust(context, pkg).reason

    @Test
    fun `the store refuses an id it holds, keeps the newest 60 and hides what is a day old`() {
        assertTrue(PaymentNotificationStore.add(context, item("a").put("text", "first")))
        // The duplicate id is refused and the first entry's text is kept.
        assertFalse(PaymentNotificationStore.add(context, item("a").put("text", "again")))
        assertEquals("first", PaymentNotificationStore.recent(context).getJSONObject(0).getString("text"))
        // With "a" plus 60 more, only the newest 60 are kept, so "a" is dropped.
        for (i in 1..60) PaymentNotificationStore.add(context, item(i))
        assertEquals((60 downTo 1).map { "$it" }, recentIds())
        // One day plus one second old, just past the cut-off.
        PaymentNotificationStore.add(context, item("old", System.currentTimeMillis() - 24 * 3600_000L - 1000))
        PaymentNotificationStore.add(context, item("undated", null))
        // Stored newest first: undated, old, 60 .. 3; the first two are hidden.
        assertEquals((60 downTo 3).map { "$it" }, recentIds())
    }

    @Test
    fun `trust weighs the allowed list, the installer, the debuggable and system flags`() {
        val cert = byteArrayOf(1, 2, 3)
        // The allowed list is checked before installation, so an app not on it gives not_allowed
        // even though it is not installed.
        assertEquals("not_allowed", reason("com.example.game"))
        assertEquals("not_installed", reason("id.dana"))
        // A Play Store installer does not outweigh the debuggable flag.
        tablet.install("id.dana", "com.android.vending", ApplicationInfo.FLAG_DEBUGGABLE, cert)
        assertEquals("debuggable", reason("id.dana"))
        tablet.install("ovo.id", "com.example.installer", 0, cert)
        assertEquals("sideloaded", reason("ovo.id"))
        // No installer, yet the system flag makes the app trusted.
        tablet.install("com.bca", null, ApplicationInfo.FLAG_SYSTEM, cert)
        val system = PaymentApps.trust(context, "com.bca")
        assertTrue(system.trusted)
        // The cert value derived from these three bytes is pinned exactly.
        assertEquals("039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81", system.cert)
    }

    @Test
    fun `a cached trust is renewed only when the app is updated`() {
        tablet.install("id.dana", null, 0, byteArrayOf(1))
        assertEquals("sideloaded", reason("id.dana"))
        // The installer changes but lastUpdateTime does not, so the cached sideloaded verdict
        // stays.
        shadowOf(context.packageManager).setInstallSourceInfo("id.dana", "com.android.vending", "com.android.vending")
        assertEquals("sideloaded", reason("id.dana"))
        // Reinstalling raises lastUpdateTime through Tablet's clock, which renews the cached
        // trust.
        tablet.install("id.dana", "com.android.vending", 0, byteArrayOf(1))
        assertTrue(PaymentApps.trust(context, "id.dana").trusted)
    }
}
