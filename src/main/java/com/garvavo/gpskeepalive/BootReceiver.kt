package com.garvavo.gpskeepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Starts sharing again after a reboot when it was on and the worker chose to resume it. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = LocationPreferences(context)
        // Both stored flags must be true, and any broadcast other than a completed boot is
        // ignored.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && prefs.sharingEnabled && prefs.resumeOnBoot) {
            context.startForegroundService(Intent(context, KeepAliveService::class.java))
        }
    }
}
