package com.selteza.app

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

// Registered by MainActivity so that the web layer finds the AppUpdater plugin; it exposes no method yet.
@CapacitorPlugin(name = "AppUpdater")
class AppUpdaterPlugin : Plugin()
