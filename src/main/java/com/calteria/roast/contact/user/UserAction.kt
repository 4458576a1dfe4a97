package com.calteria.roast.contact.user

/**
 * The private constructor limits type to the four codes below, 1 to 4.
 */
class UserAction private constructor(val userId: Long, val type: Int) {

    companion object UserActionFactory {
        fun ofInvited(userId: Long) = UserAction(userId, 1)
        fun ofBlocked(userId: Long) = UserAction(userId, 2)
        fun ofMuted(userId: Long) = UserAction(userId, 3)
        fun ofFollowed(userId: Long) = UserAction(userId, 4)
    }

}
