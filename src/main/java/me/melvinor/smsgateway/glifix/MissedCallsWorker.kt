/*
 * Reads missed calls from the system call log, ties each one to a SIM profile, and posts them to
 * the linked server. doWork runs capture, then resolve, then the send loop in deliver, all on one
 * CallQueue and under a lock shared by every instance. Entries move between the states unresolved,
 * pending, sent, blocked and ignored, and each run ends by writing a status line to shared
 * preferences. The companion schedules a 15-minute periodic job and a call-log observer that
 * queues a one-shot run.
 */
package me.melvinor.smsgateway.glifix

import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_PHONE_STATE
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.telecom.TelecomManager
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class MissedCallsWorker(context: Context, parameters: WorkerParameters) :
    Worker(context, parameters) {
    /**
     * Read on every pass, so a profile that changes between resolve and send is noticed.
     */
    private val profiles = SimProfiles(applicationContext)
    /**
     * Holds the user-facing status text and the resolve checkpoint.
     */
    private val status = applicationContext
        .getSharedPreferences("glifix_calls_status", Context.MODE_PRIVATE)

    /**
     * The companion-level lock keeps periodic and one-shot runs in this process from touching the
     * queue at the same time.
     */
    override fun doWork(): Result = synchronized(mutex) {
        if (!PairingStore(applicationContext).allowed()) {
            note(
                "Chiamate: sincronizzare la configurazione Glifix; le consegne " +
                    "in coda sono conservate",
            )
            // Nothing is read or sent, so queued entries wait for pairing to be allowed again.
            return@synchronized Result.retry()
        }
        if (ContextCompat.checkSelfPermission(applicationContext, READ_CALL_LOG) !=
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(applicationContext, READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            note("Chiamate: concedere i permessi di lettura SIM e registro chiamate")
            // Success rather than retry: a retry cannot grant permissions, and the periodic job
            // checks again later.
            return@synchronized Result.success()
        }
        try {
            // use closes the queue after deliver; an exception raised outside the send try-block
            // aborts the whole run as a retry.
            CallQueue(applicationContext).use(::deliver)
        } catch (e: Exception) {
            note("Chiamate: acquisizione da riprovare, dati conservati")
            Result.retry()
        }
    }

    private fun deliver(queue: CallQueue): Result {
        capture(queue)
        resolve(queue)
        val http = GlifixHttp()
        var failed = false
        queue.entries("pending").forEach { item ->
            val link = item.link ?: error("missing_link")
            val profile = profiles.get(link.slot)
            // The link saved when the entry became pending must still match the current profile
            // field by field, and calls must still be enabled.
            val live = profile.base == link.base && profile.token == link.token &&
                profile.device == link.device && profile.subscription == link.subscription &&
                profile.calls

            if (!live) {
                queue.state(item.id, "blocked", "configuration_changed")
                return@forEach
            }
            try {
                val ack = http.post(link, "", item.payload ?: error("missing_payload"))
                // A duplicate ack means the server already holds the call, so it counts as
                // delivered.
                if (ack.optString("status") in listOf("saved", "duplicate")) {
                    queue.state(item.id, "sent")
                } else {
                    queue.state(item.id, "pending", "unexpected_ack")
                    failed = true
                }
            } catch (failure: HttpFailure) {
                val code = failure.status
                // 400 and 422 are treated as permanent and blocked; any other status stays pending
                // and triggers a retry.
                if (code == 400 || code == 422) {
                    queue.state(item.id, "blocked", "http_$code")
                } else {
                    queue.state(item.id, "pending", "http_$code")
                    failed = true
                }
            } catch (failure: Exception) {
                // The entry keeps its state and is tried again; this also covers a missing
                // payload.
                failed = true
            }
        }
        val pending = queue.count("pending")
        note(
            "Chiamate: inviate ${queue.count("sent")}, in attesa $pending, " +
                "SIM da identificare ${queue.count("unresolved")}, da verificare " +
                "${queue.count("blocked")}",
        )
        // Retry while anything is still pending, including entries left pending by earlier runs.
        return if (failed || pending > 0) Result.retry() else Result.success()
    }

    private fun capture(queue: CallQueue) {
        // The floor is the earliest callsSince among enabled profiles with a valid connection; if
        // there are none, nothing is captured.
        val floor = profiles.all()
            .filter { it.calls && it.validConnection() }
            .minOfOrNull { it.callsSince }
            ?: return
        // Selects only missed calls with an id past the queue cursor and a date at or after the
        // floor, oldest id first.
        applicationContext.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.PHONE_ACCOUNT_ID,
                CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME,
            ),
            "${CallLog.Calls._ID}>? AND ${CallLog.Calls.TYPE}=? AND " +
                "${CallLog.Calls.DATE}>=?",
            arrayOf(
                queue.cursor().toString(),
                CallLog.Calls.MISSED_TYPE.toString(),
                floor.toString(),
            ),
            "${CallLog.Calls._ID} ASC",
        )?.use { cursor ->
            var captured = 0
            // Stops after MAX_BATCH rows even when the cursor has more.
            while (cursor.moveToNext() && captured < MAX_BATCH) {
                val id = cursor.getLong(0)
                queue.capture(
                    id,
                    JSONObject()
                        .put("sender", cursor.getString(1).orEmpty())
                        .put("date", cursor.getLong(2))
                        .put("account", cursor.getString(3).orEmpty())
                        .put("component", cursor.getString(4).orEmpty()),
                )
                captured += 1
            }
        }
    }

    /**
     * Returns null below API 30, when zero or several call-capable accounts match the stored
     * account id and component, or when the id is not positive.
     */
    private fun subscription(raw: JSONObject): Int? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val telecom = applicationContext.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        val account = telecom.callCapablePhoneAccounts.singleOrNull { handle ->
            handle.id == raw.getString("account") &&
                handle.componentName == ComponentName.unflattenFromString(
                    raw.getString("component"),
                )
        } ?: return null
        val phone = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return phone.getSubscriptionId(account).takeIf { it > 0 }
    }

    private fun resolve(queue: CallQueue) {
        // Continue after the last examined row; start over once nothing is left past it.
        val checkpoint = status.getLong("resolve_after", 0L)
        // Resumes after the saved id; if nothing lies past it, the pass starts over from the
        // beginning of the unresolved list.
        val rows = queue.entries("unresolved", MAX_BATCH, checkpoint).ifEmpty {
            queue.entries("unresolved", MAX_BATCH)
        }
        // The checkpoint is committed before each row is examined, so rows that bail out early
        // stay unresolved and are skipped until the list wraps around.
        rows.forEach { item ->
            check(status.edit().putLong("resolve_after", item.id).commit())
            val subscription = subscription(item.raw) ?: return@forEach
            // Exactly one active profile must own the subscription; otherwise the row stays
            // unresolved.
            val profile = profiles.all()
                .singleOrNull { it.subscription == subscription && profiles.active(it) }
                ?: return@forEach
            if (profile.calls && profile.validConnection() &&
                item.raw.getLong("date") >= profile.callsSince
            ) {
                val sender = item.raw.getString("sender")
                // An empty sender, which is what capture stores for a null number, or one longer
                // than 128 characters cannot be sent.
                if (sender.isBlank() || sender.length > 128) {
                    queue.state(
                        item.id,
                        "blocked",
                        "caller_identity_unavailable",
                    )
                    return@forEach
                }
                // Epoch millis become UTC ISO-8601 with milliseconds, for example 0 becomes
                // 1970-01-01T00:00:00.000Z.
                val received = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .format(Date(item.raw.getLong("date")))
                // The profile passed here becomes the link that deliver compares against the
                // current profile.
                queue.ready(
                    item.id,
                    profile,
                    JSONObject()
                        .put("device_id", profile.device)
                        .put("subscription_id", profile.subscription)
                        .put("sender", sender)
                        .put("received_at", received)
                        .put("kind", "call")
                        .put("call_type", "Missed"),
                )
            } else {
                // Calls disabled, an invalid connection, or a call older than callsSince makes the
                // row permanently ignored.
                queue.state(item.id, "ignored")
            }
        }
    }

    private fun note(message: String) {
        // A failed commit throws, and doWork turns that into a retry.
        check(status.edit().putString("status", message).commit())
    }

    companion object {
        /**
         * Caps both the rows captured and the rows resolved in one run.
         */
        private const val MAX_BATCH = 200
        private val mutex = Any()
        /**
         * Registered at most once per process.
         */
        private var observer: ContentObserver? = null

        /**
         * KEEP leaves an existing schedule untouched, so calling start repeatedly does not reset
         * the period.
         */
        fun start(context: Context) {
            val work = PeriodicWorkRequest.Builder(
                MissedCallsWorker::class.java,
                15,
                TimeUnit.MINUTES,
            ).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "glifix-calls-periodic",
                ExistingPeriodicWorkPolicy.KEEP,
                work,
            )
            // Without READ_CALL_LOG the observer is skipped and a later start may register it.
            if (observer == null && ContextCompat.checkSelfPermission(context, READ_CALL_LOG) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                val handler = Handler(Looper.getMainLooper())
                object : ContentObserver(handler) {
                    // Each change, including bursts, only enqueues sync.
                    override fun onChange(selfChange: Boolean) = sync(context)
                }.also {
                    try {
                        context.contentResolver.registerContentObserver(
                            CallLog.Calls.CONTENT_URI,
                            true,
                            it,
                        )
                        // Stored only after registration succeeds, so a failure lets a later start
                        // try again.
                        observer = it
                    } catch (e: SecurityException) {
                        // Without the observer the periodic work still picks up new calls.
                    }
                }
            }
        }

        /**
         * The 5-second delay lets the call log settle; APPEND_OR_REPLACE chains new work after
         * unfinished work rather than dropping it.
         */
        fun sync(context: Context) {
            val work = OneTimeWorkRequest.Builder(MissedCallsWorker::class.java)
                .setInitialDelay(5, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "glifix-calls-now",
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    work,
                )
        }
    }
}
