/*
 * Decides whether notifications from a fixed set of payment apps come from a genuine install, by
 * reading each package's signing info, install source and flags from the PackageManager. trust()
 * rejects unlisted or missing packages first. Otherwise it returns a cached verdict while the
 * package's version and update time are unchanged, or it computes a new one and stores it.
 * installed() runs trust() over every allowed package and keeps those present on the device. The
 * cache is only touched inside the synchronized trust().
 */
package com.selteza.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

object PaymentApps {

    // package → display name of the payment apps whose notifications are accepted.
    val ALLOWED: Map<String, String> = linkedMapOf(
        "com.bca" to "BCA mobile",
        "com.bca.mybca.omni.android" to "myBCA",
        "com.bca.msb" to "Merchant BCA",
        "com.bcadigital.blu" to "blu by BCA Digital",
        "id.bmri.livin" to "Livin' by Mandiri",
        "id.bmri.livinmerchant" to "Livin' Merchant",
        "id.co.bri.brimo" to "BRImo",
        "id.co.bri.merchant" to "BRImerchant",
        "id.bni.wondr" to "wondr by BNI",
        "src.com.bni" to "BNI Mobile Banking",
        "id.co.bni.merchant" to "BNI Merchant",
        "com.bsm.activity2" to "BSI Mobile",
        "co.id.bankbsi.superapp" to "BYOND by BSI",
        "co.id.bankbsi.qrismerchant" to "BYOND Merchant",
        "com.gojek.gopaymerchant" to "GoPay Merchant",
        "com.gojek.resto" to "GoFood Merchant",
        "com.gojek.gopay" to "GoPay",
        "id.dana" to "DANA",
        "id.dana.kasir" to "DANA Kasir",
        "ovo.id" to "OVO",
        "com.shopeepay.merchant.id" to "Shopee Partner",
        "id.co.bankbkemobile.digitalbank" to "SeaBank",
        "com.jago.digitalBanking" to "Bank Jago",
    )

    /**
     * Installer package names that count as app stores. A package installed by one of these, or
     * flagged as a system app, counts as coming from a store.
     */
    private val STORES = setOf(
        "com.android.vending",
        "com.google.android.feedback",
        "com.sec.android.app.samsungapps",
        "com.xiaomi.market",
        "com.xiaomi.mipicks",
        "com.heytap.market",
        "com.oppo.market",
        "com.bbk.appstore",
        "com.huawei.appmarket",
        "com.transsnet.store",
    )

    /**
     * Verdict for one package. When trusted is false, reason is "not_allowed", "not_installed",
     * "debuggable" or "sideloaded". installer and cert are always null for the first two.
     */
    class Trust(val trusted: Boolean, val reason: String?, val installer: String?, val cert: String?)

    // Per-package cache, reused until the version code or last update time changes.
    private val cache = LinkedHashMap<String, Pair<Long, Trust>>()

    /**
     * Serializes reads and writes of the shared cache across threads.
     */
    @Synchronized
    fun trust(context: Context, pkg: String): Trust {
        // Checked before any PackageManager call, so unlisted packages are never looked up or
        // cached.
        if (!ALLOWED.containsKey(pkg)) return Trust(false, "not_allowed", null, null)
        val pm = context.packageManager
        val info: PackageInfo = try {
            // On API 28+ this flag fills signingInfo, which is the field certOf reads on the same
            // API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
            }
        } catch (_: PackageManager.NameNotFoundException) {
            // Not cached, so a later install is picked up on the next call.
            return Trust(false, "not_installed", null, null)
        }
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        // Cache key built from the version code and the last update time, for example versionCode
        // 5 and lastUpdateTime 100 give 5 xor 200 = 205.
        val fingerprint = versionCode xor (info.lastUpdateTime shl 1)
        // A hit needs the same fingerprint. After an update the stale verdict is recomputed and
        // replaced below.
        cache[pkg]?.let { if (it.first == fingerprint) return it.second }

        // Any failure yields null. Null is not in STORES, so the package is treated as sideloaded
        // unless it is a system app.
        val installer: String? = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(pkg).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(pkg)
            }
        } catch (_: Exception) {
            null
        }

        // A missing applicationInfo counts as flags 0, meaning neither system nor debuggable.
        val fromStore = installer in STORES || (info.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM != 0
        // The debuggable check comes first, so a debuggable build is untrusted even when a store
        // installed it.
        val result = when {
            (info.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE != 0 ->
                Trust(false, "debuggable", installer, certOf(info))
            !fromStore -> Trust(false, "sideloaded", installer, certOf(info))
            else -> Trust(true, null, installer, certOf(info))
        }
        cache[pkg] = fingerprint to result
        return result
    }

    /**
     * Returns the lowercase hex SHA-256 of the first signer, which is 64 characters long, or null
     * when no signer info is present.
     */
    private fun certOf(info: PackageInfo): String? {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        }
        val sig = signatures?.firstOrNull() ?: return null
        val digest = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
        // Each byte becomes two hex digits. A negative byte such as -1 prints as "ff".
        return digest.joinToString("") { "%02x".format(it) }
    }

    // Allowed apps that are installed, with their trust status.
    fun installed(context: Context): List<Pair<String, Trust>> =
        ALLOWED.keys.map { it to trust(context, it) }.filter { it.second.reason != "not_installed" }
}
