package com.selteza.app

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.service.notification.NotificationListenerService
import androidx.core.app.NotificationManagerCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

// Bridge between the payment notification listener and the web layer. The
// listener only runs once the user has granted Notification access and
// switched the feature on.
@CapacitorPlugin(name = "PaymentNotifications")
@Suppress("unused")
class PaymentNotificationsPlugin : Plugin() {
    private val component: ComponentName by lazy {
        ComponentName(context, PaymentNotificationListener::class.java)
    }

    override fun load() {
        // Forward each recognised payment to the web layer, retaining it until
        // a listener consumes it.
        PaymentNotificationListener.onPayment = { record ->
            notifyListeners("payment", record, true)
        }
        // Reconnects at startup when access and the feature were already on.
        rebind()
    }

    override fun handleOnDestroy() {
        // Stops payments from being forwarded to this plugin after it is destroyed.
        PaymentNotificationListener.onPayment = null
    }

    override fun handleOnResume() {
        // Access may have been granted in Settings while the app was away.
        rebind()
    }

    /**
     * True when any listener from this package is enabled, not just this component.
     */
    private fun hasAccess(): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(context)
            .contains(context.packageName)

    /**
     * Asks the system to rebind the listener when access is granted and the
     * feature is enabled.
     */
    private fun rebind() {
        if (!hasAccess() || !PaymentNotificationStore.enabled(context)) return
        try {
            // Only allowed once the user has granted notification access.
            NotificationListenerService.requestRebind(component)
        } catch (_: Exception) {
            // Rebinding is best-effort.
        }
    }

    /** Reports the feature state, device details and per-app trust of the
     *  installed payment apps. */
    @PluginMethod
    fun status(call: PluginCall) {
        val power = context.getSystemService(PowerManager::class.java)
        val apps = JSArray()
        for ((pkg, trust) in PaymentApps.installed(context)) {
            val entry = JSObject()
                .put("app", pkg)
                .put("name", PaymentApps.ALLOWED[pkg])
                .put("trusted", trust.trusted)
            // The key is left out entirely for apps with no reason.
            trust.reason?.let { entry.put("untrustedReason", it) }
            apps.put(entry)
        }
        call.resolve(JSObject()
            .put("enabled", PaymentNotificationStore.enabled(context))
            .put("access", hasAccess())
            .put("connected", PaymentNotificationStore.connected(context))
            // Without a PowerManager the app is reported as unrestricted.
            .put("batteryUnrestricted", power?.isIgnoringBatteryOptimizations(context.packageName) != false)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("manufacturer", Build.MANUFACTURER.lowercase())
            .put("apps", apps))
    }

    @PluginMethod
    fun setEnabled(call: PluginCall) {
        // getBoolean yields null for a missing or non-boolean value; comparing with true turns the
        // feature off in that case.
        val on = call.getBoolean("enabled", false) == true
        PaymentNotificationStore.setEnabled(context, on)
        // Disabling only stores the flag; no rebind or unbind is requested.
        if (on) rebind()
        call.resolve()
    }

    /** Returns the recently stored payment notifications. */
    @PluginMethod
    fun recent(call: PluginCall) {
        call.resolve(JSObject().put("items", PaymentNotificationStore.recent(context)))
    }

    @PluginMethod
    fun openAccessSettings(call: PluginCall) {
        // The detail screen deep-links straight to our app's row on API 30+;
        // older builds only have the generic list.
        val detail = Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS).putExtra(
            Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
            component.flattenToString())
        val generic = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        start(call, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) listOf(detail, generic) else listOf(generic))
    }

    @PluginMethod
    fun openAppDetails(call: PluginCall) {
        // The "package:" URI points the details screen at this app.
        start(call, listOf(Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + context.packageName))))
    }

    @PluginMethod
    fun openBatterySettings(call: PluginCall) = start(call, BatterySettings.intents(context))

    /** Tries each intent in turn: not every tablet ships every settings screen. */
    private fun start(call: PluginCall, intents: List<Intent>) {
        // The first intent that starts wins, so list order is preference order; each failure falls
        // through to the next.
        for (intent in intents) {
            try {
                activity.startActivity(intent)
                call.resolve()
                return
            } catch (_: Exception) {
            }
        }
        // Reached only when every intent threw, including an empty list.
        call.reject("No settings screen for this on this tablet", "NO_SETTINGS")
    }
}
