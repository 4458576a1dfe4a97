/*
 * Pairs a user id with an action type. The private constructor leaves only the factories, which
 * set types 1 to 4.
 */
package com.calteria.roast.contact.user

class UserAction private constructor(val userId: Long, val type: Int) {

    companion object UserActionFactory {
        fun ofBlocked(userId: Long) = UserAction(userId, 1)
        fun ofUnblocked(userId: Long) = UserAction(userId, 2)
        fun ofMuted(userId: Long) = UserAction(userId, 3)
        fun ofUnmuted(userId: Long) = UserAction(userId, 4)
    }

}
