/*
 * Checks start-up: that MainActivity's bridge holds the three plugins under their web names, and
 * that every id in the generated R class resolves to a resource of the same type and name in this
 * package.
 */
package com.selteza.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Tablet

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun `MainActivity builds the bridge with its three plugins`() {
        val bridge = Tablet.start().activity.bridge
        // Compares the instance's class, so the name must map to this exact plugin class.
        assertEquals(BluetoothPrinterPlugin::class.java, bridge.getPlugin("BluetoothPrinter").instance.javaClass)
        assertEquals(PaymentNotificationsPlugin::class.java, bridge.getPlugin("PaymentNotifications").instance.javaClass)
        assertEquals(AppUpdaterPlugin::class.java, bridge.getPlugin("AppUpdater").instance.javaClass)
    }

    @Test
    fun `every id of R names its resource in the linked APK`() {
        val resources = Tablet.start().app.resources
        // Each nested class of R is a resource type, and each of its fields holds an id of that
        // type.
        for (type in R::class.java.declaredClasses) for (field in type.fields) {
            val id = field.getInt(null)
            // An entry name such as a.b appears in R as a_b, so dots are turned into underscores
            // before comparing.
            val name = resources.getResourceEntryName(id).replace('.', '_')
            assertEquals("com.selteza.app:${type.simpleName}/${field.name}",
                "${resources.getResourcePackageName(id)}:${resources.getResourceTypeName(id)}/$name")
        }
    }
}
