// Stand-in for the Odoo server with its Glifix module, over HTTPS on this machine. It issues pairing
// codes, seals a device key in PairingEnvelope's layout, answers config from the phone's own
// inventory, and serves each SIM link: missed calls, credit jobs and their results.
package me.melvinor.smsgateway.stubs

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import me.melvinor.smsgateway.glifix.PairingEnvelope

import org.json.JSONArray
import org.json.JSONObject

class OdooStub : Dispatcher() {
    /** A SIM profile as the administrator sets it up in Odoo for a slot. */
    class Setup(val number: String, val sending: Boolean = true, val calls: Boolean = false, val credit: Boolean = false)
    class Link(val id: String, val base: String, val token: String, val device: String, val subscription: Int, val slot: Int)

    private val random = SecureRandom()
    private val secret = bytes(32)
    private val server = MockWebServer().apply {
        useHttps(Tls.server.sslSocketFactory(), false)
        dispatcher = this@OdooStub
        start()
    }
    val url = "https://localhost:${server.port}"
    var language = "it"
    var languageRequested = "it"
    var cloud = false
    val sims = mutableMapOf<Int, Setup>()
    /** While set, every request answers with this HTTP status. */
    var failure: Int? = null
    val calls = mutableListOf<JSONObject>()
    val results = mutableListOf<JSONObject>()
    private val codes = mutableSetOf<String>()
    private val keys = mutableMapOf<String, String>()
    private val links = mutableMapOf<String, Link>()
    private val queue = mutableListOf<JSONObject>()
    private val handed = mutableMapOf<String, JSONObject>()
    private val polls = mutableMapOf<String, JSONObject>()

    fun issueCode() = "%06d".format(random.nextInt(1_000_000)).also { codes += it }

    /** The link of one SIM profile; the same inputs always give the same link. */
    @Synchronized
    fun link(device: String, subscription: Int, slot: Int, installation: String = "manual"): Link {
        val id = hex(sha256("$installation|$slot|$subscription|$device".toByteArray())).take(24)
        return links.getOrPut(id) {
            Link(id, "$url/glifix/sms/calls/$id", hex(sha256(secret + id.toByteArray())), device, subscription, slot)
        }
    }

    /** Queues a credit request for a SIM, as a user asks for it in Odoo. */
    @Synchronized
    fun queueCredit(link: Link, code: String, expiresAt: Long = System.currentTimeMillis() + 600_000) {
        queue += JSONObject().put("job_id", UUID.randomUUID().toString()).put("claim_token", hex(bytes(32)))
            .put("device_id", link.device).put("subscription_id", link.subscription).put("sim_slot", link.slot)
            .put("ussd_code", code).put("expires_at", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(expiresAt)))
            .put("link", link.id)
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        failure?.let { return status(it) }
        val path = request.requestUrl!!.encodedPath
        val body = JSONObject(request.body.readUtf8())
        val device = keys[body.optString("installation_id")]
        val authorized = device != null && device == request.getHeader("X-Glifix-Device-Key")
        return when {
            path == "/glifix/sms/device/enroll" -> enroll(body)
            path.startsWith("/glifix/sms/device/") && !authorized -> status(401)
            path == "/glifix/sms/device/config" -> config(body)
            path == "/glifix/sms/device/ack" ->
                ok(JSONObject().put("status", "acknowledged").put("revision", body.getString("revision")))
            path.startsWith("/glifix/sms/calls/") -> sim(request, body, path.removePrefix("/glifix/sms/calls/"))
            else -> status(404)
        }
    }

    private fun enroll(body: JSONObject): MockResponse {
        val code = body.getString("code")
        if (!codes.remove(code)) return status(403)
        val installation = body.getString("installation_id")
        val public = Base64.getDecoder().decode(body.getString("public_key"))
        val key = hex(bytes(32))
        keys[installation] = key
        return ok(JSONObject().put("protocol", 1).put("installation_id", installation).put("server_url", url)
            .put("algorithm", "RSA-OAEP-SHA256-MGF1SHA1+PBKDF2-SHA256+A256GCM")
            .put("public_key_sha256", hex(sha256(public)))
            .put("encrypted_key", Base64.getEncoder().encodeToString(seal(public, code, key))))
    }

    /** Seals in the layout that PairingEnvelope documents. */
    fun seal(public: ByteArray, code: String, key: String): ByteArray {
        val secret = bytes(32)
        val salt = bytes(16)
        val nonce = bytes(12)
        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply {
            init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(public)),
                OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT))
        }.doFinal(secret)
        val derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(code.toCharArray(), salt, PairingEnvelope.ROUNDS, 256)).encoded
        val aes = SecretKeySpec(ByteArray(32) { (secret[it].toInt() xor derived[it].toInt()).toByte() }, "AES")
        val sealed = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.ENCRYPT_MODE, aes, GCMParameterSpec(128, nonce)) }.doFinal(key.toByteArray())
        return rsa + salt + nonce + sealed
    }

    /** Profiles go only to a phone that reported its cloud device, for the SIMs that it reported. */
    private fun config(body: JSONObject): MockResponse {
        val installation = body.getString("installation_id")
        val device = body.optJSONObject("cloud")?.getString("device_id")
        val profiles = JSONArray()
        val reported = body.getJSONArray("sims")
        for (index in 0 until reported.length()) {
            val sim = reported.getJSONObject(index)
            val setup = sims[sim.getInt("slot")] ?: continue
            if (device == null) continue
            val link = link(device, sim.getInt("subscription_id"), sim.getInt("slot"), installation)
            profiles.put(JSONObject().put("slot", link.slot).put("subscription_id", link.subscription)
                .put("number", setup.number).put("base", link.base).put("token", link.token).put("device_id", device)
                .put("sms_webhook", "$url/glifix/sms/receive/${link.id}")
                .put("sending", setup.sending).put("calls", setup.calls).put("credit", setup.credit))
        }
        return ok(JSONObject().put("protocol", 1).put("installation_id", installation).put("server_url", url)
            .put("revision", hex(sha256("$profiles|$language|$cloud".toByteArray())).take(16))
            .put("lease_seconds", 300).put("language", language).put("language_requested", languageRequested)
            .put("cloud_enabled", cloud).put("profiles", profiles))
    }

    private fun sim(request: RecordedRequest, body: JSONObject, rest: String): MockResponse {
        val link = links[rest.substringBefore('/')] ?: return status(404)
        if (request.getHeader("X-Glifix-Token") != link.token) return status(401)
        if (body.optString("device_id") != link.device || body.optInt("subscription_id") != link.subscription) return status(422)
        return when (rest.substringAfter('/', "")) {
            "" -> {
                val repeat = calls.any { it.getString("sender") == body.getString("sender") && it.getString("received_at") == body.getString("received_at") }
                if (!repeat) calls += body
                ok(JSONObject().put("status", if (repeat) "duplicate" else "saved"))
            }
            "credit/next" -> {
                // A repeated poll gets the job that it was already handed.
                val job = polls[body.getString("poll_id")] ?: queue.firstOrNull { it.getString("link") == link.id }?.also {
                    queue.remove(it); handed[it.getString("job_id")] = it; polls[body.getString("poll_id")] = it
                }
                ok(JSONObject().put("protocol", 1).put("job", job ?: JSONObject.NULL))
            }
            "credit/result" -> {
                val job = handed[body.getString("job_id")]
                if (job == null || job.getString("claim_token") != body.getString("claim_token")) return status(409)
                handed.remove(body.getString("job_id"))
                results += body
                ok(JSONObject().put("protocol", 1).put("accepted", true))
            }
            else -> status(404)
        }
    }

    private fun ok(value: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(value.toString())
    private fun status(code: Int) = MockResponse().setResponseCode(code).setBody("{}")
    private fun bytes(size: Int) = ByteArray(size).also { random.nextBytes(it) }
    private fun sha256(value: ByteArray) = MessageDigest.getInstance("SHA-256").digest(value)
    private fun hex(value: ByteArray) = value.joinToString("") { "%02x".format(it) }
}
