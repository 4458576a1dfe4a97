package com.calteria.roast.common.state

/**
 * Wrapper class for containing data with additional information about is the containing data is chosen.
 * @param data Data contained by the wrapped object.
 * @param selected is the data chosen or not.
 */
data class ChoiceItem<T>(val data: T, val selected: Boolean) {
    /**
     * Returns the same value as selected, for callers that read it as a predicate.
     */
    fun isChosen() = selected
}
