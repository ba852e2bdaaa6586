/*
 * Builds a pairing screen entirely in code, stacking labels, fields and buttons into one vertical
 * layout inside a scroll view, in the order the helper calls run. The server and six-digit code
 * the user enters go to PairingStore on connect, then PairingWorker.sync is started. Every action
 * ends in refresh, which reloads the status text from the store, or recreates the activity if the
 * language setting changed since creation. Changes to the unique work named "glifix-pairing-sync"
 * also trigger refresh.
 */
package me.melvinor.smsgateway.glifix

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.melvinor.smsgateway.R
import me.melvinor.smsgateway.helpers.LocaleHelper
import me.melvinor.smsgateway.helpers.SettingsHelper

class PairingActivity : AppCompatActivity() {
    private val store by lazy { PairingStore(this) }
    private lateinit var body: LinearLayout
    private var status: TextView? = null
    /**
     * Language captured in onCreate; refresh compares against it to detect a settings change.
     */
    private var displayLanguage = ""

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        displayLanguage = SettingsHelper(this).language
        setTitle(R.string.glifix_pair_title)
        // Views are appended in call order, so the order of label, field and button calls below is
        // the on-screen order.
        body = LinearLayout(this); body.orientation = LinearLayout.VERTICAL; body.setPadding(24, 20, 24, 32)
        setContentView(ScrollView(this).apply { addView(body) })

        label("Glifix SMS 1.78.1-glifix.1.build100072 (100072)", 20f)
        label(getString(R.string.glifix_pair_intro))
        val server = field(getString(R.string.glifix_pair_server), store.server, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val code = field(getString(R.string.glifix_pair_code), "", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD).apply {
            // Caps input at six characters; longer pastes are truncated.
            filters = arrayOf(InputFilter.LengthFilter(6))
            hint = getString(R.string.glifix_pair_code_hint)
        }
        button(getString(R.string.glifix_pair_permissions)) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    android.Manifest.permission.READ_PHONE_STATE,
                    android.Manifest.permission.SEND_SMS,
                    android.Manifest.permission.RECEIVE_SMS,
                    android.Manifest.permission.READ_SMS,
                    android.Manifest.permission.READ_CALL_LOG,
                    android.Manifest.permission.CALL_PHONE,
                ),
                84,
            )
        }
        label(getString(R.string.glifix_pair_cloud_info))
        button(getString(R.string.glifix_pair_connect)) {
            try {
                // On older versions nothing is stored or synced; only a toast is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    store.connectCode(server.text.toString().trim(), code.text.toString())
                    // Runs only when connectCode returns normally; if it throws, the entered code
                    // stays in the field.
                    code.text.clear() // clear the pairing code from the field once it has been handed over
                    PairingWorker.sync(this)
                    refresh()
                } else Toast.makeText(this, R.string.glifix_pair_android_min, Toast.LENGTH_LONG).show()
            } catch (_: IllegalArgumentException) { Toast.makeText(this, getString(R.string.glifix_pair_invalid_input), Toast.LENGTH_LONG).show() }
        }
        button(getString(R.string.glifix_pair_sync)) { PairingWorker.sync(this); refresh() }
        // Kept so refresh and onResume can update the text; it stays null until this line runs.
        status = label(store.status)
        val workInfo = WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData("glifix-pairing-sync")
        workInfo.observe(this) { refresh() } // refresh whenever the sync work changes state
        button(getString(R.string.glifix_pair_refresh)) { refresh() }
        // The disconnect runs off the main thread; refresh then runs back on the main-thread
        // lifecycle scope after it completes.
        button(getString(R.string.glifix_pair_disconnect)) { lifecycleScope.launch { withContext(Dispatchers.IO) { PairingWorker.disconnect(this@PairingActivity) }; refresh() } }
        label(getString(R.string.glifix_pair_background))
    }
    /**
     * Skips refresh if onCreate has not yet created the status label.
     */
    override fun onResume() { super.onResume(); if (status != null) refresh() }
    fun refresh() {
        // Returns right away because recreate rebuilds every view, including the status label.
        if (SettingsHelper(this).language != displayLanguage) { recreate(); return }
        status?.text = store.status
    }
    private fun label(text: String, size: Float = 16f) = TextView(this).apply { this.text = text; textSize = size; setPadding(0, 16, 0, 10); body.addView(this) }
    private fun field(title: String, initial: String, inputType: Int): EditText {
        label(title)
        val field = EditText(this)
        field.inputType = inputType; field.setText(initial)
        // Lets long values such as server addresses wrap over up to four lines instead of
        // scrolling sideways.
        field.isSingleLine = false; field.maxLines = 4; field.setHorizontallyScrolling(false)
        // The autofill setting exists only from API 26, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO)
        body.addView(field, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        return field
    }
    /**
     * Each click runs the given lambda; the button is added to the layout as soon as it is built.
     */
    private fun button(text: String, action: () -> Unit) = Button(this).apply { this.text = text; setOnClickListener { action() }; body.addView(this) }
}
