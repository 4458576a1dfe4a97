/*
 * Implements the block list over the users_blocked table with one insert adapter and one shared
 * delete statement, both built per database. Writes run in a transaction that is marked successful
 * only after the statement returns, so an exception rolls them back. Reads run outside a
 * transaction and always close the cursor and release the query in finally. Rows are looked up and
 * deleted by user_id, while id is the row's own key.
 */
package com.calteria.roast.contact.user;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Room implementation of {@link UserBlockDao} over the users_blocked table.
 */
public final class UserBlockDao_Impl extends UserBlockDao {

    private final RoomDatabase database;
    private final EntityInsertionAdapter<UserBlock> insertionAdapter;
    private final SharedSQLiteStatement deleteByUserIdStatement;

    public UserBlockDao_Impl(RoomDatabase __db) {
        this.database = __db;
        this.insertionAdapter = new EntityInsertionAdapter<UserBlock>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) stores NULL in place of a zero id, so new objects that still have
                // the default id are not all written with id 0. OR ABORT makes a constraint
                // conflict fail the insert with an exception.
                return "INSERT OR ABORT INTO `users_blocked`(`id`,`user_id`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, UserBlock value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getUserId());
            }
        };
        this.deleteByUserIdStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM users_blocked WHERE user_id = ?";
            }
        };
    }

    @Override
    public long insertBlock(UserBlock userBlock) {
        this.database.beginTransaction();
        try {
            long _result = this.insertionAdapter.insertAndReturnId(userBlock);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public Long findBlockByUserId(long userId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM users_blocked WHERE user_id = ?", 1);
        _statement.bindLong(1, userId);
        final Cursor _cursor = DBUtil.query(this.database, _statement, false);
        try {
            // Returns the first matching row's id, or null when nothing matches, for example for a
            // user who was never blocked.
            return _cursor.moveToFirst() && !_cursor.isNull(0) ? _cursor.getLong(0) : null;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public long[] getBlockedUserIds() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT user_id FROM users_blocked", 0);
        final Cursor _cursor = DBUtil.query(this.database, _statement, false);
        try {
            // getCount sizes the array up front, so the loop fills it exactly, and an empty table
            // gives an empty array rather than null.
            final long[] _result = new long[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                _result[_index++] = _cursor.getLong(0);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteBlock(long userId) {
        final SupportSQLiteStatement _stmt = this.deleteByUserIdStatement.acquire();
        _stmt.bindLong(1, userId);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // The shared statement is handed back only after the transaction ends, so the next
            // delete can reuse it.
            this.deleteByUserIdStatement.release(_stmt);
        }
    }
}
