/*
 * Applies the stored language tag to a Context. setLocale saves the tag through SettingsHelper and
 * onAttach reads it back; both return a configuration context that carries the locale.
 */
package me.melvinor.smsgateway.helpers

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

object LocaleHelper {
    /**
     * Stores the language and returns a context whose resources speak it.
     */
    fun setLocale(context: Context, language: String): Context {
        SettingsHelper(context).language = language
        return localized(context, language)
    }

    fun onAttach(context: Context): Context = localized(context, SettingsHelper(context).language)

    private fun localized(context: Context, language: String): Context {
        // An empty tag returns the same context object unchanged.
        if (language.isEmpty()) return context
        // The configuration is copied, so the incoming context's resources stay as they were.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(language))
        return context.createConfigurationContext(configuration)
    }
}
