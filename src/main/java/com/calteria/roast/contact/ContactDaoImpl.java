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
 * DAO for the contacts table. Each write runs between database.g() and database.h() in
 * try/finally, and j() is reached only when the work did not throw.
 */
public final class ContactDaoImpl extends ContactDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter insertionAdapter;

    private final SharedSQLiteStatement setBlockedStatement;

    private final SharedSQLiteStatement clearBlockedStatement;

    private final SharedSQLiteStatement setMutedStatement;

    private final SharedSQLiteStatement clearMutedStatement;

    private final SharedSQLiteStatement deleteAllStatement;

    public ContactDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.insertionAdapter = new EntityInsertionAdapter<Contact>(__db) {
            @Override
            public String a() {
                // INSERT OR REPLACE makes a row that clashes on a unique key replace the stored
                // one. nullif turns an id of 0 into NULL, so 0 is never written as the id.
                return "INSERT OR REPLACE INTO `contacts`(`id`,`contact_lookup_key`,`contact_name`,`contact_number`,`contact_thumbnail`,`contact_image`,`blocked`,`muted`,`user_id`,`user_name`,`user_number`,`user_number_national`,`user_image_url`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void a(SupportSQLiteStatement stmt,
                              Contact value) {
                // Placeholder numbers follow the column list: 1 is id, 2 is contact_lookup_key, 9
                // is user_id and 13 is user_image_url. Reordering either side shifts values into
                // the wrong columns.
                stmt.a(1, value.getId());
                // Each nullable String column takes the one-argument call when its getter returns
                // null.
                if (value.getContactLookupKey() == null) {
                    stmt.a(2);

                } else {
                    stmt.a(2, value.getContactLookupKey());
                }

                if (value.getContactName() == null) {
                    stmt.a(3);

                } else {
                    stmt.a(3, value.getContactName());
                }

                if (value.getContactNumber() == null) {
                    stmt.a(4);

                } else {
                    stmt.a(4, value.getContactNumber());
                }

                if (value.getContactThumbnail() == null) {
                    stmt.a(5);

                } else {
                    stmt.a(5, value.getContactThumbnail());
                }

                if (value.getContactImage() == null) {
                    stmt.a(6);

                } else {
                    stmt.a(6, value.getContactImage());
                }

                // blocked, muted and user_number are bound directly, without a null branch.
                stmt.a(7, value.getBlocked());
                stmt.a(8, value.getMuted());
                // userId is a Long. The null check comes first because longValue on null would
                // throw NullPointerException.
                if (value.getUserId() == null) {
                    stmt.a(9);

                } else {
                    stmt.a(9, value.getUserId().longValue());
                }

                if (value.getUserName() == null) {
                    stmt.a(10);

                } else {
                    stmt.a(10, value.getUserName());
                }

                stmt.a(11, value.getUserNumber());
                if (value.getUserNumberNational() == null) {
                    stmt.a(12);

                } else {
                    stmt.a(12, value.getUserNumberNational());
                }

                if (value.getUserImageUrl() == null) {
                    stmt.a(13);

                } else {
                    stmt.a(13, value.getUserImageUrl());
                }

            }
        };
        // The four flag updates match on user_id, not id. Every row with that user_id changes,
        // none change if no row has it, and rows with a NULL user_id never match.
        this.setBlockedStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String a() {
                final String _query = "UPDATE contacts SET blocked = 1 WHERE user_id = ?";
                return _query;
            }
        };
        this.clearBlockedStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String a() {
                final String _query = "UPDATE contacts SET blocked = 0 WHERE user_id = ?";
                return _query;
            }
        };
        this.setMutedStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String a() {
                final String _query = "UPDATE contacts SET muted = 1 WHERE user_id = ?";
                return _query;
            }
        };
        this.clearMutedStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String a() {
                final String _query = "UPDATE contacts SET muted = 0 WHERE user_id = ?";
                return _query;
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String a() {
                final String _query = "DELETE FROM contacts";
                return _query;
            }
        };
    }

    /**
     * One bracket covers the whole list, so if any row fails, j() is never reached for the batch.
     */
    @Override
    public List<Long> insertAll(List<Contact> contacts) {
        this.database.g();
        try {
            List<Long> _result = this.insertionAdapter.a(contacts);
            this.database.j();
            return _result;
        } finally {
            this.database.h();
        }
    }

    /**
     * The inherited saveAll runs inside the same bracket, so all of its steps share one g() and
     * h() pair.
     */
    @Override
    public List<Long> saveAll(List<Contact> contacts) {
        this.database.g();
        try {
            List<Long> _result = ContactDaoImpl.super.saveAll(contacts);
            this.database.j();
            return _result;
        } finally {
            this.database.h();
        }
    }

    @Override
    public void blockByUserId(long userId) {
        // The statement is taken before the bracket and handed back in finally after h(), so it is
        // returned on both success and failure.
        final SupportSQLiteStatement _stmt = this.setBlockedStatement.c();
        int _argIndex = 1;
        _stmt.a(_argIndex, userId);
        this.database.g();
        try {
            _stmt.a();
            this.database.j();
        } finally {
            this.database.h();
            this.setBlockedStatement.a(_stmt);
        }
    }

    @Override
    public void unblockByUserId(long userId) {
        final SupportSQLiteStatement _stmt = this.clearBlockedStatement.c();
        int _argIndex = 1;
        _stmt.a(_argIndex, userId);
        this.database.g();
        try {
            _stmt.a();
            this.database.j();
        } finally {
            this.database.h();
            this.clearBlockedStatement.a(_stmt);
        }
    }

    @Override
    public void muteByUserId(long userId) {
        final SupportSQLiteStatement _stmt = this.setMutedStatement.c();
        int _argIndex = 1;
        _stmt.a(_argIndex, userId);
        this.database.g();
        try {
            _stmt.a();
            this.database.j();
        } finally {
            this.database.h();
            this.setMutedStatement.a(_stmt);
        }
    }

    @Override
    public void unmuteByUserId(long userId) {
        final SupportSQLiteStatement _stmt = this.clearMutedStatement.c();
        int _argIndex = 1;
        _stmt.a(_argIndex, userId);
        this.database.g();
        try {
            _stmt.a();
            this.database.j();
        } finally {
            this.database.h();
            this.clearMutedStatement.a(_stmt);
        }
    }

    @Override
    public void clearAll() {
        final SupportSQLiteStatement _stmt = this.deleteAllStatement.c();
        this.database.g();
        try {
            _stmt.a();
            this.database.j();
        } finally {
            this.database.h();
            this.deleteAllStatement.a(_stmt);
        }
    }

    @Override
    public Contact getById(long userId) {
        // This matches user_id. With LIMIT 1 and no ORDER BY, which row comes back is not fixed
        // when several rows share a user_id.
        final String _sql = "SELECT * FROM contacts WHERE user_id = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(_sql, 1);
        int _argIndex = 1;
        _statement.a(_argIndex, userId);
        final Cursor _cursor = DBUtil.a(this.database, _statement, false);
        try {
            // Columns are found by name, so the column order that SELECT * yields does not matter.
            final int _cursorIndexOfId = CursorUtil.a(_cursor, "id");
            final int _cursorIndexOfContactLookupKey = CursorUtil.a(_cursor, "contact_lookup_key");
            final int _cursorIndexOfContactName = CursorUtil.a(_cursor, "contact_name");
            final int _cursorIndexOfContactNumber = CursorUtil.a(_cursor, "contact_number");
            final int _cursorIndexOfContactThumbnail = CursorUtil.a(_cursor, "contact_thumbnail");
            final int _cursorIndexOfContactImage = CursorUtil.a(_cursor, "contact_image");
            final int _cursorIndexOfBlocked = CursorUtil.a(_cursor, "blocked");
            final int _cursorIndexOfMuted = CursorUtil.a(_cursor, "muted");
            final int _cursorIndexOfUserId = CursorUtil.a(_cursor, "user_id");
            final int _cursorIndexOfUserName = CursorUtil.a(_cursor, "user_name");
            final int _cursorIndexOfUserNumber = CursorUtil.a(_cursor, "user_number");
            final int _cursorIndexOfUserNumberNational = CursorUtil.a(_cursor, "user_number_national");
            final int _cursorIndexOfUserImageUrl = CursorUtil.a(_cursor, "user_image_url");
            final Contact _result;
            // No matching row gives null, not an empty Contact.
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
                // isNull is checked first so that a NULL user_id stays null instead of becoming a
                // number.
                if (_cursor.isNull(_cursorIndexOfUserId)) {
                    _tmpUserId = null;
                } else {
                    _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
                }
                _result.setUserId(_tmpUserId);
                _result.setUserName(_cursor.getString(_cursorIndexOfUserName));
                _result.setUserNumber(_cursor.getLong(_cursorIndexOfUserNumber));
                _result.setUserNumberNational(_cursor.getString(_cursorIndexOfUserNumberNational));
                _result.setUserImageUrl(_cursor.getString(_cursorIndexOfUserImageUrl));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the statement released even when reading throws.
            _cursor.close();
            _statement.a();
        }
    }

    @Override
    public LiveData<List<Contact>> searchByName(String name) {
        // Only contacts with a user_id are listed. The name is matched as a substring: "an"
        // matches "Dan" and "Anna", because SQLite LIKE ignores ASCII case. A % or _ inside name
        // acts as a wildcard.
        final String _sql = "SELECT * FROM contacts WHERE user_id NOT NULL AND contact_name LIKE '%' || ? || '%' ORDER BY contact_name ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(_sql, 1);
        int _argIndex = 1;
        // When the parameter is NULL, '%' || NULL || '%' is NULL, and LIKE then matches no row.
        if (name == null) {
            _statement.a(_argIndex);
        } else {
            _statement.a(_argIndex, name);
        }
        // The table list names contacts, the only table this query reads. The Callable runs the
        // same bound statement each time it is called.
        return this.database.k().a(new String[]{"contacts"}, new Callable<List<Contact>>() {
            @Override
            public List<Contact> call() {
                final Cursor _cursor = DBUtil.a(ContactDaoImpl.this.database, _statement, false);
                try {
                    final int _cursorIndexOfId = CursorUtil.a(_cursor, "id");
                    final int _cursorIndexOfContactLookupKey = CursorUtil.a(_cursor, "contact_lookup_key");
                    final int _cursorIndexOfContactName = CursorUtil.a(_cursor, "contact_name");
                    final int _cursorIndexOfContactNumber = CursorUtil.a(_cursor, "contact_number");
                    final int _cursorIndexOfContactThumbnail = CursorUtil.a(_cursor, "contact_thumbnail");
                    final int _cursorIndexOfContactImage = CursorUtil.a(_cursor, "contact_image");
                    final int _cursorIndexOfBlocked = CursorUtil.a(_cursor, "blocked");
                    final int _cursorIndexOfMuted = CursorUtil.a(_cursor, "muted");
                    final int _cursorIndexOfUserId = CursorUtil.a(_cursor, "user_id");
                    final int _cursorIndexOfUserName = CursorUtil.a(_cursor, "user_name");
                    final int _cursorIndexOfUserNumber = CursorUtil.a(_cursor, "user_number");
                    final int _cursorIndexOfUserNumberNational = CursorUtil.a(_cursor, "user_number_national");
                    final int _cursorIndexOfUserImageUrl = CursorUtil.a(_cursor, "user_image_url");
                    // Capacity is set to the row count, so the list never grows while it fills.
                    final List<Contact> _result = new ArrayList<Contact>(_cursor.getCount());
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
                    _cursor.close();
                }
            }

            // The statement is released only here, when the Callable is garbage-collected, because
            // every call reuses it.
            @Override
            protected void finalize() {
                _statement.a();
            }
        });
    }
}
