/*
 * Immutable pair of a transport type and a connected flag, built only through the mobile and wifi
 * factories. The type is private, so callers can read only isConnected.
 */
package com.calteria.roast.common.connectivity

/**
 * Immutable value object representing the current network state
 */
class NetworkState private constructor(
    private val type: Int,
    private val connected: Boolean
) {
    fun isConnected(): Boolean {
        return connected
    }

    companion object {
        private val TYPE_MOBILE: Int = 0
        private val TYPE_WIFI: Int = 1
        fun mobile(connected: Boolean): NetworkState {
            return NetworkState(TYPE_MOBILE, connected)
        }

        fun wifi(connected: Boolean): NetworkState {
            return NetworkState(TYPE_WIFI, connected)
        }
    }
}
