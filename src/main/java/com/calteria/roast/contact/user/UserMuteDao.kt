/*
 * Room access to the user_mutes table: adds a mute row, and finds, lists or deletes mute rows by
 * user id.
 */
package com.calteria.roast.contact.user

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
abstract class UserMuteDao {
    @Insert
    abstract fun insertMute(userMute: UserMute): Long

    @Query(
        "SELECT rowId FROM user_mutes WHERE userId = :userId"
    )
    /**
     * Null when no mute row exists for that user id.
     */
    abstract fun findMuteByUserId(userId: Long): Long?

    @Query(
        "SELECT userId FROM user_mutes"
    )
    abstract fun getMutedUserIds(): LongArray

    @Query(
        "DELETE FROM user_mutes WHERE userId = :userId"
    )
    abstract fun deleteMute(userId: Long)
}
