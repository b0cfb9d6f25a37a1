// Stand-in (not the app): the Robolectric shadows that the Tablet stand-in adds to the Android host. They give
// Capacitor's bridge what a tablet has (a WebView that keeps every script it evaluates, a ServiceWorkerController)
// and give each paired device sockets of its own, so that a printer receives what the app writes to it.
// Registered for every test in src/test/resources/robolectric.properties.
package stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.IOException
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView keeps only the last script: this one hands each to the running Tablet too. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        Tablet.current?.scripts?.add(script)
    }
}

/** Robolectric's ServiceWorkerController.getInstance throws; the bridge only sets a client on it. */
@Implements(ServiceWorkerController::class)
class NoServiceWorkers {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}

/**
 * Robolectric hands every device one shared socket, from the secure factory alone: here each of the three SPP
 * factories opens a new socket to the paired device, which the device's Printer accepts or refuses.
 */
@Implements(BluetoothDevice::class)
class PrinterDevice : ShadowBluetoothDevice() {
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = open("secure")

    @Implementation
    fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = open("insecure")

    @Implementation
    fun createRfcommSocket(channel: Int): BluetoothSocket = open("channel$channel")

    @field:RealObject
    private lateinit var device: BluetoothDevice

    private fun open(kind: String): BluetoothSocket =
        Tablet.current?.printers?.get(device.address)?.open(kind) ?: throw IOException("${device.address} is not paired")
}
