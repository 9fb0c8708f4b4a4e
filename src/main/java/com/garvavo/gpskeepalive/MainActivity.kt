/*
 * Lets the user edit the saved sharing settings, test the server, and turn sharing on and off
 * through `KeepAliveService`. Settings live in `LocationPreferences`, which the service and the
 * boot receiver also read. The service reports heartbeats and stops through
 * `KeepAliveService.screen`, which is set only between `onStart` and `onStop`. Turning the switch
 * on first saves the settings, then asks for permissions, and only after that sets
 * `sharingEnabled` and starts the service. Turning it off sends a stop intent only while
 * `sharingEnabled` is still true.
 */
package com.garvavo.gpskeepalive

import android.Manifest.permission
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.os.Bundle
import android.provider.Settings
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.garvavo.gpskeepalive.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: LocationPreferences
    private val roles = LocationPreferences.ROLE_OPTIONS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = LocationPreferences(this)
        with(binding) {
            roleSpinner.adapter =
                ArrayAdapter(root.context, android.R.layout.simple_spinner_dropdown_item, roles.map { it.second })
            // If the saved key matches no role, `indexOfFirst` gives -1, and `coerceAtLeast(0)`
            // selects the first role instead.
            roleSpinner.setSelection(roles.indexOfFirst { it.first == prefs.roleKey }.coerceAtLeast(0))
            baseUrlInput.setText(prefs.baseUrl)
            nameInput.setText(prefs.displayName)
            tokenInput.setText(prefs.writeToken)
            resumeBootCheck.isChecked = prefs.resumeOnBoot
            sessionText.text = getString(R.string.session_fmt, prefs.getSessionId())
            lastFixText.setText(R.string.last_fix_none)
            shareSwitch.isChecked = prefs.sharingEnabled
            // The status stays at "starting" until the service's first heartbeat answer reaches
            // `onHeartbeat`.
            setStatus(if (prefs.sharingEnabled) R.string.status_starting else R.string.status_off)

            btnSave.setOnClickListener { saveSettings() }
            btnTest.setOnClickListener { testConnection() }
            btnBatteryHint.setOnClickListener { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
            shareSwitch.setOnCheckedChangeListener { _, on ->
                val stop = Intent(root.context, KeepAliveService::class.java).setAction(KeepAliveService.ACTION_STOP)
                // The listener also fires when code unchecks the switch, after a failed start or
                // from `onStopped`. In those cases `sharingEnabled` is already false, so no stop
                // intent is sent.
                if (on) startSharing() else if (prefs.sharingEnabled) startService(stop)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The service only calls back while this screen is visible; at other times `screen` is
        // null and the calls are skipped.
        KeepAliveService.screen = this
    }

    override fun onStop() {
        KeepAliveService.screen = null
        super.onStop()
    }

    private fun startSharing() {
        // With an empty base URL nothing is saved, and the switch is turned back off.
        if (!saveSettings()) {
            binding.shareSwitch.isChecked = false
            return
        }
        val wanted = arrayOf(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION, permission.POST_NOTIFICATIONS)
        // Request code 1 is not checked; every permission result goes to
        // `onRequestPermissionsResult`.
        if (wanted.all { checkSelfPermission(it) == PERMISSION_GRANTED }) beginSharing() else requestPermissions(wanted, 1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only coarse location decides the outcome, so sharing begins even if fine location or
        // notifications were refused.
        if (checkSelfPermission(permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED) return beginSharing()
        setStatus(R.string.permission_denied, R.color.status_error)
        binding.shareSwitch.isChecked = false
    }

    private fun beginSharing() {
        prefs.sharingEnabled = true
        startForegroundService(Intent(this, KeepAliveService::class.java))
        setStatus(R.string.status_starting)
    }

    /**
     * The service calls this on the main thread for each heartbeat answer. A null
     * `outsideEnvelope` counts as inside, so only an explicit true turns the status red.
     */
    fun onHeartbeat(fix: Location, result: PresenceApiClient.HeartbeatResult) {
        binding.lastFixText.text = getString(R.string.last_fix_fmt, fix.latitude, fix.longitude, fix.accuracy)
        showResult(result, result.outsideEnvelope != true)
    }

    fun onStopped() {
        binding.shareSwitch.isChecked = false
        setStatus(R.string.status_off)
    }

    /**
     * The input is trimmed. An empty value shows the error and yields null, so callers stop with
     * `?:`.
     */
    private fun enteredBaseUrl() = binding.baseUrlInput.text.toString().trim().ifEmpty {
        setStatus(R.string.base_url_required, R.color.status_error)
        null
    }

    private fun saveSettings(): Boolean {
        // The early return happens before any field is written, so an empty URL leaves every saved
        // setting unchanged.
        prefs.baseUrl = enteredBaseUrl() ?: return false
        prefs.displayName = binding.nameInput.text.toString()
        // The spinner's items were built from `roles` in the same order, so the position maps
        // straight back to the role key.
        prefs.roleKey = roles[binding.roleSpinner.selectedItemPosition].first
        prefs.writeToken = binding.tokenInput.text.toString()
        prefs.resumeOnBoot = binding.resumeBootCheck.isChecked
        setStatus(R.string.saved)
        return true
    }

    private fun testConnection() {
        val url = enteredBaseUrl() ?: return
        // Uses the values typed on screen, not the saved ones, so a test saves nothing.
        val client = PresenceApiClient(url, binding.tokenInput.text.toString().trim())
        // The call runs off the main thread, and the outcome is shown back on the UI thread.
        Thread {
            val result = client.clientConfig()
            runOnUiThread { showResult(result) }
        }.start()
    }

    /** A failed call, or a fix outside the operating envelope, shows in status_error. */
    private fun showResult(result: PresenceApiClient.HeartbeatResult, inside: Boolean = true) {
        val color = if (result.ok && inside) R.color.status_ok else R.color.status_error
        // Example: a 200 answer with body `{}` shows `test_ok` formatted with 200 and `{}`, in the
        // ok color; a connection failure shows `test_fail` with -1.
        setStatus(if (result.ok) R.string.test_ok else R.string.test_fail, color, result.httpCode, result.body)
    }

    /**
     * `args` fill the placeholders in the `text` resource; `color` defaults to the idle color.
     */
    private fun setStatus(text: Int, color: Int = R.color.status_idle, vararg args: Any) {
        binding.statusText.text = getString(text, *args)
        binding.statusText.setTextColor(getColor(color))
    }
}
