package com.selteza.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Build
import android.util.Base64
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Bluetooth ESC/POS printing via classic Bluetooth (SPP) for thermal printers.
 *
 * Connected sockets are cached per address, and data is written in 512-byte
 * chunks with a short pause between chunks. A broken cached socket is
 * recovered with one transparent reconnect.
 */
@CapacitorPlugin(
    name = "BluetoothPrinter",
    permissions = [
        Permission(
            alias = BluetoothPrinterPlugin.PERMISSIONS,
            strings = [
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
            ],
        ),
    ],
)
class BluetoothPrinterPlugin : Plugin() {
    companion object {
        const val PERMISSIONS = "bluetooth"

        // Standard SPP (RFCOMM) UUID.
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        private const val CHUNK_SIZE = 512
        private const val CHUNK_PAUSE_MS = 15L

        // Error codes passed to call.reject().
        private const val ERR_PERMISSION_DENIED = "PERMISSION_DENIED"
        private const val ERR_BLUETOOTH_UNAVAILABLE = "BLUETOOTH_UNAVAILABLE"
        private const val ERR_BLUETOOTH_OFF = "BLUETOOTH_OFF"
        private const val ERR_INVALID_ADDRESS = "INVALID_ADDRESS"
        private const val ERR_INVALID_DATA = "INVALID_DATA"
        private const val ERR_NOT_CONNECTED = "NOT_CONNECTED"
        private const val ERR_CONNECT_FAILED = "CONNECT_FAILED"
        private const val ERR_WRITE_FAILED = "WRITE_FAILED"
    }

    /**
     * One worker thread serialises access to sockets, targetAddress and workingFactory, and runs
     * connects, writes and disconnects in submission order.
     */
    private val io = Executors.newSingleThreadExecutor()

    // Cached connected sockets, keyed by MAC. Only touched on the io executor.
    private val sockets = mutableMapOf<String, BluetoothSocket>()

    // The printer adopted by connect(); write() without an explicit address
    // targets this one. Cleared by disconnect() without an address.
    private var targetAddress: String? = null

    // Socket-creation path that already worked per address — a known-good
    // factory is the only one tried on reconnect.
    private val workingFactory = mutableMapOf<String, Int>()

    private val adapter: BluetoothAdapter? by lazy {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }

    /** Returns every bonded device, printer-class ones first, then by name. */
    @PluginMethod
    fun listPaired(call: PluginCall) {
        withPermission(call) {
            // readyAdapter() has already rejected the call when it returns null.
            val adapter = readyAdapter(call) ?: return@withPermission
            val devices = JSArray()
            // Sorting descending on a Boolean puts printers (true) first; within each group names
            // are compared, with a missing name treated as empty.
            adapter.bondedDevices
                .sortedWith(compareByDescending<BluetoothDevice> { it.isPrinter() }.thenBy { it.name.orEmpty() })
                .forEach { device ->
                    devices.put(JSObject().put("address", device.address).put("name", device.name ?: device.address))
                }
            call.resolve(JSObject().put("devices", devices))
        }
    }

    /** Opens (and caches) an SPP socket and adopts the printer as write target. */
    @PluginMethod
    fun connect(call: PluginCall) {
        // checkBluetoothAddress accepts only upper-case hex, and the upper-cased form also keeps
        // the cache keys consistent.
        val address = call.getString("address")?.uppercase()
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            call.reject("Invalid Bluetooth address: $address", ERR_INVALID_ADDRESS)
            return
        }
        withPermission(call) {
            val adapter = readyAdapter(call) ?: return@withPermission
            io.execute {
                // The address is adopted before connecting, so a failed connect() still becomes
                // the default target for write().
                targetAddress = address
                try {
                    ensureConnected(adapter, address)
                    call.resolve()
                } catch (e: IOException) {
                    call.reject("Could not connect to $address: ${e.message}", ERR_CONNECT_FAILED, e)
                }
            }
        }
    }

    /**
     * Writes raw bytes (base64) to a printer. `address` is optional — without it
     * the printer adopted by connect() is used.
     */
    @PluginMethod
    fun write(call: PluginCall) {
        val payload = try {
            call.getString("data")?.let { Base64.decode(it, Base64.DEFAULT) }
        } catch (ignored: IllegalArgumentException) {
            null
        }
        // Both a missing string and malformed base64 arrive here as null; an empty decode is
        // rejected too.
        if (payload == null || payload.isEmpty()) {
            call.reject("data must be non-empty base64", ERR_INVALID_DATA)
            return
        }
        val requestedAddress = call.getString("address")?.uppercase()
        if (requestedAddress != null && !BluetoothAdapter.checkBluetoothAddress(requestedAddress)) {
            call.reject("Invalid Bluetooth address: $requestedAddress", ERR_INVALID_ADDRESS)
            return
        }
        withPermission(call) {
            val adapter = readyAdapter(call) ?: return@withPermission
            io.execute {
                // Resolved on the io thread so that it sees the target set by any connect() queued
                // earlier.
                val address = requestedAddress
                    ?: targetAddress
                    ?: run {
                        call.reject("Call connect() before write()", ERR_NOT_CONNECTED)
                        return@execute
                    }
                try {
                    writeWithReconnect(adapter, address, payload)
                    call.resolve()
                } catch (e: IOException) {
                    call.reject("Printing to $address failed: ${e.message}", ERR_WRITE_FAILED, e)
                }
            }
        }
    }

    /** Closes the socket for one address (or all of them) and forgets adoption. */
    @PluginMethod
    fun disconnect(call: PluginCall) {
        val address = call.getString("address")?.uppercase()
        io.execute {
            if (address == null) {
                targetAddress = null
                sockets.keys.toList().forEach { closeSocket(it) }
            } else {
                // The adopted target is cleared only when it matches the address being closed.
                if (targetAddress == address) targetAddress = null
                closeSocket(address)
            }
            call.resolve()
        }
    }

    override fun handleOnDestroy() {
        // The close task is queued before shutdown(), which still runs already-queued tasks but
        // accepts no new ones.
        io.execute { sockets.keys.toList().forEach { closeSocket(it) } }
        io.shutdown()
    }

    /**
     * Below Android 12 these permissions are not requested at runtime, so the alias is only
     * checked on S and above.
     */
    private fun hasPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            getPermissionState(PERMISSIONS) == PermissionState.GRANTED

    private fun withPermission(call: PluginCall, block: () -> Unit) {
        if (hasPermission()) {
            block()
        } else {
            // On a grant, onPermissionResult re-runs the original method with the same call.
            requestPermissionForAlias(PERMISSIONS, call, "onPermissionResult")
        }
    }

    @PermissionCallback
    private fun onPermissionResult(call: PluginCall) {
        if (!hasPermission()) {
            call.reject("Nearby devices permission denied", ERR_PERMISSION_DENIED)
            return
        }
        // Re-dispatch to connect/write/listPaired now that permission was granted.
        when (call.methodName) {
            "connect" -> connect(call)
            "write" -> write(call)
            "listPaired" -> listPaired(call)
            else -> call.reject("Unexpected method ${call.methodName}")
        }
    }

    private fun readyAdapter(call: PluginCall): BluetoothAdapter? {
        val adapter = this.adapter
        if (adapter == null) {
            call.reject("This device has no Bluetooth", ERR_BLUETOOTH_UNAVAILABLE)
            return null
        }
        if (!adapter.isEnabled) {
            call.reject("Bluetooth is turned off", ERR_BLUETOOTH_OFF)
            return null
        }
        return adapter
    }

    /**
     * Returns a connected cached socket or builds a new one. Writes go through
     * [writeWithReconnect], which handles recovering from a broken cache entry.
     */
    private fun ensureConnected(adapter: BluetoothAdapter, address: String): BluetoothSocket {
        val cached = sockets[address]
        // A cached socket is reused only while it reports connected; any other entry is closed and
        // removed before a new one is built.
        if (cached != null && cached.isConnected) return cached
        closeSocket(address)

        try {
            if (adapter.isDiscovering) {
                adapter.cancelDiscovery()
            }
        } catch (ignored: SecurityException) {
            // Discovery state is only an optimisation; ignore.
        }
        val device = adapter.getRemoteDevice(address)
        val known = workingFactory[address]
        // Once a factory has worked for an address, reconnects try only that one; if it fails, the
        // others are not tried again.
        val order = if (known != null) listOf(known) else socketFactories.indices.toList()
        var lastError: IOException? = null
        for (index in order) {
            val socket = try {
                socketFactories[index](device)
            } catch (e: Exception) {
                lastError = IOException(e.message, e)
                continue
            }
            try {
                socket.connect()
                // The socket is cached, and its factory remembered, only after connect() succeeds.
                sockets[address] = socket
                workingFactory[address] = index
                return socket
            } catch (e: IOException) {
                lastError = e
                try {
                    socket.close()
                } catch (ignored: IOException) {
                }
            }
        }
        // lastError stays null only when no factory index is tried.
        throw lastError ?: IOException("Printer not reachable")
    }

    private fun writeWithReconnect(adapter: BluetoothAdapter, address: String, payload: ByteArray) {
        // Sampled before ensureConnected(), which would otherwise put a fresh socket in the cache
        // and make every failure look like a stale cached one.
        val wasCached = sockets[address]?.isConnected == true
        try {
            sendChunked(ensureConnected(adapter, address), payload)
        } catch (e: IOException) {
            // Dropping the entry makes ensureConnected() build a new socket instead of handing
            // back the one that just failed, which may still report isConnected.
            closeSocket(address)
            // Only retry when the failure could have been a stale cached socket;
            // a fresh connection failing means the printer is gone.
            if (!wasCached) throw e
            // Only one retry; a second IOException propagates. The retry sends the whole payload
            // again from its first byte.
            sendChunked(ensureConnected(adapter, address), payload)
        }
    }

    private fun sendChunked(socket: BluetoothSocket, payload: ByteArray) {
        val stream = socket.outputStream
        var offset = 0
        while (offset < payload.size) {
            // For 1300 bytes this gives chunks of 512, 512 and 276.
            val length = minOf(CHUNK_SIZE, payload.size - offset)
            stream.write(payload, offset, length)
            stream.flush()
            offset += length
            // Pauses fall only between chunks: 1300 bytes sleep twice, and a payload of 512 bytes
            // or less never sleeps.
            if (offset < payload.size) Thread.sleep(CHUNK_PAUSE_MS)
        }
    }

    private fun closeSocket(address: String) {
        try {
            sockets.remove(address)?.close()
        } catch (ignored: IOException) {
        }
    }

    private fun BluetoothDevice.isPrinter(): Boolean =
        bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING

    // Socket-creation paths tried in order. 1) The registered SPP service record,
    // 2) insecure SPP — no encryption handshake, 3) the hidden
    // createRfcommSocket(channel 1) via reflection as a last resort.
    private val socketFactories: List<(BluetoothDevice) -> BluetoothSocket> = listOf(
        { it.createRfcommSocketToServiceRecord(SPP_UUID) },
        { it.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
        {
            // Int::class.javaPrimitiveType resolves the overload that takes a primitive int
            // channel.
            it.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                .invoke(it, 1) as BluetoothSocket
        },
    )
}
