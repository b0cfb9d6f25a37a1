// Stand-in (not the app): the tablet and the web layer around MainActivity, on Robolectric as the Android host.
// It starts MainActivity for real, posts the web layer's calls to the bridge's "androidBridge" object as
// native-bridge.js posts them, and keeps every answer (window.Capacitor.fromNative). It also plays the tablet:
// the Bluetooth adapter and paired printers, the user's answer to a permission request, installed apps,
// notification access, the listener's binding, notifications posted by apps and the settings screens started.
package stubs

import android.app.Activity
import android.app.Notification
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import com.getcapacitor.MessageHandler
import com.selteza.app.MainActivity
import com.selteza.app.PaymentNotificationListener
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowNotificationListenerService
import org.robolectric.shadows.ShadowWebView

/** A paired device. Each socket that the app opens to it is read back through Robolectric's socket shadow. */
class Printer(val address: String) {
    /** Socket kinds ("secure", "insecure", "channel1") whose connect this device refuses. */
    val refused = mutableSetOf<String>()
    /** Kinds of the sockets opened to it, in order. */
    val opened = mutableListOf<String>()
    /** Sizes of the writes that reached it and when (System.nanoTime). */
    val writes = mutableListOf<Pair<Int, Long>>()
    val received = ByteArrayOutputStream()
    /** New sockets fail on their first write. */
    var broken = false
    private val sockets = mutableListOf<BluetoothSocket>()

    @Synchronized
    fun open(kind: String): BluetoothSocket {
        opened += kind
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        val shadow = Shadow.extract<ShadowBluetoothSocket>(socket)
        val stream = socket.outputStream
        shadow.setOutputStream(object : PipedOutputStream() {
            override fun write(b: ByteArray, off: Int, len: Int) {
                synchronized(this@Printer) { writes += len to System.nanoTime() }
                stream.write(b, off, len)
            }
            override fun flush() = stream.flush()
        })
        if (kind in refused) socket.close()
        if (broken) shadow.outputStreamSink.close()
        sockets += socket
        return socket
    }

    /** The link drops: the sockets still report connected, but writes to them fail. */
    @Synchronized
    fun drop() {
        drain()
        sockets.forEach { Shadow.extract<ShadowBluetoothSocket>(it).outputStreamSink.close() }
    }

    /** Moves what the app wrote into [received]; returns the new bytes. */
    @Synchronized
    fun drain(): ByteArray {
        val start = received.size()
        for (socket in sockets) {
            val sink = Shadow.extract<ShadowBluetoothSocket>(socket).outputStreamSink
            try {
                while (sink.available() > 0) received.write(sink.read())
            } catch (_: IOException) {
            }
        }
        return received.toByteArray().copyOfRange(start, received.size())
    }
}

class Tablet private constructor(private val out: (String) -> Unit) {
    val scripts = ConcurrentLinkedQueue<String>()
    val printers = ConcurrentHashMap<String, Printer>()
    /** Every answer and event that the bridge sent to the web layer, in order. */
    val answers = mutableListOf<JSONObject>()
    /** The settings screens started, in order. */
    val screens = mutableListOf<Intent>()
    lateinit var activity: MainActivity
    val app = RuntimeEnvironment.getApplication()
    val listener: PaymentNotificationListener by lazy { Robolectric.setupService(PaymentNotificationListener::class.java) }
    private val waiting = linkedMapOf<String, String>()
    private var nextCallbackId = 0
    private var askedPermission: ShadowActivity.PermissionsRequest? = null
    private var answeredPermission: ShadowActivity.PermissionsRequest? = null
    private var rebinds = ShadowNotificationListenerService.getRebindRequestCount()
    private val adapter = shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter)
    private val paired = mutableSetOf<BluetoothDevice>()

    companion object {
        @Volatile
        var current: Tablet? = null
        private val clock = AtomicLong(System.currentTimeMillis())
        private const val PREFIX = "window.Capacitor.fromNative("

        /** Starts MainActivity on a tablet with Bluetooth on, no permission granted, no app installed, no access. */
        fun start(out: (String) -> Unit = {}): Tablet {
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "124.0.6367.54"
            })
            val tablet = Tablet(out)
            current = tablet
            tablet.bluetooth(true)
            tablet.access(false)
            tablet.activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            tablet.settle()
            return tablet
        }
    }

    // The web layer.

    /** Posts a call as native-bridge.js does and waits for its answer (addListener gets none). */
    fun post(plugin: String, method: String, options: JSONObject = JSONObject()): String {
        val id = (++nextCallbackId).toString()
        out("-> $plugin.$method $options")
        if (method != "addListener") waiting[id] = "$plugin.$method"
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method)
            .put("options", options).put("type", "message").toString())
        settle()
        return id
    }

    /** The last answer to a call: {success, data} or {success: false, error: {message, code}}. */
    fun call(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject? = answer(post(plugin, method, options))

    fun answer(callbackId: String): JSONObject? = answers.lastOrNull { it.optString("callbackId") == callbackId }

    /** Runs the main looper until every call has its answer (or a permission request waits), then prints. */
    fun settle() {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            pump()
            if (waiting.isEmpty() || pendingPermission() != null) break
            if (System.currentTimeMillis() > deadline) {
                waiting.forEach { (id, what) -> out("missing: the answer to $what (#$id)") }
                waiting.clear()
            }
            Thread.sleep(2)
        }
        // Work queued on the bridge's plugin thread before this marker has posted its answers when it runs.
        val done = CountDownLatch(1)
        activity.bridge.execute { done.countDown() }
        done.await(5, TimeUnit.SECONDS)
        pump()
    }

    private fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val script = scripts.poll() ?: break
            if (!script.startsWith(PREFIX)) continue
            val answer = JSONObject(script.substring(PREFIX.length, script.length - 1))
            answers += answer
            waiting.remove(answer.optString("callbackId"))
            out("<- $answer")
        }
        for (printer in printers.values) {
            val bytes = printer.drain()
            if (bytes.isNotEmpty()) out("printer ${printer.address} received: ${escape(bytes)}")
        }
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: break
            // A permission request reaches Robolectric as an activity start too; it is printed on its own.
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) continue
            screens += intent
            out("screen: ${intent.action} ${intent.data ?: ""}".trim())
        }
        pendingPermission()?.takeIf { it !== askedPermission }?.let {
            askedPermission = it
            out("permission requested: ${it.requestedPermissions.joinToString()}")
        }
        val count = ShadowNotificationListenerService.getRebindRequestCount()
        if (count != rebinds) out("listener rebind requested")
        rebinds = count
    }

    private fun pendingPermission() = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answeredPermission }

    // The user.

    /** Answers the pending runtime permission request. */
    fun permission(allow: Boolean) {
        val request = pendingPermission() ?: return out("no permission request is pending")
        answeredPermission = request
        val permissions = request.requestedPermissions
        if (allow) shadowOf(app).grantPermissions(*permissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // As Android answers: through dispatchActivityResult, which also ends the request in progress.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
            Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result }))
        settle()
    }

    // Bluetooth.

    fun bluetooth(on: Boolean) = adapter.setEnabled(on)

    /** Pairs a device; a printer has the IMAGING major class. */
    fun pair(address: String, name: String, isPrinter: Boolean): Printer {
        val device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setName(name)
        val major = if (isPrinter) BluetoothClass.Device.Major.IMAGING else BluetoothClass.Device.Major.PHONE
        shadowOf(device).setBluetoothClass(Shadow.newInstance(BluetoothClass::class.java, arrayOf(Int::class.java), arrayOf(major)))
        paired += device
        adapter.setBondedDevices(paired)
        return Printer(address).also { printers[address] = it }
    }

    // Apps and notifications.

    /** Installs (or updates) an app: a null installer is none, the certificate is its signer's encoded bytes. */
    fun install(pkg: String, installer: String?, flags: Int, cert: ByteArray) {
        val signing = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(signing).setSignatures(arrayOf(Signature(cert)))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            longVersionCode = 1
            lastUpdateTime = clock.incrementAndGet()
            applicationInfo = ApplicationInfo().apply { packageName = pkg; this.flags = flags }
            signingInfo = signing
        })
        shadowOf(app.packageManager).setInstallSourceInfo(pkg, installer, installer)
    }

    /** Notification access: the secure setting that NotificationManagerCompat reads. */
    fun access(on: Boolean) {
        val component = "${app.packageName}/${PaymentNotificationListener::class.java.name}"
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", if (on) component else "")
    }

    /** Android binds or unbinds the listener service. */
    fun listenerConnected(connected: Boolean) {
        if (connected) listener.onListenerConnected() else listener.onListenerDisconnected()
        settle()
    }

    /** An app posts a notification: title, text, bigText, lines, id, when, summary. */
    fun notify(pkg: String, content: JSONObject) {
        val notification = Notification()
        notification.`when` = content.optLong("when", notification.`when`)
        if (content.optBoolean("summary")) notification.flags = notification.flags or Notification.FLAG_GROUP_SUMMARY
        mapOf("title" to Notification.EXTRA_TITLE, "text" to Notification.EXTRA_TEXT, "bigText" to Notification.EXTRA_BIG_TEXT)
            .forEach { (key, extra) -> if (content.has(key)) notification.extras.putCharSequence(extra, content.getString(key)) }
        content.optJSONArray("lines")?.let { lines ->
            notification.extras.putCharSequenceArray(Notification.EXTRA_TEXT_LINES, Array(lines.length()) { lines.getString(it) })
        }
        listener.onNotificationPosted(StatusBarNotification(pkg, pkg, content.optInt("id", 1), null, Process.myUid(), 0,
            notification, Process.myUserHandle(), null, System.currentTimeMillis()))
        settle()
    }

    private fun escape(bytes: ByteArray): String = bytes.joinToString("") {
        val c = it.toInt() and 0xff
        when {
            c == '\n'.code -> "\\n"
            c == '\\'.code -> "\\\\"
            c in 0x20..0x7e -> c.toChar().toString()
            else -> "\\x%02x".format(c)
        }
    }
}
