/*
 * Runs as a foreground service while sharing is on: it listens for location updates and sends each
 * fix to the presence API as a heartbeat. If no new fix arrives in time, it re-sends the last one.
 * Network calls run one at a time on a background executor. Their results, the resend timer,
 * `lastFix` and `ttlSeconds` are all handled on the main thread. A stop intent, from the
 * notification button or the screen, turns sharing off, queues a leave call, tells the screen and
 * stops the service; `onDestroy` then shuts the executor and drops the location updates.
 */
package com.garvavo.gpskeepalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.drawable.Icon
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

class KeepAliveService : Service(), LocationListener {

    /**
     * Runs heartbeat results and the resend timer on the main thread, the same thread that
     * delivers location updates.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread keeps heartbeats and the leave call in the order they were queued.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var prefs: LocationPreferences
    private var lastFix: Location? = null
    /**
     * A positive `ttl_seconds` in a heartbeat answer replaces this value; with the default of 120
     * the last fix is re-sent after 60 s.
     */
    private var ttlSeconds = DEFAULT_TTL_SECONDS
    /**
     * Re-sends the most recent fix unchanged; it does nothing if no fix has arrived yet.
     */
    private val resend = Runnable { lastFix?.let(::send) }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        prefs = LocationPreferences(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            prefs.sharingEnabled = false
            // The leave call is queued before `stopSelf`; `shutdown` in `onDestroy` still lets
            // tasks that are already queued run.
            executor.execute { client().leave(prefs.getSessionId()) }
            screen?.onStopped()
            stopSelf()
            return START_NOT_STICKY
        }
        // A service started with `startForegroundService` must call this promptly, so it comes
        // before the location request.
        startForeground(NOTIFICATION_ID, notification())
        val provider = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) LocationManager.FUSED_PROVIDER else LocationManager.GPS_PROVIDER
        (getSystemService(LOCATION_SERVICE) as LocationManager)
            .requestLocationUpdates(provider, INTERVAL_MS, 0f, this, Looper.getMainLooper())
        // After the system kills and restarts the service, the intent may be null, which takes the
        // start path above.
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        lastFix = location
        send(location)
    }

    private fun send(fix: Location) {
        // Cancels any pending resend so only one timer exists; the next one is set once this
        // heartbeat's answer comes back.
        handler.removeCallbacks(resend)
        // A fix without accuracy sends null rather than a made-up radius.
        val accuracy = if (fix.hasAccuracy()) fix.accuracy else null
        executor.execute {
            val result = client().heartbeat(
                prefs.getSessionId(), prefs.roleKey, prefs.displayName,
                fix.latitude, fix.longitude, accuracy,
            )
            // Example: an answer with `ttl_seconds` 40 sets `ttlSeconds` to 40, and the resend
            // fires 40 × 500 = 20 000 ms later. The `isShutdown` check stops a late answer from
            // setting a timer after `onDestroy`.
            handler.post {
                // A zero, negative or missing TTL keeps the previous value.
                result.ttlSeconds?.takeIf { it > 0 }?.let { ttlSeconds = it }
                screen?.onHeartbeat(fix, result)
                // Half the TTL, so the session never lapses between fixes.
                if (!executor.isShutdown) handler.postDelayed(resend, ttlSeconds * 500L)
            }
        }
    }

    /**
     * A new client is built per call, so a saved change to the URL or token applies from the next
     * heartbeat.
     */
    private fun client() = PresenceApiClient(prefs.baseUrl, prefs.writeToken)

    private fun notification(): Notification {
        val channel = NotificationChannel(
            CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT,
        )
        channel.description = getString(R.string.notification_channel_desc)
        channel.setSound(
            Uri.parse("android.resource://$packageName/${R.raw.sonar_ping}"), Notification.AUDIO_ATTRIBUTES_DEFAULT,
        )
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        // This targets this same service with `ACTION_STOP`, so the notification button goes
        // through the stop branch of `onStartCommand`.
        val stop = PendingIntent.getService(
            this, 0, Intent(this, KeepAliveService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_static_text))
            .setStyle(Notification.BigTextStyle().bigText(getString(R.string.notification_static_big)))
            .setSmallIcon(R.drawable.ic_notification)
            .addAction(Notification.Action.Builder(
                Icon.createWithResource(this, R.drawable.ic_notification), getString(R.string.action_stop_sharing), stop,
            ).build())
            .build()
    }

    /**
     * The executor is shut first, so any answer still being posted sees `isShutdown` and sets no
     * new timer; then the pending resend is removed.
     */
    override fun onDestroy() {
        executor.shutdown()
        handler.removeCallbacks(resend)
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        super.onDestroy()
    }

    companion object {
        const val ACTION_STOP = "com.garvavo.gpskeepalive.STOP_SHARING"
        private const val CHANNEL_ID = "location_sharing"
        private const val NOTIFICATION_ID = 1
        private const val INTERVAL_MS = 15_000L
        private const val DEFAULT_TTL_SECONDS = 120

        /** The open screen, told on the main thread of each heartbeat and of the stop. */
        var screen: MainActivity? = null
    }
}
