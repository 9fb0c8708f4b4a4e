/*
 * Robolectric tests of the settings screen, the keep-alive service, the boot receiver and the API
 * client. They set up and check state through `LocationPreferences` and the bound views. HTTP
 * traffic goes to `MockWebServer`. Work from background threads reaches the main looper only when
 * that looper is idled, so checks on results poll with `idleUntil`.
 */
package com.garvavo.gpskeepalive

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import com.garvavo.gpskeepalive.PresenceApiClient.HeartbeatResult
import com.garvavo.gpskeepalive.databinding.ActivityMainBinding
import java.time.Duration
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpsKeepAliveTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = LocationPreferences(app)
    /**
     * Used to run main-thread work that has been posted, and to move the looper's clock forward
     * for the resend timer.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    private lateinit var activity: MainActivity

    private fun open(): ActivityMainBinding {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Binds to the views the activity itself inflated, so clicks and text reach the real
        // screen.
        return ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }

    private fun ActivityMainBinding.status() = statusText.text.toString()

    /**
     * Polls for up to 10 s, idling the main looper between 20 ms sleeps, so that results posted
     * from worker threads get applied.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            looper.idle()
        }
    }

    /**
     * Waits for the status text to change from its value before the click, because the test result
     * arrives from a background thread.
     */
    private fun ActivityMainBinding.testConnection(url: String): String {
        baseUrlInput.setText(url)
        val before = status()
        btnTest.performClick()
        idleUntil { status() != before }
        return status()
    }

    /**
     * Takes the next started service off the queue, so each call sees a start only once; null
     * means none was started.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun opensWithSavedSettings() {
        prefs.baseUrl = "https://ews.test/api/"
        prefs.roleKey = "safety"
        prefs.resumeOnBoot = false
        val b = open()
        // The test expects the trailing slash to be dropped when the URL is read back.
        assertEquals("https://ews.test/api", b.baseUrlInput.text.toString())
        assertEquals("Safety Officer", b.roleSpinner.selectedItem)
        assertFalse(b.resumeBootCheck.isChecked)
        assertEquals(app.getString(R.string.session_fmt, prefs.getSessionId()), b.sessionText.text.toString())
        assertEquals(app.getString(R.string.status_off), b.status())
        assertEquals(app.getString(R.string.last_fix_none), b.lastFixText.text.toString())
    }

    @Test
    fun savesSettingsButNotAnEmptyBaseUrl() {
        val b = open()
        b.btnSave.performClick()
        assertEquals(app.getString(R.string.base_url_required), b.status())
        assertEquals("", prefs.baseUrl)

        b.baseUrlInput.setText(" http://127.0.0.1:8765/ ")
        b.nameInput.setText("Team 3")
        // The role at index 2 is expected to save as `planning`, as the check below shows.
        b.roleSpinner.setSelection(2)
        b.tokenInput.setText("secret")
        b.resumeBootCheck.isChecked = false
        b.btnSave.performClick()
        assertEquals(app.getString(R.string.saved), b.status())
        assertEquals("http://127.0.0.1:8765 Team 3 planning secret false",
            with(prefs) { "$baseUrl $displayName $roleKey $writeToken $resumeOnBoot" })
    }

    @Test
    fun testConnectionShowsTheOutcome() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("{}"))
            val b = open()
            assertEquals(app.getString(R.string.test_ok, 200, "{}"), b.testConnection(server.url("/").toString()))
            assertEquals("/assets/presence/client-config", server.takeRequest().path)
            // The failure text is built with an empty body, so only its start is compared; the
            // real body holds the client's rejection reason.
            assertTrue(b.testConnection("ews.test").startsWith(app.getString(R.string.test_fail, -1, "")))
            assertEquals(app.getString(R.string.base_url_required), b.testConnection(""))
        }
    }

    @Test
    fun shareSwitchStartsTheServiceOnlyWithLocationPermission() {
        val b = open()
        b.baseUrlInput.setText("http://127.0.0.1:8765")
        // Checking the switch runs the listener, which saves the settings and requests
        // permissions, since none are granted yet.
        b.shareSwitch.isChecked = true
        // The activity ignores the arrays passed in and checks coarse location itself, which is
        // still denied here.
        activity.onRequestPermissionsResult(1, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_DENIED))
        assertEquals(app.getString(R.string.permission_denied), b.status())
        assertFalse(b.shareSwitch.isChecked || prefs.sharingEnabled)
        assertNull(startedService())

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS)
        // The switch was reset to off above, so checking it fires the listener again, and with
        // every permission granted the service starts right away.
        b.shareSwitch.isChecked = true
        assertEquals(KeepAliveService::class.java.name, startedService())
        assertTrue(prefs.sharingEnabled)
    }

    @Test
    fun serviceSendsEachFixKeepsItAliveAndLeavesOnStop() {
        MockWebServer().use { server ->
            val answer = """{"ttl_seconds":40}"""
            repeat(3) { server.enqueue(MockResponse().setBody(answer)) }
            prefs.baseUrl = server.url("/").toString()
            prefs.writeToken = "tok"
            prefs.sharingEnabled = true
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
            val screen = open()
            // Starting without an action takes the sharing path: the service goes to the
            // foreground and requests location updates.
            val service = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1).get()
            val stop = shadowOf(service).lastForegroundNotification.actions.single()
            assertEquals(app.getString(R.string.action_stop_sharing), stop.title)

            val fix = Location(LocationManager.FUSED_PROVIDER).apply { latitude = 47.25; longitude = 8.5; accuracy = 4f }
            // The update is delivered on the main looper, so `idle` hands it to
            // `onLocationChanged`, which queues the heartbeat.
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
            looper.idle()
            val heartbeat = server.takeRequest(10, SECONDS)!!
            val sent = heartbeat.body.readUtf8()
            assertEquals("tok", heartbeat.getHeader("X-EWS-Operator-Token"))
            // `role_key` and `display_name` carry their default values because the test never set
            // them.
            assertEquals("""{"session_id":"${prefs.getSessionId()}","asset_type":"personnel","role_key":"field",""" +
                """"display_name":"","latitude":47.25,"longitude":8.5,"source":"${BuildConfig.DEFAULT_SOURCE}",""" +
                """"accuracy_m":4}""", sent)
            idleUntil { screen.status() == app.getString(R.string.test_ok, 200, answer) }
            assertEquals(app.getString(R.string.last_fix_fmt, 47.25, 8.5, 4f), screen.lastFixText.text.toString())

            // With `ttl_seconds` 40, the resend is due 20 s after the answer. At 19 s only one
            // request exists; one more second triggers a second request with the same body.
            looper.idleFor(Duration.ofSeconds(19))
            assertEquals(1, server.requestCount)
            looper.idleFor(Duration.ofSeconds(1))
            assertEquals(sent, server.takeRequest(10, SECONDS)!!.body.readUtf8())

            // The saved intent from the notification action carries `ACTION_STOP`, so this takes
            // the stop branch.
            service.onStartCommand(shadowOf(stop.actionIntent).savedIntent, 0, 2)
            val leave = server.takeRequest(10, SECONDS)!!
            assertEquals("/assets/presence/leave", leave.path)
            assertEquals("""{"session_id":"${prefs.getSessionId()}"}""", leave.body.readUtf8())
            assertTrue(shadowOf(service).isStoppedBySelf)
            // The screen is started, so the service's `onStopped` callback reaches it and unchecks
            // the switch.
            assertFalse(prefs.sharingEnabled || screen.shareSwitch.isChecked)
            assertEquals(app.getString(R.string.status_off), screen.status())
        }
    }

    @Test
    fun bootResumesSharingOnlyWhenBothSettingsAreOn() {
        prefs.sharingEnabled = true
        prefs.resumeOnBoot = false
        // The broadcast is delivered on the main looper, so `idle` runs the receiver before the
        // check.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        looper.idle()
        assertNull(startedService())

        prefs.resumeOnBoot = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        looper.idle()
        assertEquals(KeepAliveService::class.java.name, startedService())
    }

    @Test
    fun batteryHintOpensTheOptimisationSettings() {
        open().btnBatteryHint.performClick()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun clientRulesOnBaseUrlAnswerAndConnection() {
        // A blank URL and a URL without a scheme are refused before any request is made, with the
        // reason in `body`.
        assertEquals("empty base URL", PresenceApiClient(" ").leave("s").body)
        assertEquals("base URL must start with https://", PresenceApiClient("ews.test").leave("s").body)

        val answer = """{"site_id":"north","ttl_seconds":90,"outside_operating_envelope":true}"""
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(answer))
        val url = server.url("/api/").toString()
        // The result carries `site_id`, `ttl_seconds` and `outside_operating_envelope` parsed from
        // the answer.
        assertEquals(HeartbeatResult(true, 200, answer, "north", 90, true), PresenceApiClient(url).leave("s"))
        // The endpoint path is added after the base URL's own `/api/` path.
        assertEquals("/api/assets/presence/leave", server.takeRequest().path)
        server.shutdown()
        // With the server shut down, the connection fails, and the result's code is -1.
        assertEquals(-1, PresenceApiClient(url).leave("s").httpCode)
    }
}
