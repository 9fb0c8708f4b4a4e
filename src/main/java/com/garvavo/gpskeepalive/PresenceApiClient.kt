/*
 * Talks to a presence server: heartbeats and leave notices go out as JSON POSTs built on the
 * stored base URL, and a client configuration is fetched by GET. Each request carries the operator
 * token header when a write token is set. Network and setup failures come back as a
 * HeartbeatResult with ok false, httpCode -1 and an error message in body. POSTs get a second
 * attempt after an 800 ms pause, but only when the first attempt throws; an HTTP error response is
 * returned as it is. execute() blocks, so each public call holds its thread for up to the
 * timeouts.
 */
package com.garvavo.gpskeepalive

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

class PresenceApiClient(
    private val baseUrl: String,
    private val writeToken: String = "",
) {
    /**
     * Connect, read and write each time out after 25 seconds, so one attempt can block for well
     * over 25 seconds in total.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * siteId, ttlSeconds and outsideEnvelope stay null unless the response succeeded, had a
     * non-blank JSON body and contained the key; clientConfig never fills them.
     */
    data class HeartbeatResult(
        val ok: Boolean,
        val httpCode: Int,
        val body: String,
        val siteId: String? = null,
        val ttlSeconds: Int? = null,
        val outsideEnvelope: Boolean? = null,
    )

    fun heartbeat(
        sessionId: String,
        roleKey: String,
        displayName: String,
        latitude: Double,
        longitude: Double,
        accuracyM: Float?,
        source: String = BuildConfig.DEFAULT_SOURCE,
    ): HeartbeatResult {
        val payload = JSONObject()
            .put("session_id", sessionId)
            .put("asset_type", "personnel")
            .put("role_key", roleKey)
            .put("display_name", displayName)
            .put("latitude", latitude)
            .put("longitude", longitude)
            .put("source", source)
        // Accuracy is sent only when known, because org.json rejects NaN doubles with a
        // JSONException.
        if (accuracyM != null && !accuracyM.isNaN()) {
            payload.put("accuracy_m", accuracyM.toDouble())
        }
        return postJson("/assets/presence/heartbeat", payload)
    }

    @Throws(JSONException::class)
    fun leave(sessionId: String): HeartbeatResult {
        val payload = JSONObject().put("session_id", sessionId)
        return postJson("/assets/presence/leave", payload)
    }

    /**
     * Unlike postJson, this does no blank or scheme check; a malformed URL makes the builder
     * throw, and the catch turns that into a -1 result.
     */
    fun clientConfig(): HeartbeatResult {
        val url = baseUrl.trimEnd('/') + "/assets/presence/client-config"
        return try {
            val req = Request.Builder().url(url).get()
            applyToken(req)
            client.newCall(req.build()).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                HeartbeatResult(resp.isSuccessful, resp.code, body)
            }
        } catch (e: Exception) {
            HeartbeatResult(false, -1, "${e.javaClass.simpleName}: ${e.message ?: "network"}")
        }
    }

    private fun postJson(path: String, payload: JSONObject): HeartbeatResult {
        val normalizedBase = baseUrl.trim().trimEnd('/')
        // A blank base URL is rejected before any request is built.
        if (normalizedBase.isBlank()) {
            return HeartbeatResult(false, -1, "empty base URL")
        }
        if (!normalizedBase.startsWith("https://") && !normalizedBase.startsWith("http://")) {
            return HeartbeatResult(false, -1, "base URL must start with https://")
        }
        val url = normalizedBase + path
        val req = Request.Builder()
            .url(url)
            .post(payload.toString().toRequestBody(jsonMedia))
            .header("Content-Type", "application/json")
            .header("User-Agent", "EWS-Android-GPS-KeepAlive/1.0")
        applyToken(req)

        var lastError: String? = null
        // At most two attempts are made; the request builder is rebuilt for each one.
        repeat(2) { attempt ->
            try {
                // The return inside use leaves postJson directly, so any HTTP response, including
                // 4xx or 5xx, ends the loop with no retry.
                client.newCall(req.build()).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    var siteId: String? = null
                    var ttl: Int? = null
                    var outside: Boolean? = null
                    if (resp.isSuccessful && body.isNotBlank()) {
                        try {
                            val json = JSONObject(body)
                            // optString gives "" for a missing key, which takeIf maps to null;
                            // has() guards ttl and outside so that absent keys stay null instead
                            // of becoming 0 or false.
                            siteId = json.optString("site_id").takeIf { it.isNotBlank() }
                            if (json.has("ttl_seconds")) ttl = json.optInt("ttl_seconds")
                            if (json.has("outside_operating_envelope")) {
                                outside = json.optBoolean("outside_operating_envelope")
                            }
                        } catch (_: Exception) {
                            // ignore parse errors
                        }
                    }
                    return HeartbeatResult(resp.isSuccessful, resp.code, body, siteId, ttl, outside)
                }
            } catch (e: Exception) {
                // This is overwritten on each failure, so if both attempts throw, the message from
                // the second one is reported.
                lastError = "${e.javaClass.simpleName}: ${e.message ?: "network"}"
                // The pause comes only between attempts; an interrupt cuts it short and the second
                // attempt still runs.
                if (attempt == 0) {
                    try {
                        Thread.sleep(800)
                    } catch (_: InterruptedException) {
                    }
                }
            }
        }
        return HeartbeatResult(false, -1, lastError ?: "network")
    }

    private fun applyToken(req: Request.Builder) {
        if (writeToken.isNotBlank()) {
            // Without a non-blank token, requests are sent with no authentication header.
            req.header("X-EWS-Operator-Token", writeToken)
        }
    }
}
