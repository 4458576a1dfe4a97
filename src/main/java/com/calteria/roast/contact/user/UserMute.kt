/*
 * Holds a record id and a user id, both zero by default.
 */
package com.calteria.roast.contact.user

data class UserMute(
    var id: Int = 0,
    var userId: Long = 0
)
