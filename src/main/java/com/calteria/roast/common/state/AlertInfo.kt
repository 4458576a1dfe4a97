/*
 * Holds optional alert content; each has* check reports whether its field is non-null.
 */
package com.calteria.roast.common.state

data class AlertInfo(val image: Int?, val title: String?, val summary: String?, val buttonName: String?) {
    fun hasTitle() = title != null

    fun hasSummary() = summary != null

    fun hasImage() = image != null

    fun hasButtonName() = buttonName != null
}
