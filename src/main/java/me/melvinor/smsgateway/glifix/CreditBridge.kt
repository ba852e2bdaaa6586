/*
 * Runs a WorkManager job that, for each link from SimProfiles.creditLinks, asks the server for the
 * next credit job, runs its USSD code on that subscription and posts the result back. Each step is
 * written to private SharedPreferences with synchronous commits, so a restarted run resumes from
 * the stored "claimed", "executing" or "result" stage. An entry interrupted while "executing" is
 * reported as execution_unknown and is not run again. A class-wide lock keeps doWork calls from
 * overlapping, and "radio_busy_until" blocks new claims while a USSD outcome may still arrive.
 */
package me.melvinor.smsgateway.glifix

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.TelecomManager
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/** Serial, journaled claim/execute/report worker for Odoo credit jobs. */
class CreditBridge(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    companion object {
        /**
         * Shared by every CreditBridge instance in the process, so only one doWork touches the
         * journal at a time.
         */
        private val mutex = Any()
        /**
         * With KEEP, an already scheduled periodic run is left untouched, so calling this again
         * does not reset its timing.
         */
        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "glifix-credit-periodic",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(CreditBridge::class.java, 15, TimeUnit.MINUTES)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build(),
            )
        }
        /**
         * With KEEP, a pending "glifix-credit-now" request absorbs this call instead of queueing a
         * second run.
         */
        fun sync(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "glifix-credit-now",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(CreditBridge::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build(),
            )
        }
    }

    /**
     * Holds the journal, per-slot poll ids, the busy deadline, the status text, last results and
     * conflict copies.
     */
    private val prefs = applicationContext.getSharedPreferences("glifix_credit_journal", Context.MODE_PRIVATE)
    private val profiles = SimProfiles(applicationContext)
    private val http = GlifixHttp()

    override fun doWork(): Result = synchronized(mutex) {
        return try {
            // An unfinished entry from an earlier run is completed first; if its result still
            // isn't accepted, the run retries without claiming anything new.
            val existing = prefs.getString("journal", null)
            if (existing != null && !finish(JSONObject(existing))) return Result.retry()
            // While a deadline set before an earlier USSD request is still in the future, no job
            // is claimed.
            if (prefs.getLong("radio_busy_until", 0L) > System.currentTimeMillis()) return Result.retry()
            for (link in profiles.creditLinks()) {
                val pollKey = "poll_${link.slot}"
                val stored = prefs.getString(pollKey, null)?.let(::JSONObject)
                // The stored poll id is reused only while its saved link has the same connection;
                // otherwise a fresh UUID is committed before the request, so a repeated
                // /credit/next carries the same id.
                val poll = if (stored != null && SimProfile.from(stored.getJSONObject("link")).sameConnection(link)) stored
                else JSONObject().put("id", UUID.randomUUID().toString()).put("link", link.json()).also {
                    persist(pollKey, it.toString())
                }
                val next = http.post(link, "/credit/next", identity(link).put("poll_id", poll.getString("id")))
                // Any reply other than protocol 1 with a "job" key throws here and the run
                // retries.
                require(next.getInt("protocol") == 1 && next.has("job"))
                // A null job means nothing is queued for this link; the poll id is dropped so the
                // next poll starts with a new one.
                if (next.isNull("job")) {
                    check(prefs.edit().remove(pollKey).commit()); continue
                }
                val entry = JSONObject().put("link", link.json()).put("job", next.getJSONObject("job")).put("stage", "claimed")
                // The claim is committed to the journal before the poll id is removed, so a crash
                // in between still leaves the job to be finished next run.
                persist("journal", entry.toString())
                check(prefs.edit().remove(pollKey).commit())
                if (!finish(entry)) return Result.retry()
                // A timed-out or interrupted request leaves the radio marked busy, which stops
                // further claims in this run.
                if (prefs.getLong("radio_busy_until", 0L) > System.currentTimeMillis()) return Result.retry()
            }
            note("Sincronizzazione credito completata")
            Result.success()
        } catch (e: Exception) {
            // Every failure, including a failed commit, ends in retry; the journal stage decides
            // the next step, so a request already sent is not sent again.
            note("Credito: sincronizzazione da riprovare; nessuna riesecuzione automatica dei comandi")
            Result.retry()
        }
    }

    /**
     * commit is used instead of apply so each step is on disk before the next begins; a failed
     * write throws and the run retries.
     */
    private fun persist(key: String, value: String) =
        check(prefs.edit().putString(key, value).commit()) { "journal_write_failed" }

    private fun identity(p: SimProfile) = JSONObject().put("protocol", 1).put("device_id", p.device).put("subscription_id", p.subscription)
    private fun note(s: String) = persist("status", s)

    /**
     * Drives one entry to a delivered result; returns true once the server accepts it or a 409
     * conflict is stored, false when the reply does not accept it.
     */
    private fun finish(entry: JSONObject): Boolean {
        val link = SimProfile.from(entry.getJSONObject("link"))
        val job = entry.getJSONObject("job")
        require(link.validConnection())
        if (entry.getString("stage") == "executing") { // hardware outcome is unknown after interruption
            entry.put("result", outcome(entry, "", "execution_unknown")).put("stage", "result")
            persist("journal", entry.toString())
        }
        // When SimPolicy.mayExecute accepts the stage, the job is checked and then either rejected
        // or run, and the outcome is committed as stage "result".
        if (SimPolicy.mayExecute(entry.getString("stage"))) {
            val rejected = validate(link, job)
            val result = if (rejected != null) outcome(entry, "", rejected) else {
                // The busy deadline (now plus 180 000 ms, three minutes) and the "executing" stage
                // are committed before the request, so an interruption is later reported as
                // execution_unknown and still blocks claims.
                check(prefs.edit().putLong("radio_busy_until", System.currentTimeMillis() + 180_000).commit())
                entry.put("stage", "executing")
                persist("journal", entry.toString())
                val reply = execute(link, job)
                val item = outcome(entry, reply.first, reply.second)
                // The radio stays marked busy while the USSD outcome is unknown.
                if (reply.second != "timeout" && reply.second != "execution_unknown") {
                    check(prefs.edit().remove("radio_busy_until").commit())
                }
                item
            }
            entry.put("result", result).put("stage", "result")
            persist("journal", entry.toString())
        }
        // Any entry that didn't reach "result" throws here and leads to a retry.
        require(entry.getString("stage") == "result")
        val posted = try {
            http.post(link, "/credit/result", entry.getJSONObject("result"))
        } catch (e: HttpFailure) {
            // Only 409 is absorbed: the entry is kept under conflict_<job_id> and the journal
            // cleared so later jobs can proceed; other statuses propagate.
            if (e.status != 409) throw e
            persist("conflict_${job.getString("job_id")}", entry.toString())
            check(prefs.edit().remove("journal").commit())
            note("Credito: esito conservato, conflitto con il server")
            return true
        }
        // A 2xx reply without protocol 1 and accepted=true keeps the journal, so the same result
        // is posted again on the next run.
        if (posted.optInt("protocol") != 1 || !posted.optBoolean("accepted")) return false
        persist("last_result_${link.slot}", entry.getJSONObject("result").toString())
        check(prefs.edit().remove("journal").commit())
        note("Credito: esito consegnato a Odoo")
        return true
    }

    /**
     * Returns null when the job may run, otherwise the error code stored as its result; the checks
     * run in order and the first failure wins.
     */
    private fun validate(link: SimProfile, job: JSONObject): String? {
        if (Build.VERSION.SDK_INT < 26) return "unsupported"
        if (job.optString("device_id") != link.device || job.optInt("subscription_id") != link.subscription ||
            job.optInt("sim_slot") != link.slot || !SimPolicy.validCreditCode(job.optString("ussd_code"))
        ) return "invalid_job"
        val jobId = try {
            // UUID.fromString also parses non-canonical text, e.g. "1-1-1-1-1" prints back
            // zero-padded as "00000001-0001-0001-0001-000000000001" and fails this comparison.
            val raw = job.getString("job_id"); UUID.fromString(raw).toString() == raw.lowercase()
        } catch (e: Exception) { false }
        if (!jobId || !"[a-fA-F0-9]{64}".toRegex().matches(job.optString("claim_token"))) return "invalid_job"
        if (!SimPolicy.unexpired(job.optString("expires_at"), System.currentTimeMillis())) return "expired_before_execution"
        // Both permissions are needed: CALL_PHONE for the USSD request and READ_PHONE_STATE for
        // the isInCall check.
        if (listOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE).any {
                ContextCompat.checkSelfPermission(applicationContext, it) != PackageManager.PERMISSION_GRANTED
            }) return "permission_denied"
        if (profiles.creditLinks().none { it.sameConnection(link) }) return "sim_unavailable"
        return null
    }

    /**
     * Sends the request from the main looper and blocks this worker thread on a latch for up to 60
     * seconds; returns the response text and an error code, with null meaning success.
     */
    @SuppressLint("MissingPermission") // guarded by validate
    private fun execute(link: SimProfile, job: JSONObject): Pair<String, String?> {
        val done = CountDownLatch(1)
        val guard = Any()
        var finished = false
        var result: Pair<String, String?> = "" to "timeout"
        // Only the first completion counts; a late USSD response after the timeout is ignored.
        fun complete(text: String, error: String?) = synchronized(guard) {
            if (!finished) {
                finished = true; result = text to error; done.countDown()
            }
        }
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            // If the timeout already fired before the main thread got here, nothing is sent.
            if (synchronized(guard) { finished }) return@post
            try {
                // The checks are repeated on the main thread right before sending, since
                // permissions or SIM availability may have changed.
                val rejected = validate(link, job)
                if (rejected != null) { complete("", rejected); return@post }
                val telecom = applicationContext.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                if (telecom.isInCall) { complete("", "phone_busy"); return@post }
                val expected = job.getString("ussd_code")
                val manager = (applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                    .createForSubscriptionId(link.subscription)
                manager.sendUssdRequest(expected, object : TelephonyManager.UssdResponseCallback() {
                    override fun onReceiveUssdResponse(telephonyManager: TelephonyManager, request: String, response: CharSequence) {
                        val text = response.toString()
                        // A response whose request differs from the code sent becomes
                        // unexpected_response, a blank one empty_response; the text is kept either
                        // way.
                        complete(
                            text,
                            if (request != expected) "unexpected_response"
                            else if (text.isBlank()) "empty_response" else null,
                        )
                    }
                    override fun onReceiveUssdResponseFailed(telephonyManager: TelephonyManager, request: String, failureCode: Int) {
                        complete("", if (failureCode == TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL) "service_unavailable" else "ussd_failed")
                    }
                }, handler)
            } catch (e: SecurityException) { complete("", "permission_denied") }
            catch (e: Exception) { complete("", "unsupported") }
        }
        try {
            // No callback within 60 s gives "timeout"; an interrupt gives "execution_unknown" and
            // the thread's interrupt flag is set again.
            if (!done.await(60, TimeUnit.SECONDS)) complete("", "timeout")
        } catch (e: InterruptedException) { complete("", "execution_unknown"); Thread.currentThread().interrupt() }
        return synchronized(guard) { result }
    }

    private fun outcome(entry: JSONObject, text: String, error: String?): JSONObject {
        val link = SimProfile.from(entry.getJSONObject("link")); val job = entry.getJSONObject("job")
        // Text is capped at 8192 characters with NUL removed; 8192 three-byte characters still
        // make about 24 576 bytes, so the loop halves it to 4096 (about 12 288 bytes) and marks it
        // response_too_large, below GlifixHttp's 16 384-byte body limit.
        val item = identity(link).put("job_id", job.getString("job_id")).put("claim_token", job.getString("claim_token"))
            .put("status", if (error == null) "success" else "error")
            .put("text", text.take(8192).replace("\u0000", ""))
            .put("error_code", error ?: JSONObject.NULL).put("executed_at", SimPolicy.utc(System.currentTimeMillis()))
        // Only the text is halved until the payload fits; the claim fields stay intact.
        while (item.toString().toByteArray().size > 15_000) item.put("text", item.getString("text").take(item.getString("text").length / 2))
            .put("status", "error").put("error_code", "response_too_large")
        return item
    }
}
