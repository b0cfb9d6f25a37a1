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
            val words = line.trim().split(Regex("\\s+"), limit = 4)
            val arg = words.getOrElse(1) { "" }
            when (words[0]) {
                "call" -> tablet.post(arg, words[2], JSONObject(words.getOrElse(3) { "{}" }))
                "bluetooth" -> tablet.bluetooth(arg == "on")
                "pair" -> tablet.pair(arg.uppercase(), words[3], words[2] == "printer")
                "permission" -> tablet.permission(arg == "allow")
                "install" -> {
                    val (flags, cert) = words[3].split(" ", limit = 2)
                    val flag = mapOf("debuggable" to ApplicationInfo.FLAG_DEBUGGABLE, "system" to ApplicationInfo.FLAG_SYSTEM)
                    tablet.install(arg, words[2].takeIf { it != "-" }, flag[flags] ?: 0, cert.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
                }
                "access" -> tablet.access(arg == "on")
                "listener" -> tablet.listenerConnected(arg == "connected")
                "notify" -> tablet.notify(arg, JSONObject(line.trim().split(Regex("\\s+"), limit = 3)[2]))
                else -> println("unknown action: ${words[0]}")
            }
        }
    }
}
