/*
 * Lists error categories, where NONE marks a state with no error.
 */
package com.calteria.roast.common.state

enum class ErrorCode {
    NONE,
    NO_DATA,
    NO_INTERNET,
    REQUEST_FAILED,
    REQUEST_CANCELLED,
    SERVER_ERROR,
    UNKNOWN_ERROR
}
