/*
 * Keeps the app's settings in a private SharedPreferences file, exposing each one as a property
 * that reads and writes straight through to storage. String values are trimmed on both read and
 * write, so stored and returned forms match. Writes use apply(), which updates the in-memory copy
 * at once and persists asynchronously. The session id is created on first request and then reused
 * on later calls.
 */
package com.garvavo.gpskeepalive

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class LocationPreferences(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, "")?.trim()?.trimEnd('/') ?: ""
        set(value) = prefs.edit().putString(KEY_BASE_URL, value.trim().trimEnd('/')).apply()

    var displayName: String
        get() = prefs.getString(KEY_DISPLAY_NAME, "")?.trim() ?: ""
        set(value) = prefs.edit().putString(KEY_DISPLAY_NAME, value.trim()).apply()

    /**
     * A missing, blank or whitespace-only role reads back as "field", and writing a blank value
     * stores "field", so this never returns an empty string.
     */
    var roleKey: String
        get() = prefs.getString(KEY_ROLE, "field")?.trim().orEmpty().ifEmpty { "field" }
        set(value) = prefs.edit().putString(KEY_ROLE, value.trim().ifEmpty { "field" }).apply()

    var writeToken: String
        get() = prefs.getString(KEY_WRITE_TOKEN, "")?.trim() ?: ""
        set(value) = prefs.edit().putString(KEY_WRITE_TOKEN, value.trim()).apply()

    var sharingEnabled: Boolean
        get() = prefs.getBoolean(KEY_SHARING, false)
        set(value) = prefs.edit().putBoolean(KEY_SHARING, value).apply()

    /**
     * Defaults to true until the user explicitly turns it off.
     */
    var resumeOnBoot: Boolean
        get() = prefs.getBoolean(KEY_RESUME_BOOT, true)
        set(value) = prefs.edit().putBoolean(KEY_RESUME_BOOT, value).apply()

    /**
     * Returns the stored id when it is non-blank; otherwise it generates "android-" plus a random
     * UUID, stores it and returns it, so later calls get the same id.
     */
    fun getSessionId(): String {
        val existing = prefs.getString(KEY_SESSION_ID, null)
        if (!existing.isNullOrBlank()) return existing
        val fresh = "android-${UUID.randomUUID()}"
        prefs.edit().putString(KEY_SESSION_ID, fresh).apply()
        return fresh
    }

    companion object {
        private const val PREFS = "ews_gps_keepalive"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_ROLE = "role_key"
        private const val KEY_WRITE_TOKEN = "write_token"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_SHARING = "sharing_enabled"
        private const val KEY_RESUME_BOOT = "resume_on_boot"

        /**
         * Pairs each stored role key with its display label; the first key, "field", matches the
         * default used by roleKey.
         */
        val ROLE_OPTIONS = listOf(
            "field" to "Field Team",
            "operations" to "Operations",
            "planning" to "Planning",
            "logistics" to "Logistics",
            "incident_commander" to "Incident Commander",
            "safety" to "Safety Officer",
            "public_information" to "Public Information",
        )
    }
}
