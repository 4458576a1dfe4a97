package com.calteria.roast.common.util

import android.content.Context
import com.calteria.roast.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Helper class for formatting the date/time in different ways.
 */
class DateFormatter {
    /**
     * Locale and time zone are read once, on first use, so later changes to the device defaults
     * are not picked up. SimpleDateFormat is not thread-safe, so one instance must not format on
     * several threads at once.
     */
    private val mTimeFormatter: SimpleDateFormat by lazy {
        SimpleDateFormat("hh:mm a", Locale.getDefault()).apply {
            timeZone = TimeZone.getDefault()
        }
    }

    private val mDateFormatter: SimpleDateFormat by lazy {
        SimpleDateFormat("dd/MM/yy", Locale.getDefault()).apply {
            timeZone = TimeZone.getDefault()
        }
    }

    private val mLongDateFormatter: SimpleDateFormat by lazy {
        SimpleDateFormat("d MMM yyyy", Locale.getDefault()).apply {
            timeZone = TimeZone.getDefault()
        }
    }

    /**
     * Formats a date to the "hh:mm a" (12-hour with AM/PM) format.
     */
    fun formatTime(date: Date): String = mTimeFormatter.format(date)

    /**
     * Formats a date as the "today" text, the "yesterday" text,
     * or otherwise in the "d MMM yyyy" format (e.g. "5 Jan 2021").
     */
    fun formatRelativeDate(context: Context, date: Date): String {
        // Today is checked before yesterday. A future date matches neither and falls through to
        // the long format.
        return when {
            isToday(date) -> context.getString(R.string.today)
            isYesterday(date) -> context.getString(R.string.yesterday)
            else -> mLongDateFormatter.format(date)
        }
    }

    /**
     * Formats a date as the time for today, the "yesterday" text for yesterday,
     * or otherwise in the "dd/MM/yy" format.
     */
    fun formatRelativeTime(context: Context, date: Date): String {
        return when {
            isToday(date) -> mTimeFormatter.format(date)
            isYesterday(date) -> context.getString(R.string.yesterday)
            else -> mDateFormatter.format(date)
        }
    }

    /**
     * Compares calendar year, month and day in the default time zone, so 23:59 yesterday and 00:01
     * today are different days.
     */
    fun isToday(date: Date): Boolean {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = date.time
        }

        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]

        calendar.timeInMillis = System.currentTimeMillis()

        return year == calendar[Calendar.YEAR] && month == calendar[Calendar.MONTH] && day == calendar[Calendar.DAY_OF_MONTH]
    }

    fun isYesterday(date: Date): Boolean {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = date.time
        }

        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]

        calendar.timeInMillis = System.currentTimeMillis()
        // Calendar.add rolls over month and year boundaries, so 1 March becomes 28 or 29 February
        // and 1 January becomes 31 December.
        calendar.add(Calendar.DAY_OF_MONTH, -1)

        return year == calendar[Calendar.YEAR] && month == calendar[Calendar.MONTH] && day == calendar[Calendar.DAY_OF_MONTH]
    }

    companion object DateFormatterCompanion
}
