/*
 * Thrown by ApiClient's interceptor while the client is marked offline.
 */
package com.calteria.roast.api

class NoInternetException(override val message: String) : Exception()
