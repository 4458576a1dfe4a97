/*
 * Declares the Room database and its six DAOs and hands out one shared instance from a volatile
 * field. The instance is built on first use under a lock, so threads that race on the first call
 * still get the same roast.db, opened against the application context.
 */
package com.calteria.roast

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.calteria.roast.chat.audio.AudioPostDao
import com.calteria.roast.chat.audio.history.AudioPostHistoryDao
import com.calteria.roast.chat.message.ChatHistoryDao
import com.calteria.roast.contact.ContactDao
import com.calteria.roast.contact.user.UserBlockDao
import com.calteria.roast.contact.user.UserMuteDao

/**
 * The app's Room database; AppDatabase_Impl builds its tables and DAOs. One instance per process.
 */
abstract class AppDatabase : RoomDatabase() {

    abstract fun contactDao(): ContactDao

    abstract fun audioPostDao(): AudioPostDao

    abstract fun audioPostHistoryDao(): AudioPostHistoryDao

    abstract fun messageDao(): ChatHistoryDao

    abstract fun userMuteDao(): UserMuteDao

    abstract fun userBlockDao(): UserBlockDao

    companion object {

        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                // Second check inside the lock: a thread that waited while another built the
                // database returns that database instead of building another.
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "roast.db")
                    .build().also { instance = it }
            }
        }
    }
}
