package com.selteza.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** The battery optimisation screens, in preference order, for openBatterySettings. */
object BatterySettings {
    fun intents(context: Context): List<Intent> = listOf(
        // Asks directly to exempt this package; needs REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName)),
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
    )
}
