package com.calteria.roast

/**
 * The view ids under the name some screens use for them.
 */
typealias ViewIds = R.id
