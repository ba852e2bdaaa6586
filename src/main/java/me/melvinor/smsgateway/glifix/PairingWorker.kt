/*
 * Runs the device's pairing sync as a background job: it optionally enrolls with a one-time code,
 * reports the SIM inventory to the pairing server, checks the returned configuration, applies it
 * locally and acknowledges the revision. doWork drives this sequence under a process-wide mutex
 * that disconnect also takes, so a sync and a disconnect never interleave. Every request goes
 * through post, which targets the server held in PairingStore and attaches the stored device key
 * unless told otherwise. Outcomes become status text in the store plus a success or retry result
 * for WorkManager, and the companion schedules a periodic job and an on-demand sync.
 */
package me.melvinor.smsgateway.glifix

import android.content.Context
import android.os.Build
import android.util.Base64

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import me.melvinor.smsgateway.R
import me.melvinor.smsgateway.domain.EntitySource
import me.melvinor.smsgateway.helpers.LocaleHelper
import me.melvinor.smsgateway.helpers.SettingsHelper
import me.melvinor.smsgateway.modules.device.DeviceService
import me.melvinor.smsgateway.modules.gateway.GatewayService
import me.melvinor.smsgateway.modules.gateway.GatewaySettings
import me.melvinor.smsgateway.modules.orchestrator.OrchestratorService
import me.melvinor.smsgateway.modules.webhooks.WebHooksService
import me.melvinor.smsgateway.modules.webhooks.WebhooksSettings
import me.melvinor.smsgateway.modules.webhooks.domain.WebHookDTO
import me.melvinor.smsgateway.modules.webhooks.domain.WebHookEvent

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.context.GlobalContext

class PairingWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params), KoinComponent {
    private val store = PairingStore(context)
    private val profiles = SimProfiles(context)
    /**
     * With redirects disabled, a 3xx reply is not successful in post and surfaces as HttpFailure
     * with that status, which doWork treats as a retryable error; callTimeout caps the whole
     * exchange even if reads keep trickling in.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // The mutex lives in the companion, so it is shared by every worker instance in the
        // process and by disconnect.
        mutex.withLock {
            // A disabled store returns success without any network call, so WorkManager does not
            // retry.
            if (!store.enabled) return@withLock Result.success()
            try {
                // enroll stores the decrypted credential through store.connect before the
                // authenticated config request below.
                if (store.pendingCode.isNotEmpty()) enroll()
                // The first report sends cloud as JSON null; credentials are only sent after cloud
                // registration below.
                var config = post("config", inventory(false))
                validate(config)
                if (config.getBoolean("cloud_enabled")) {
                    val gateway = get<GatewaySettings>()
                    // Any other configured gateway URL makes require throw, which the generic
                    // catch turns into the failed status and a retry.
                    require(gateway.serverUrl == "https://api.sms-gate.app/mobile/v1") { "Il cloud personalizzato esistente richiede verifica amministratore" }
                    gateway.enabled = true
                    // inventory(true) requires deviceId, username and password to be non-blank
                    // after this call, otherwise the sync fails and retries.
                    get<GatewayService>().registerDevice(applicationContext, null, GatewayService.RegistrationMode.Anonymous)
                    // Report again, now including the cloud credentials
                    config = post("config", inventory(true))
                    validate(config)
                }
                // An unchanged revision with store.allowed() true skips apply but still
                // acknowledges and renews the lease through store.applied.
                if (store.revision != config.getString("revision") || !store.allowed()) apply(config)
                val acknowledgment = post("ack", JSONObject()
                    .put("protocol", 1)
                    .put("installation_id", store.installation)
                    .put("revision", config.getString("revision"))
                    .put("status", "applied"))
                // A mismatched or missing echo throws before store.applied, so the new revision is
                // not recorded and the job retries.
                require(acknowledgment.getString("status") == "acknowledged" &&
                    acknowledgment.getString("revision") == config.getString("revision"))
                store.applied(config.getString("revision"), config.getInt("lease_seconds"))
                // The returned localized context supplies the status strings below in the
                // server-chosen language.
                val language = LocaleHelper.setLocale(applicationContext, config.getString("language"))
                get<SettingsHelper>().autostart = true
                get<OrchestratorService>().start(applicationContext, false)
                MissedCallsWorker.start(applicationContext)
                CreditBridge.schedule(applicationContext)
                // An empty profile list gets its own ready message; otherwise the message embeds
                // the current local date and time.
                store.status = if (config.getJSONArray("profiles").length() == 0)
                    language.getString(R.string.glifix_pair_ready_empty)
                else language.getString(R.string.glifix_pair_ready, java.text.DateFormat.getDateTimeInstance().format(java.util.Date()))
                val requested = config.getString("language_requested")
                // Reduces the tag to its lowercase primary subtag, e.g. "pt_BR" becomes "pt-BR"
                // then "pt"; if the server answered "en", the fallback note naming "pt_BR" is
                // appended.
                val requestedLanguage = requested
                    .replace('_', '-').substringBefore('-').lowercase(java.util.Locale.ROOT)
                if (requestedLanguage != config.getString("language")) {
                    store.status += "\n" + language.getString(R.string.glifix_pair_fallback, requested)
                }
                Result.success()
            } catch (error: HttpFailure) {
                when (error.status) {
                    // Rejected credentials invalidate the store and drop the pending code; success
                    // stops retries of this run, though the periodic job still fires later.
                    401, 403, 404 -> {
                        store.invalidate()
                        store.clearPendingCode()
                        store.status = applicationContext.getString(R.string.glifix_pair_unauthorized)
                        Result.success()
                    }
                    // The code is dropped so it is not resent, and success avoids quick retries
                    // under rate limiting.
                    429 -> {
                        store.clearPendingCode()
                        store.status = applicationContext.getString(R.string.glifix_pair_rate)
                        Result.success()
                    }
                    else -> {
                        // Other statuses, including 5xx and redirects, keep the pending code and
                        // retry with WorkManager backoff.
                        store.status = applicationContext.getString(R.string.glifix_pair_http, error.status)
                        Result.retry()
                    }
                }
            } catch (error: Exception) {
                // Covers JSON errors, failed require or check calls and I/O failures alike.
                store.status = applicationContext.getString(R.string.glifix_pair_failed)
                Result.retry()
            }
        }
    }

    /**
     * Sends the code and device public key without the device key header, then accepts the reply
     * only if the installation, server, algorithm label and key fingerprint all match before
     * decrypting the envelope with the private key and code.
     */
    private suspend fun enroll() {
        check(Build.VERSION.SDK_INT >= 26) { "Il codice numerico richiede Android 8 o successivo" }
        val devices = get<DeviceService>()
        val key = checkNotNull(devices.ensureKey()) { "device_key_unavailable" }
        val code = store.pendingCode
        val response = post("enroll", JSONObject()
            .put("protocol", 1)
            .put("installation_id", store.installation)
            .put("code", code)
            .put("public_key", key.publicKeyBase64), authenticated = false)
        require(response.getInt("protocol") == 1 &&
            response.getString("installation_id") == store.installation)
        require(PairingPolicy.server(response.getString("server_url")) == store.server)
        require(response.getString("algorithm") == "RSA-OAEP-SHA256-MGF1SHA1+PBKDF2-SHA256+A256GCM")
        // The server must echo the SHA-256 fingerprint of our public key
        val publicBytes = Base64.decode(key.publicKeyBase64, Base64.NO_WRAP)
        // Lowercase hex with two digits per byte, so a SHA-256 digest yields 64 characters to
        // compare.
        val digest = MessageDigest.getInstance("SHA-256").digest(publicBytes)
            .joinToString("") { "%02x".format(it) }
        require(response.getString("public_key_sha256") == digest)
        val privateKey = checkNotNull(devices.getPrivateKey(key.keyVersion)) { "device_key_unavailable" }
        val plaintext = PairingEnvelope.decrypt(privateKey, code, Base64.decode(response.getString("encrypted_key"), Base64.NO_WRAP))
        store.connect(store.server, plaintext)
    }

    /**
     * Lists slots 1 and 2 only; a slot with a null or non-positive subscription is left out, so
     * sims may be empty.
     */
    private fun inventory(cloud: Boolean): JSONObject {
        val sims = JSONArray()
        for (slot in 1..2) {
            val subscription = profiles.subscription(slot)
            if (subscription != null && subscription > 0) {
                sims.put(JSONObject().put("slot", slot).put("subscription_id", subscription))
            }
        }
        val body = JSONObject()
            .put("protocol", 1)
            .put("installation_id", store.installation)
            .put("app_version", "1.78.1-glifix.1.build100072")
            .put("sdk", Build.VERSION.SDK_INT)
            .put("sims", sims)
            .put("cloud", JSONObject.NULL)
        if (cloud) {
            val gateway = get<GatewaySettings>()
            // Throws before any credential is placed in the body if one is missing.
            require(!gateway.deviceId.isNullOrBlank() && !gateway.username.isNullOrBlank() &&
                !gateway.password.isNullOrBlank())
            body.put("cloud", JSONObject()
                .put("device_id", gateway.deviceId)
                .put("username", gateway.username)
                .put("password", gateway.password)
                .put("signing_key", get<WebhooksSettings>().signingKey))
        }
        return body
    }

    /**
     * Throws IllegalArgumentException on a rule violation and JSONException on a missing or
     * mistyped key; both end in the generic retry path.
     */
    private fun validate(config: JSONObject) {
        require(config.getInt("protocol") == 1 && config.getString("installation_id") == store.installation)
        require(PairingPolicy.server(config.getString("server_url")) == store.server)
        // The lease must be between one and thirty minutes.
        require(PairingPolicy.revision(config.getString("revision")) && config.getInt("lease_seconds") in 60..1800)
        require(config.getString("language") in listOf("en", "it", "ar", "ru", "zh"))
        require(config.getString("language_requested").length in 1..32)
        require(config.get("cloud_enabled") is Boolean)
        val values = config.getJSONArray("profiles")
        require(values.length() <= 2)
        val slots = linkedSetOf<Int>()
        val subscriptions = linkedSetOf<Int>()
        for (index in 0 until values.length()) {
            val value = values.getJSONObject(index)
            val slot = value.getInt("slot")
            val subscription = value.getInt("subscription_id")
            // The && chain short-circuits, and a false from add marks a duplicate, so two profiles
            // for one slot or one subscription fail; the subscription must also match what this
            // device currently reports for that slot.
            require(slot in 1..2 && subscription > 0 && slots.add(slot) && subscriptions.add(subscription) &&
                profiles.subscription(slot) == subscription)
            // Plus sign, a non-zero first digit, then 5 to 14 more digits: 6 to 15 digits in all.
            require(Regex("\\+[1-9][0-9]{5,14}").matches(value.getString("number")))
            require(PairingPolicy.sameOrigin(store.server, value.getString("base")))
            require(SimPolicy.validBase(value.getString("base")))
            // For a base ending in "/abc", the webhook must be exactly the server followed by
            // "/glifix/sms/receive/abc".
            require(value.getString("sms_webhook") == "${store.server}/glifix/sms/receive/${value.getString("base").substringAfterLast('/')}")
            // Built only to run validConnection; the object is discarded.
            SimProfile(
                slot = slot,
                subscription = subscription,
                number = value.getString("number"),
                base = value.getString("base"),
                token = value.getString("token"),
                device = value.getString("device_id"),
            ).also { require(it.validConnection()) }
            for (field in listOf("sending", "calls", "credit")) {
                require(value.get(field) is Boolean)
            }
            // Call handling needs API 30 and credit handling API 26.
            require(!value.getBoolean("calls") || Build.VERSION.SDK_INT >= 30)
            require(!value.getBoolean("credit") || Build.VERSION.SDK_INT >= 26)
        }
    }

    /**
     * Starts from a default SimProfile for both slots, so a slot missing from the config is saved
     * as a default profile.
     */
    private fun apply(config: JSONObject) {
        val gateway = get<GatewaySettings>()
        val webhooks = get<WebHooksService>()
        val bySlot = (1..2).associateWith { SimProfile(it) }.toMutableMap()
        val values = config.getJSONArray("profiles")
        for (index in 0 until values.length()) {
            val value = values.getJSONObject(index)
            // Checked for every profile before any state changes, so a device id mismatch leaves
            // stored profiles and webhooks untouched.
            require(value.getString("device_id") == gateway.deviceId)
            val slot = value.getInt("slot")
            bySlot[slot] = SimProfile(
                slot = slot,
                subscription = value.getInt("subscription_id"),
                number = value.getString("number"),
                base = value.getString("base"),
                token = value.getString("token"),
                device = value.getString("device_id"),
                calls = value.getBoolean("calls"),
                credit = value.getBoolean("credit"),
                sending = value.getBoolean("sending"),
            )
        }
        store.invalidate()
        profiles.saveAll(bySlot.values.toList())
        // Both managed ids are deleted first, then only configured slots are recreated, so a
        // dropped slot loses its webhook.
        for (slot in 1..2) webhooks.delete(EntitySource.Gateway, "glifix-managed-sim-$slot")
        for (index in 0 until values.length()) {
            val value = values.getJSONObject(index)
            webhooks.replace(EntitySource.Gateway, WebHookDTO(
                id = "glifix-managed-sim-${value.getInt("slot")}",
                deviceId = gateway.deviceId,
                url = value.getString("sms_webhook"),
                event = WebHookEvent.SmsReceived,
                source = EntitySource.Gateway,
            ))
        }
    }

    /**
     * A non-2xx status throws HttpFailure with the code; a missing body throws
     * IllegalStateException.
     */
    private fun post(endpoint: String, payload: JSONObject, authenticated: Boolean = true): JSONObject {
        val request = Request.Builder()
            .url("${PairingPolicy.server(store.server)}/glifix/sms/device/$endpoint")
            .apply { if (authenticated) header("X-Glifix-Device-Key", store.key) }
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw HttpFailure(response.code)
            val source = response.body?.source() ?: error("empty")
            // Reject responses larger than 32 KiB
            require(!source.request(32 * 1024 + 1))
            return JSONObject(source.readUtf8())
        }
    }

    companion object {
        private val mutex = Mutex()
        /**
         * Holds the same mutex as doWork, so it waits for a running sync; it returns the Operation
         * of the last cancellation only.
         */
        suspend fun disconnect(context: Context): Operation = mutex.withLock {
            val modules = GlobalContext.get()
            val webhooks = modules.get<WebHooksService>()
            for (slot in 1..2) webhooks.delete(EntitySource.Gateway, "glifix-managed-sim-$slot")
            PairingStore(context).disconnect()
            modules.get<GatewaySettings>().enabled = false
            modules.get<GatewayService>().stop(context)
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK)
            WorkManager.getInstance(context).cancelUniqueWork(ONE_TIME_WORK)
        }
        /**
         * KEEP leaves an existing periodic chain untouched; fifteen minutes is WorkManager's
         * minimum periodic interval, and each run needs a connected network.
         */
        fun schedule(context: Context) {
            if (!PairingStore(context).enabled) return
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<PairingWorker>(15, TimeUnit.MINUTES)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build())
        }
        /**
         * KEEP drops this request if a one-off sync is already queued or running, and schedule
         * first ensures the periodic job exists.
         */
        fun sync(context: Context) {
            if (!PairingStore(context).enabled) return
            schedule(context)
            WorkManager.getInstance(context).enqueueUniqueWork(
                ONE_TIME_WORK,
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<PairingWorker>()
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build())
        }
        private const val PERIODIC_WORK = "glifix-pairing-periodic"
        private const val ONE_TIME_WORK = "glifix-pairing-sync"
    }
}
