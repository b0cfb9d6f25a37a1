// Stand-in (not the app): plays a session file on the Tablet stand-in, one action a line, printing as it goes.
// mvn -q test -Dtest=Session [-Dsession=FILE]; without -Dsession it plays stubs/example.session.
//   call <Plugin> <method> [options as JSON]        a call of the web layer (addListener too)
//   bluetooth on|off                                 the adapter
//   pair <address> printer|other <name>              a paired device
//   permission allow|deny                            the answer to the pending Nearby devices request
//   install <package> <installer|-> release|debuggable|system <certificate hex>
//   access on|off                                    notification access for the app's listener
//   listener connected|disconnected                  Android binds or unbinds the listener
//   notify <package> <JSON: title, text, bigText, lines, id, when, summary>
package stubs

import android.content.pm.ApplicationInfo
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Session {
    @Test
    fun play() {
        val tablet = Tablet.start(::println)
        println("MainActivity started; the bridge has " + listOf("BluetoothPrinter", "PaymentNotifications", "AppUpdater")
            .joinToString { "$it (${tablet.activity.bridge.getPlugin(it)?.instance?.javaClass?.simpleName})" })
        for (line in File(System.getProperty("session") ?: "stubs/example.session").readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            println("\n# $line")
            // The first n - 1 words, then the rest of the line (a name or JSON) as one.
            fun fields(n: Int) = line.trim().split(Regex("\\s+"), limit = n)
            val words = fields(2)
            val arg = words.getOrElse(1) { "" }
            when (words[0]) {
                "call" -> fields(4).let { tablet.post(it[1], it[2], JSONObject(it.getOrElse(3) { "{}" })) }
                "bluetooth" -> tablet.bluetooth(arg == "on")
                "pair" -> fields(4).let { tablet.pair(it[1].uppercase(), it[3], it[2] == "printer") }
                "permission" -> tablet.permission(arg == "allow")
                "install" -> {
                    val (_, pkg, installer, flags, cert) = fields(5)
                    val flag = mapOf("debuggable" to ApplicationInfo.FLAG_DEBUGGABLE, "system" to ApplicationInfo.FLAG_SYSTEM)
                    tablet.install(pkg, installer.takeIf { it != "-" }, flag[flags] ?: 0, cert.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
                }
                "access" -> tablet.access(arg == "on")
                "listener" -> tablet.listenerConnected(arg == "connected")
                "notify" -> fields(3).let { tablet.notify(it[1], JSONObject(it[2])) }
                else -> println("unknown action: ${words[0]}")
            }
        }
    }
}
