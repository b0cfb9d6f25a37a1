/*
 * Drives the BluetoothPrinter plugin through Tablet, which starts MainActivity, posts each call to
 * the bridge and keeps every answer. Each paired Printer records the socket kinds the plugin
 * opens, the size and time of each write, and the bytes that arrive. Each test gets a fresh Tablet
 * with two paired printers and both Bluetooth permissions granted. It then checks an answer's
 * success flag or error code against what the printers saw. BluetoothPermissionTest starts without
 * those permissions to follow the runtime request.
 */
package com.selteza.app

import android.Manifest
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Tablet

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterTest {
    /**
     * Property initialisers run in order, so the tablet exists before the printers are paired on
     * it.
     */
    private val tablet = Tablet.start()
    /**
     * The address is stored upper-case; the connect test passes it lower-case and still expects
     * this printer to receive the data.
     */
    private val kitchen = tablet.pair("66:77:88:99:AA:BB", "Kitchen", true)
    private val bar = tablet.pair("0C:0D:0E:0F:10:11", "Bar", true)
    /**
     * Byte values wrap past 127. 1300 bytes split as 512 + 512 + 276 in the chunking test.
     */
    private val payload = ByteArray(1300) { it.toByte() }

    init {
        // The grant comes after the property initialisers, so MainActivity has already started.
        // Each call here then runs without a pending permission request stopping Tablet.settle.
        shadowOf(tablet.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    }

    /**
     * The !! fails the test when no answer carried this call's callbackId within settle's 5-second
     * wait.
     */
    private fun call(method: String, vararg options: Pair<String, String>) =
        tablet.call("BluetoothPrinter", method, JSONObject(options.toMap()))!!

    /**
     * With no address pair, the write goes to whichever printer connect adopted earlier.
     */
    private fun write(vararg address: Pair<String, String>) =
        call("write", "data" to Base64.encodeToString(payload, Base64.NO_WRAP), *address)

    /**
     * Gives null for a successful answer, since only failures carry an error object.
     */
    private fun JSONObject.code() = optJSONObject("error")?.getString("code")

    @Test
    fun `listPaired puts printers first, then sorts by name`() {
        // A PHONE-class device is paired, so it does not count as a printer. It is expected last
        // even though its name sorts first.
        tablet.pair("00:11:22:33:44:55", "Anna's phone", false)
        val devices = call("listPaired").getJSONObject("data").getJSONArray("devices")
        assertEquals(listOf("Bar", "Kitchen", "Anna's phone"), List(devices.length()) { devices.getJSONObject(it).getString("name") })
    }

    @Test
    fun `connect adopts the printer that write then uses`() {
        assertTrue(call("connect", "address" to "66:77:88:99:aa:bb").getBoolean("success"))
        assertTrue(write().getBoolean("success"))
        assertArrayEquals(payload, kitchen.received.toByteArray())
        // One socket, of the first kind tried, shows the connection was made once and reused by
        // write.
        assertEquals(listOf("secure"), kitchen.opened)
    }

    @Test
    fun `write sends 512-byte chunks with a pause between them`() {
        write("address" to bar.address)
        assertArrayEquals(payload, bar.received.toByteArray())
        // Each entry is one write on the socket stream, so 1300 bytes arrive as 512, 512, then the
        // remaining 276.
        assertEquals(listOf(512, 512, 276), bar.writes.map { it.first })
        // 15,000,000 ns is 15 ms, the least gap expected between consecutive chunks.
        bar.writes.zipWithNext { a, b -> assertTrue(b.second - a.second >= 15_000_000) }
    }

    @Test
    fun `disconnect forgets the adopted printer, but not for another address`() {
        call("connect", "address" to kitchen.address)
        // Disconnecting a different address leaves the Kitchen printer adopted, so the next write
        // still succeeds.
        call("disconnect", "address" to bar.address)
        assertTrue(write().getBoolean("success"))
        // Without an address, disconnect drops the adopted printer.
        call("disconnect")
        assertEquals("NOT_CONNECTED", write().code())
    }

    @Test
    fun `a stale cached socket is reconnected once, through the factory that worked`() {
        // Printer.open closes a refused kind's socket at once, so the secure connect fails and the
        // insecure one is used.
        kitchen.refused += "secure"
        call("connect", "address" to kitchen.address)
        // Closes the sink of every socket opened so far, so the cached insecure socket fails on
        // its next write.
        kitchen.drop()
        assertTrue(write().getBoolean("success"))
        assertArrayEquals(payload, kitchen.received.toByteArray())
        // The retry opens the insecure kind again rather than starting over at secure.
        assertEquals(listOf("secure", "insecure", "insecure"), kitchen.opened)
    }

    @Test
    fun `a failure on a fresh socket is not retried`() {
        // Every new socket now fails on its first write.
        kitchen.broken = true
        assertEquals("WRITE_FAILED", write("address" to kitchen.address).code())
        assertEquals(listOf("secure"), kitchen.opened)
    }

    @Test
    fun `a failed connect still adopts the printer`() {
        // All three kinds are refused, in the order the test expects them tried.
        kitchen.refused += listOf("secure", "insecure", "channel1")
        assertEquals("CONNECT_FAILED", call("connect", "address" to kitchen.address).code())
        kitchen.refused.clear()
        assertTrue(write().getBoolean("success"))
        // The later write opens a fresh secure socket to the adopted address.
        assertEquals(listOf("secure", "insecure", "channel1", "secure"), kitchen.opened)
    }

    @Test
    fun `bad input is refused before Bluetooth is used`() {
        // A name is not a colon-separated address, so both calls are refused on format alone.
        assertEquals("INVALID_ADDRESS", call("connect", "address" to "kitchen").code())
        assertEquals("INVALID_ADDRESS", write("address" to "kitchen").code())
        // An empty string and text that is not Base64 are both expected to give INVALID_DATA.
        assertEquals("INVALID_DATA", call("write", "data" to "").code())
        assertEquals("INVALID_DATA", call("write", "data" to "@@").code())
        // Valid data without an address or an earlier connect gives NOT_CONNECTED.
        assertEquals("NOT_CONNECTED", write().code())
    }

    @Test
    fun `Bluetooth off is reported`() {
        tablet.bluetooth(false)
        assertEquals("BLUETOOTH_OFF", call("listPaired").code())
    }
}

@RunWith(RobolectricTestRunner::class)
class BluetoothPermissionTest {
    @Test
    fun `the Nearby devices permission is asked for, refused, then granted and the call re-run`() {
        // This tablet grants nothing, so the first listPaired triggers a runtime request.
        // Tablet.settle returns while that request is pending, leaving the call unanswered.
        val tablet = Tablet.start()
        val first = tablet.post("BluetoothPrinter", "listPaired")
        tablet.permission(false)
        assertEquals("PERMISSION_DENIED", tablet.answer(first)!!.getJSONObject("error").getString("code"))
        // The second call is posted while no request is pending, so it asks again. After the grant
        // it is expected to run and list no devices, because none were paired.
        val second = tablet.post("BluetoothPrinter", "listPaired")
        tablet.permission(true)
        assertEquals(0, tablet.answer(second)!!.getJSONObject("data").getJSONArray("devices").length())
    }
}
