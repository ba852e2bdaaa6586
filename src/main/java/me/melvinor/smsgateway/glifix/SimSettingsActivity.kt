/*
 * Builds a scrollable settings screen in code, with one editing section per SIM profile returned
 * by SimProfiles, and turns the edits into saved profiles. Each section's widgets are kept in an
 * Editor, and the editors are collected in screen order. Reading a SIM identity changes only the
 * Editor and its switches; nothing is stored until the save button runs confirmSave. confirmSave
 * rebuilds SimProfile objects from the editors, checks every rule, and saves only if every check
 * passes; it then restarts the background jobs. refreshStatus shows the call, credit and per-slot
 * result statuses from shared preferences in the status label.
 */
package me.melvinor.smsgateway.glifix

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import org.json.JSONObject

/**
 * All views are created in onCreate in the order they appear, because each helper appends to
 * content as it is called.
 */
class SimSettingsActivity : AppCompatActivity() {
    /**
     * subscription holds the identity last read on this screen. It is compared on the next read and
     * saved as the profile's subscription.
     */
    private data class Editor(
        val slot: Int,
        val identity: TextView,
        var subscription: Int,
        val number: EditText,
        val base: EditText,
        val device: EditText,
        val token: EditText,
        val calls: Switch,
        val credit: Switch,
        val sending: Switch,
    )
    /**
     * Created on first use, so the Context it receives is the running activity.
     */
    private val profiles by lazy { SimProfiles(this) }
    /**
     * Assigned at the start of onCreate; every helper adds to it, so no helper may run before that
     * assignment.
     */
    private lateinit var content: LinearLayout
    /**
     * Assigned before the first refreshStatus call, which writes into it.
     */
    private lateinit var state: TextView
    /**
     * Holds one entry per profile, in the order of profiles.all(); confirmSave maps this list into
     * the profiles to save.
     */
    private val editors = arrayListOf<Editor>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Glifix · SIM, chiamate e credito"
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 20, 24, 32) }
        setContentView(ScrollView(this).also { it.addView(content) })
        label("Glifix SMS 1.78.1-glifix.1.build100072 (100072)", 20f)
        label("Configura ogni SIM separatamente. Per le SIM abilitate all’invio, lascia attiva l’opzione Invio SMS. La consultazione del credito è indipendente. Le modifiche si applicano con Salva.")
        // Request code 81 covers the call-log request and 82 the credit request, so the two can be
        // told apart.
        button("Consenti lettura SIM e chiamate") { ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG), 81) }
        button("Consenti consultazione credito") {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE), 82)
        }
        profiles.all().forEach { profile ->
            label("SIM ${profile.slot}", 24f)
            // A subscription of zero or less is treated as not yet read.
            val identity = label("Identità Android: ${if (profile.subscription > 0) profile.subscription else "da leggere"}")
            val number = field("Numero della SIM ricevente (con prefisso internazionale)", profile.number, InputType.TYPE_CLASS_PHONE)
            val calls = toggle("Inoltra chiamate perse a Odoo", profile.calls)
            val credit = toggle("Consenti richieste di credito da Odoo", profile.credit)
            val sending = toggle("Consenti invio SMS da questa SIM", profile.sending)
            label("Collegamento Odoo della SIM ${profile.slot}. Usa i valori del profilo corrispondente.")
            val base = field("Indirizzo del collegamento", profile.base, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
            val device = field("Identificativo dispositivo del profilo Odoo", profile.device)
            val token = field("Token del collegamento", profile.token, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            val editor = Editor(profile.slot, identity, profile.subscription, number, base, device, token, calls, credit, sending)
            editors += editor
            button("Leggi identità SIM ${profile.slot}") {
                // A null or non-positive value means the slot gave no usable identity.
                val value = profiles.subscription(profile.slot)
                // Worked cases: stored 0, read 5 turns Invio SMS on; stored 3, read 5 clears all
                // three switches and leaves them off; stored 5, read 5 changes no switch.
                if (value != null && value > 0) {
                    // A different SIM identity invalidates the previously enabled functions
                    if (editor.subscription > 0 && editor.subscription != value) {
                        editor.calls.isChecked = false
                        editor.credit.isChecked = false
                        editor.sending.isChecked = false
                    }
                    // Only on the first read (no earlier identity) is sending switched on by
                    // default. This must run before subscription is overwritten below.
                    if (editor.subscription <= 0) editor.sending.isChecked = true
                    // Only the in-memory Editor changes here; the new identity is persisted only
                    // when the user saves.
                    editor.subscription = value
                    identity.text = "Identità Android: $value · slot ${profile.slot}"
                    message("Identità letta. Verifica il numero ricevente e salva le funzioni desiderate.")
                } else message("SIM non disponibile: controlla i permessi e lo slot.")
            }
        }
        button("Salva impostazioni") { confirmSave() }
        button("Sincronizza con Odoo") {
            MissedCallsWorker.start(this)
            MissedCallsWorker.sync(this)
            CreditBridge.sync(this)
            message("Sincronizzazione avviata. Il credito viene interrogato solo se esiste una richiesta esplicita in Odoo.")
        }
        // The summary reads the saved profiles, not the unsaved fields, and includes only slot,
        // number, identity and the three flags.
        button("Copia riepilogo per il PC") {
            val text = "Glifix SMS 1.78.1-glifix.1.build100072\n" + profiles.all().joinToString("\n") { profile ->
                "SIM ${profile.slot} · numero ${profile.number.ifBlank { "da confermare" }} · Android ${profile.subscription} · chiamate ${profile.calls} · credito ${profile.credit} · invio ${profile.sending}"
            }
            (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Glifix SIM", text))
            message("Riepilogo copiato: non contiene token o credenziali.")
        }
        // Created empty here, below all SIM sections; refreshStatus fills it.
        state = label("")
        button("Aggiorna esiti") { refreshStatus() }
        refreshStatus()
    }

    /**
     * Every failed rule throws IllegalArgumentException with a user message, caught at the end and
     * shown as a toast. The checks stop at the first failure, and saveAll runs only after all
     * checks pass, so nothing is saved partway.
     */
    private fun confirmSave() {
        try {
            // When pairing is enabled, local editing is refused outright.
            if (PairingStore(this).enabled) {
                throw IllegalArgumentException("Questo telefono è configurato da Odoo. Modifica le SIM in Smartphone Glifix e sincronizza.")
            }
            val updated = editors.map {
                SimProfile(it.slot, it.subscription, it.number.text.toString().trim(), it.base.text.toString().trim().trimEnd('/'),
                    it.token.text.toString().trim(), it.device.text.toString().trim(), it.calls.isChecked, it.credit.isChecked, it.sending.isChecked)
            }
            updated.forEach {
                // An empty number is allowed. Otherwise it needs a plus sign, a first digit from 1
                // to 9 and 6 to 15 digits in total. "+393331234567" passes; "3331234567" fails.
                if (it.number.isNotEmpty() && !Regex("\\+[1-9][0-9]{5,14}").matches(it.number)) {
                    throw IllegalArgumentException("SIM ${it.slot}: verificare il numero internazionale")
                }
                // Turning on any of the three functions requires profiles.active to accept the
                // profile.
                if ((it.calls || it.credit || it.sending) && !profiles.active(it)) {
                    throw IllegalArgumentException("SIM ${it.slot}: leggere e verificare l’identità Android attiva")
                }
                // A connection is checked only for calls or credit; sending alone does not need
                // one.
                if ((it.calls || it.credit) && !it.validConnection()) {
                    throw IllegalArgumentException("SIM ${it.slot}: completare indirizzo HTTPS, token e identificativo Odoo")
                }
                // Build.VERSION_CODES.R is API level 30.
                if (it.calls && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    throw IllegalArgumentException("Le chiamate perse richiedono Android 11 o successivo per identificare la SIM")
                }
                // Build.VERSION_CODES.O is API level 26.
                if (it.credit && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    throw IllegalArgumentException("La consultazione credito richiede Android 8 o successivo")
                }
            }
            // Every SIM that talks to Odoo must use its own connection address
            if (updated.filter { it.calls || it.credit }.map { it.base }.distinct().size != updated.count { it.calls || it.credit }) {
                throw IllegalArgumentException("Le due SIM devono avere collegamenti Odoo distinti")
            }
            // The background jobs are started after saving, so they run with the new profiles.
            profiles.saveAll(updated)
            MissedCallsWorker.start(this)
            CreditBridge.schedule(this)
            message("Impostazioni salvate. Le SIM con Invio SMS attivo possono inviare; specificare lo slot nelle richieste SMS.")
            refreshStatus()
        } catch (error: Exception) { message(error.message ?: "Controllare i valori inseriti") }
    }

    private fun refreshStatus() {
        // The defaults are shown until the background jobs have written a status.
        val calls = getSharedPreferences("glifix_calls_status", MODE_PRIVATE).getString("status", "Chiamate: non ancora sincronizzate")
        val credit = getSharedPreferences("glifix_credit_journal", MODE_PRIVATE).getString("status", "Credito: nessuna richiesta eseguita")
        // Only slots 1 and 2 are queried, and slots with no stored result are skipped. optString
        // returns an empty string for a missing key.
        val results = (1..2).mapNotNull { slot ->
            getSharedPreferences("glifix_credit_journal", MODE_PRIVATE).getString("last_result_$slot", null)?.let {
                val item = JSONObject(it)
                "SIM $slot · ${item.optString("executed_at")}\n${if (item.optString("status") == "success") item.optString("text") else "Consultazione non riuscita: ${item.optString("error_code")}"}"
            }
        }.joinToString("\n\n")
        // If no slot has a result, that part is empty and only the blank lines remain.
        state.text = "$calls\n\n$credit\n\n$results\n\nLa segreteria e le deviazioni si gestiscono presso l’operatore. L’app non le disattiva."
    }

    /**
     * Returns the TextView so callers such as the identity and status labels can update it later.
     */
    private fun label(value: String, size: Float = 16f) = TextView(this).also {
        it.text = value; it.textSize = size; it.setPadding(0, 16, 0, 8); content.addView(it)
    }

    private fun field(title: String, value: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        // The title is added first, so it appears above the field it describes.
        label(title)
        inputType = type; setText(value); setSingleLine(false); maxLines = 4; setHorizontallyScrolling(false)
        // The autofill attribute exists only from API 26, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        content.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Returns the Switch so its state can be read and changed through the Editor.
     */
    private fun toggle(title: String, value: Boolean) = Switch(this).also {
        it.text = title; it.isChecked = value; it.setPadding(0, 12, 0, 12); content.addView(it)
    }

    private fun button(title: String, action: () -> Unit) {
        // Each click invokes the given action on the UI thread.
        content.addView(Button(this).apply { text = title; setOnClickListener { action() } })
    }

    /**
     * Every user message uses a long toast, including validation errors.
     */
    private fun message(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}
