/*
 * Room data access for the contacts table. The constructor prepares one insertion adapter and five
 * reusable SQL statements against the shared database. The write methods run these inside
 * transactions and return each statement to its pool afterwards. getById maps at most one row to a
 * Contact or returns null. searchByName returns LiveData whose query Room's invalidation tracker
 * re-runs whenever the contacts table changes.
 */
package com.calteria.roast.contact;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for the contacts table. Each write runs between database.beginTransaction() and database.endTransaction() in
 * try/finally, and setTransactionSuccessful() is reached only when the work did not throw.
 */
public final class ContactDaoImpl extends ContactDao {
    /**
     * Shared by every statement, query and transaction in this DAO.
     */
    private final RoomDatabase database;

    /**
     * Writes whole Contact rows with INSERT OR REPLACE; used by insertAll.
     */
    private final EntityInsertionAdapter insertionAdapter;

    /**
     * Each shared statement is compiled from its query and reused through acquire() and release();
     * a caller must release each statement it acquired.
     */
    private final SharedSQLiteStatement setBlockedStatement;

    private final SharedSQLiteStatement clearBlockedStatement;

    private final SharedSQLiteStatement setMutedStatement;

    private final SharedSQLiteStatement clearMutedStatement;

    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * Only builds the statement objects; each SQL string comes from its createQuery override.
     */
    public ContactDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.insertionAdapter = new EntityInsertionAdapter<Contact>(__db) {
            @Override
            public String createQuery() {
                // Placeholders 1 to 13 follow the column list in order. nullif(?, 0) turns an id
                // of 0 into NULL, so a Contact whose id is still 0 is not written with an id of 0.
                // OR REPLACE means a row that collides on a unique or primary key deletes the
                // existing row before the insert.
                return "INSERT OR REPLACE INTO `contacts`(`id`,`contact_lookup_key`,`contact_name`,`contact_number`,`contact_thumbnail`,`contact_image`,`blocked`,`muted`,`user_id`,`user_name`,`user_number`,`user_number_national`,`user_image_url`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt,
                              Contact value) {
                // The id is always bound as a number; the mapping of 0 to NULL happens in the SQL,
                // not here.
                stmt.bindLong(1, value.getId());
                // Each nullable text field binds NULL explicitly, because SupportSQLiteStatement's
                // bindString does not accept a null value.
                if (value.getContactLookupKey() == null) {
                    stmt.bindNull(2);

                } else {
                    stmt.bindString(2, value.getContactLookupKey());
                }

                if (value.getContactName() == null) {
                    stmt.bindNull(3);

                } else {
                    stmt.bindString(3, value.getContactName());
                }

                if (value.getContactNumber() == null) {
                    stmt.bindNull(4);

                } else {
                    stmt.bindString(4, value.getContactNumber());
                }

                if (value.getContactThumbnail() == null) {
                    stmt.bindNull(5);

                } else {
                    stmt.bindString(5, value.getContactThumbnail());
                }

                if (value.getContactImage() == null) {
                    stmt.bindNull(6);

                } else {
                    stmt.bindString(6, value.getContactImage());
                }

                // blocked and muted are bound directly as numbers with no null branch; the update
                // statements below only ever set them to 0 or 1.
                stmt.bindLong(7, value.getBlocked());
                stmt.bindLong(8, value.getMuted());
                // userId is a boxed Long that may be null; it is unboxed only on the non-null
                // branch, which avoids a NullPointerException.
                if (value.getUserId() == null) {
                    stmt.bindNull(9);

                } else {
                    stmt.bindLong(9, value.getUserId().longValue());
                }

                if (value.getUserName() == null) {
                    stmt.bindNull(10);

                } else {
                    stmt.bindString(10, value.getUserName());
                }

                // userNumber is bound as a primitive with no null branch, unlike
                // user_number_national below.
                stmt.bindLong(11, value.getUserNumber());
                if (value.getUserNumberNational() == null) {
                    stmt.bindNull(12);

                } else {
                    stmt.bindString(12, value.getUserNumberNational());
                }

                if (value.getUserImageUrl() == null) {
                    stmt.bindNull(13);

                } else {
                    stmt.bindString(13, value.getUserImageUrl());
                }

            }
        };
        // The four update statements differ only in the column and the value, 0 or 1. Each matches
        // every row with the given user_id, so contacts that share one user id change together. A
        // user id with no rows changes nothing and raises no error.
        this.setBlockedStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE contacts SET blocked = 1 WHERE user_id = ?";
                return _query;
            }
        };
        this.clearBlockedStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE contacts SET blocked = 0 WHERE user_id = ?";
                return _query;
            }
        };
        this.setMutedStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE contacts SET muted = 1 WHERE user_id = ?";
                return _query;
            }
        };
        this.clearMutedStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE contacts SET muted = 0 WHERE user_id = ?";
                return _query;
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // No WHERE clause, so every row in the table is removed.
                final String _query = "DELETE FROM contacts";
                return _query;
            }
        };
    }

    /**
     * One bracket covers the whole list, so if any row fails, setTransactionSuccessful() is never reached for the batch.
     */
    @Override
    public List<Long> insertAll(List<Contact> contacts) {
        this.database.beginTransaction();
        try {
            // Returns one row id per input contact, in list order; an empty list gives an empty
            // result.
            List<Long> _result = this.insertionAdapter.insertAndReturnIdsList(contacts);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * The inherited saveAll runs inside the same bracket, so all of its steps share one beginTransaction() and
     * endTransaction() pair.
     */
    @Override
    public List<Long> saveAll(List<Contact> contacts) {
        this.database.beginTransaction();
        try {
            // A qualified super call into ContactDao's own saveAll, whose result is passed back
            // unchanged.
            List<Long> _result = ContactDaoImpl.super.saveAll(contacts);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void blockByUserId(long userId) {
        // The statement is taken before the bracket and handed back in finally after endTransaction(), so it is
        // returned on both success and failure.
        final SupportSQLiteStatement _stmt = this.setBlockedStatement.acquire();
        // Index 1 is the statement's only placeholder, the user_id in the WHERE clause; the value
        // is bound before the transaction begins.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, userId);
        this.database.beginTransaction();
        try {
            // executeUpdateDelete returns the number of rows changed, and that count is discarded,
            // so callers cannot tell whether any contact matched.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.setBlockedStatement.release(_stmt);
        }
    }

    @Override
    public void unblockByUserId(long userId) {
        // Mirrors blockByUserId but writes blocked = 0 for the matching rows.
        final SupportSQLiteStatement _stmt = this.clearBlockedStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, userId);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.clearBlockedStatement.release(_stmt);
        }
    }

    @Override
    public void muteByUserId(long userId) {
        // Sets muted = 1 for every row with this user_id, using the same acquire, bind,
        // transaction and release order as the block methods.
        final SupportSQLiteStatement _stmt = this.setMutedStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, userId);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.setMutedStatement.release(_stmt);
        }
    }

    @Override
    public void unmuteByUserId(long userId) {
        // Sets muted = 0, following the same pattern as muteByUserId.
        final SupportSQLiteStatement _stmt = this.clearMutedStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, userId);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.clearMutedStatement.release(_stmt);
        }
    }

    @Override
    public void clearAll() {
        // No argument is bound, because this statement has no placeholder.
        final SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public Contact getById(long userId) {
        // The parameter matches the user_id column, not the id column; LIMIT 1 keeps only the
        // first matching row when several contacts share a user id.
        final String _sql = "SELECT * FROM contacts WHERE user_id = ? LIMIT 1";
        // Acquires a pooled query sized for one argument; the finally block releases it after the
        // cursor closes.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, userId);
        final Cursor _cursor = DBUtil.query(this.database, _statement, false);
        try {
            // Column positions are looked up by name once, before any row is read; a missing
            // column throws instead of reading the wrong field.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfContactLookupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_lookup_key");
            final int _cursorIndexOfContactName = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_name");
            final int _cursorIndexOfContactNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_number");
            final int _cursorIndexOfContactThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_thumbnail");
            final int _cursorIndexOfContactImage = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_image");
            final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "blocked");
            final int _cursorIndexOfMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "muted");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
            final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
            final int _cursorIndexOfUserNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "user_number");
            final int _cursorIndexOfUserNumberNational = CursorUtil.getColumnIndexOrThrow(_cursor, "user_number_national");
            final int _cursorIndexOfUserImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "user_image_url");
            final Contact _result;
            // An empty result leaves moveToFirst false, so the method returns null rather than an
            // empty Contact.
            if (_cursor.moveToFirst()) {
                _result = new Contact();
                _result.setId(_cursor.getInt(_cursorIndexOfId));
                _result.setContactLookupKey(_cursor.getString(_cursorIndexOfContactLookupKey));
                _result.setContactName(_cursor.getString(_cursorIndexOfContactName));
                _result.setContactNumber(_cursor.getString(_cursorIndexOfContactNumber));
                _result.setContactThumbnail(_cursor.getString(_cursorIndexOfContactThumbnail));
                _result.setContactImage(_cursor.getString(_cursorIndexOfContactImage));
                _result.setBlocked(_cursor.getInt(_cursorIndexOfBlocked));
                _result.setMuted(_cursor.getInt(_cursorIndexOfMuted));
                final Long _tmpUserId;
                // A NULL user_id is checked with isNull first, so it stays null on the Contact
                // instead of being read as a number.
                if (_cursor.isNull(_cursorIndexOfUserId)) {
                    _tmpUserId = null;
                } else {
                    _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
                }
                _result.setUserId(_tmpUserId);
                _result.setUserName(_cursor.getString(_cursorIndexOfUserName));
                // user_number is read with no null check, matching the primitive bind in the
                // insertion adapter.
                _result.setUserNumber(_cursor.getLong(_cursorIndexOfUserNumber));
                _result.setUserNumberNational(_cursor.getString(_cursorIndexOfUserNumberNational));
                _result.setUserImageUrl(_cursor.getString(_cursorIndexOfUserImageUrl));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed before the pooled statement is released.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<List<Contact>> searchByName(String name) {
        // Matches names that contain the argument anywhere, and skips rows with no user_id. For
        // example, 'an' matches 'Dana' and also 'Anna', because SQLite's LIKE ignores ASCII case
        // by default. A null argument makes the concatenation NULL, so no row matches.
        final String _sql = "SELECT * FROM contacts WHERE user_id NOT NULL AND contact_name LIKE '%' || ? || '%' ORDER BY contact_name ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        // Room re-runs the Callable each time the contacts table is invalidated, and the LiveData
        // emits the fresh list. The same bound statement is reused for every run, which is why
        // call() does not release it.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"contacts"}, new Callable<List<Contact>>() {
            @Override
            public List<Contact> call() {
                final Cursor _cursor = DBUtil.query(ContactDaoImpl.this.database, _statement, false);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfContactLookupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_lookup_key");
                    final int _cursorIndexOfContactName = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_name");
                    final int _cursorIndexOfContactNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_number");
                    final int _cursorIndexOfContactThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_thumbnail");
                    final int _cursorIndexOfContactImage = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_image");
                    final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "blocked");
                    final int _cursorIndexOfMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "muted");
                    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
                    final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
                    final int _cursorIndexOfUserNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "user_number");
                    final int _cursorIndexOfUserNumberNational = CursorUtil.getColumnIndexOrThrow(_cursor, "user_number_national");
                    final int _cursorIndexOfUserImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "user_image_url");
                    // The list is sized to the row count; no matches give an empty list, never
                    // null.
                    final List<Contact> _result = new ArrayList<Contact>(_cursor.getCount());
                    // The cursor starts before the first row, so moveToNext visits each row once,
                    // in the ORDER BY order.
                    while (_cursor.moveToNext()) {
                        final Contact _item;
                        _item = new Contact();
                        _item.setId(_cursor.getInt(_cursorIndexOfId));
                        _item.setContactLookupKey(_cursor.getString(_cursorIndexOfContactLookupKey));
                        _item.setContactName(_cursor.getString(_cursorIndexOfContactName));
                        _item.setContactNumber(_cursor.getString(_cursorIndexOfContactNumber));
                        _item.setContactThumbnail(_cursor.getString(_cursorIndexOfContactThumbnail));
                        _item.setContactImage(_cursor.getString(_cursorIndexOfContactImage));
                        _item.setBlocked(_cursor.getInt(_cursorIndexOfBlocked));
                        _item.setMuted(_cursor.getInt(_cursorIndexOfMuted));
                        final Long _tmpUserId;
                        if (_cursor.isNull(_cursorIndexOfUserId)) {
                            _tmpUserId = null;
                        } else {
                            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
                        }
                        _item.setUserId(_tmpUserId);
                        _item.setUserName(_cursor.getString(_cursorIndexOfUserName));
                        _item.setUserNumber(_cursor.getLong(_cursorIndexOfUserNumber));
                        _item.setUserNumberNational(_cursor.getString(_cursorIndexOfUserNumberNational));
                        _item.setUserImageUrl(_cursor.getString(_cursorIndexOfUserImageUrl));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed on each run; the statement has to stay alive for
                    // later re-runs.
                    _cursor.close();
                }
            }

            // The pooled query goes back to its pool only when the garbage collector finalizes the
            // Callable, since no other code here releases it.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
