/*
 * Converts nullable epoch-millisecond timestamps to Date and back, with null always mapping to
 * null.
 */
package com.calteria.roast.common.viewmodel

import java.util.Date

class DateConverter {
    public fun toDate(timestamp: Long?): Date? {
        return if (timestamp == null) null else Date(
            timestamp)
    }


    public fun toTimestamp(date: Date?): Long? {
        return if ((date) != null) date.getTime() else null
    }
}
