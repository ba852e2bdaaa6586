/*
 * Registers the phone with the gateway cloud and forgets it again. registerDevice posts the device
 * name and push token to serverUrl + "/device" and keeps the returned id, login and password in
 * GatewaySettings; stop clears them. Whether those three values are present decides if a new
 * registration is sent.
 */
package me.melvinor.smsgateway.modules.gateway

import android.content.Context
import android.os.Build

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * This phone's session with the SMS gateway cloud.
 */
class GatewayService(private val settings: GatewaySettings, private val http: OkHttpClient) {
    enum class RegistrationMode { Anonymous }

    /**
     * Registers once: with credentials kept nothing is sent. A failure throws and keeps nothing.
     */
    fun registerDevice(context: Context, pushToken: String?, mode: RegistrationMode) {
        // All three values must be non-blank to skip the request; if any one is missing, the phone
        // registers again and all three are replaced.
        if (!settings.deviceId.isNullOrBlank() && !settings.username.isNullOrBlank() &&
            !settings.password.isNullOrBlank()) return
        // The name is manufacturer/model. A null push token is sent as JSON null instead of being
        // left out.
        val body = JSONObject().put("name", "${Build.MANUFACTURER}/${Build.MODEL}")
            .put("pushToken", pushToken ?: JSONObject.NULL)
        val request = Request.Builder().url(settings.serverUrl + "/device")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        // execute() blocks the calling thread. use closes the response even when the status check
        // throws.
        val reply = http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("http_${response.code}")
            JSONObject(response.body?.string() ?: throw IOException("empty_response"))
        }
        // All three fields are read before any is saved, so a reply missing one throws
        // JSONException and nothing is stored.
        val id = reply.getString("id")
        val login = reply.getString("login")
        val password = reply.getString("password")
        // Each setter commits on its own. A partly written set still fails the blank check above,
        // so the next call registers again.
        settings.deviceId = id
        settings.username = login
        settings.password = password
    }

    /**
     * Ends the cloud session: the kept credentials are cleared, so the next sync registers afresh.
     */
    fun stop(context: Context) {
        settings.deviceId = null
        settings.username = null
        settings.password = null
    }
}
