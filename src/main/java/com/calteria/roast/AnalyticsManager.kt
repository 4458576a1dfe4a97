/*
 * Writes app events to the Android log under one tag and sends them nowhere else. Each public
 * method names an event and passes its parameters to one private formatter, which puts the package
 * name in front. get makes a new manager on every call, so callers share no state.
 */
package com.calteria.roast

import android.content.Context
import android.util.Log

/**
 * Records what the user does. Each event is written to the log.
 */
class AnalyticsManager(context: Context) {

    private val appName: String = context.applicationContext.packageName

    fun startSession() = log("session_start")

    fun logEvent(name: String) = log(name)

    fun logShare(id: String, title: String, type: String) = log("share", "id" to id, "title" to title, "type" to type)

    fun logSelectContent(id: String, title: String, type: String, query: String? = null) =
        log("select_content", "id" to id, "title" to title, "type" to type, "query" to query)

    fun logSearch(query: String) = log("search", "query" to query)

    fun logCatalogView(catalog: String) = log("catalog_view", "catalog" to catalog)

    private fun log(event: String, vararg params: Pair<String, String?>) {
        // Null parameters are dropped, so logSelectContent without a query logs the package name,
        // then select_content id=7, title=Intro, type=audio.
        Log.i(TAG, "$appName $event ${params.filter { it.second != null }.joinToString { "${it.first}=${it.second}" }}")
    }

    companion object {
        private const val TAG = "Analytics"

        fun get(context: Context) = AnalyticsManager(context)
    }
}
