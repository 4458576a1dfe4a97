/*
 * Room data access for the Contact table. It inserts rows with replace-on-conflict, runs a name
 * search exposed as LiveData, and sets the removed and selected columns on single rows. saveAll
 * runs clearAll and then insertAll in one transaction.
 */
package com.calteria.roast.contact

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class ContactDao {

    /**
     * A row with an existing primary key is deleted and re-inserted; returns the row ids in input
     * order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(contacts: List<Contact>): List<Long>

    /**
     * name is used as a LIKE pattern as given, so callers must add % for a substring match; only
     * rows with removed = 0 are returned, sorted by name.
     */
    @Query("SELECT * FROM Contact WHERE removed = 0 AND name LIKE :name ORDER BY name")
    abstract fun searchByName(name: String): LiveData<List<Contact>>

    @Query("UPDATE Contact SET removed = 1 WHERE id = :id")
    abstract fun blockByUserId(userId: Long)

    @Query("UPDATE Contact SET removed = 0 WHERE id = :id")
    abstract fun muteByUserId(userId: Long)

    @Query("UPDATE Contact SET removed = -1 WHERE id = :id")
    abstract fun unblockByUserId(userId: Long)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM Contact WHERE id = :id")
    abstract fun getById(id: Long): Contact?

    @Query("UPDATE Contact SET deviceId = null, selected = 0 WHERE selected = 1")
    abstract fun clearAll()

    @Query("UPDATE Contact SET selected = 1 WHERE id = :id")
    abstract fun unmuteByUserId(userId: Long)

    /**
     * The clear and the insert commit together, so a failed insert also rolls back the cleared
     * selection.
     */
    @Transaction
    open fun saveAll(contacts: List<Contact>) : List<Long> {
        clearAll()
        return insertAll(contacts)
    }
}
