/*
 * Room access to the user_blocks table: adds a block row, and finds, lists or deletes block rows
 * by user id.
 */
package com.calteria.roast.contact.user

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
abstract class UserBlockDao {
    @Insert
    abstract fun insertBlock(userBlock: UserBlock): Long

    @Query(
        "SELECT rowId FROM user_blocks WHERE userId = :userId"
    )
    /**
     * Null when no block row exists for that user id.
     */
    abstract fun findBlockByUserId(userId: Long): Long?

    @Query(
        "SELECT userId FROM user_blocks"
    )
    abstract fun getBlockedUserIds(): LongArray

    @Query(
        "DELETE FROM user_blocks WHERE userId = :userId"
    )
    abstract fun deleteBlock(userId: Long)
}
