/*
 * Receives notifications posted on the device and keeps only those from PaymentApps.ALLOWED, and
 * only while the store's enabled flag is on. Each kept notification becomes a JSObject event
 * holding its text fields, timestamps and the poster's trust verdict. The event is offered to
 * PaymentNotificationStore first, and onPayment fires only when the store accepted it as new.
 * Connection changes are mirrored into the store, and a disconnect also requests a rebind.
 */
package com.selteza.app

import android.app.Notification
import android.content.ComponentName
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.getcapacitor.JSObject
import java.security.MessageDigest

class PaymentNotificationListener : NotificationListenerService() {
    companion object {
        /**
         * Volatile so that a callback assigned on one thread is seen by the listener's thread.
         * When it is null, events are still stored but no one is notified.
         */
        @Volatile
        var onPayment: ((JSObject) -> Unit)? = null

        private fun sha256(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray())
                .joinToString("") { "%02x".format(it) }
    }

    override fun onListenerConnected() {
        PaymentNotificationStore.setConnected(this, true)
    }

    override fun onListenerDisconnected() {
        PaymentNotificationStore.setConnected(this, false)
        // Asks the system to reconnect this listener after it was dropped.
        requestRebind(ComponentName(this, PaymentNotificationListener::class.java))
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName !in PaymentApps.ALLOWED) return
        if (!PaymentNotificationStore.enabled(this)) return
        val n = sbn.notification ?: return
        // Group summaries are skipped so that a summary and its child notifications do not yield
        // separate events.
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return

        val extras = n.extras
        // Prefers the expanded title over the normal title.
        val title = (extras.getCharSequence(Notification.EXTRA_TITLE_BIG)
            ?: extras.getCharSequence(Notification.EXTRA_TITLE))?.toString().orEmpty()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString().orEmpty()
        val lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
            ?.joinToString("\n") { it.toString() }.orEmpty()
        // A notification whose four text fields are all blank produces no event.
        if (title.isBlank() && text.isBlank() && bigText.isBlank() && lines.isBlank()) return

        val trust = PaymentApps.trust(this, sbn.packageName)
        // The first 32 hex characters of a hash over the package, key, post time and text. A
        // repost with identical content gets the same id and is rejected by the store, while a
        // content change gives a new id.
        val id = sha256("${sbn.packageName}|${sbn.key}|${n.`when`}|$title|$text|$bigText|$lines").take(32)
        val event = JSObject()
            .put("id", id)
            .put("app", sbn.packageName)
            .put("appName", PaymentApps.ALLOWED[sbn.packageName])
            .put("title", title)
            .put("text", text)
            .put("bigText", bigText)
            .put("lines", lines)
            .put("postedAt", sbn.postTime)
            .put("receivedAt", System.currentTimeMillis())
            .put("trusted", trust.trusted)
            .put("installer", trust.installer)
            .put("cert", trust.cert)
        // untrustedReason is present only when the package is untrusted.
        trust.reason?.let { event.put("untrustedReason", it) }
        if (PaymentNotificationStore.add(this, event)) {
            onPayment?.invoke(event)
        }
    }
}
