/*
 * Sends JSON POST requests to a link's base URL with its token header and parses the JSON reply.
 * Redirects are not followed, and the connect, read and whole-call timeouts are 15, 30 and 45
 * seconds. A non-2xx status throws HttpFailure, whose status CreditBridge inspects for 409.
 */
package me.melvinor.smsgateway.glifix

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal class GlifixHttp {
    private val http = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).callTimeout(45, TimeUnit.SECONDS).build()

    fun post(link: SimProfile, suffix: String, payload: JSONObject): JSONObject {
        require(link.validConnection())
        val body = payload.toString().also { require(it.toByteArray().size <= 16_384) }
        val request = Request.Builder().url(link.base + suffix).header("X-Glifix-Token", link.token)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        return http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw HttpFailure(response.code)
            JSONObject((response.body?.source() ?: throw IOException("empty_response")).let {
                // request(32_769) is true only when at least 32 769 bytes arrive, so a body over
                // 32 768 bytes is rejected before parsing.
                if (it.request(32_769)) throw IOException("response_too_large")
                it.readUtf8()
            })
        }
    }
}
