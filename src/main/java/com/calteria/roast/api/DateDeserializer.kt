/*
 * Gson adapter that turns "yyyy-MM-dd HH:mm:ss" strings into Date values, reading them as
 * Asia/Kolkata time. A string that does not parse is logged and yields null.
 */
package com.calteria.roast.api

import android.util.Log
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateDeserializer : JsonDeserializer<Date> {

    private val mSimpleDateFormat: SimpleDateFormat by lazy {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        // That zone is UTC+5:30, so 10:00:00 in the JSON becomes 04:30 UTC.
        format.timeZone = TimeZone.getTimeZone("Asia/Kolkata")
        format
    }

    // The one SimpleDateFormat is not thread-safe, and responses are read on several io threads.
    @Synchronized
    override fun deserialize(jsonDate: JsonElement,
                             type: Type,
                             context: JsonDeserializationContext): Date? {

        var date: Date? = null

        try {
            // Only ParseException is caught; if asString throws on a non-primitive element, the
            // exception reaches Gson.
            date = mSimpleDateFormat.parse(jsonDate.asString)

        } catch (e: ParseException) {
            Log.e("DateDeserializer", "Failed to parse date format")
        }

        return date
    }
}
