/*
 * Builds a context whose resources resolve in the given language. It also sets the JVM default
 * locale, which changes every later formatting in the process that uses the default locale.
 */
package com.calteria.roast

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Wraps a context so that its resources use the app language.
 */
object LocaleHelper {

    fun wrap(context: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}
