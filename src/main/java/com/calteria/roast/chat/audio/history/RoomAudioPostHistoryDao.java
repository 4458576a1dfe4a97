/*
 * Keeps a history of audio posts in the audio_posts_history table. Single-row writes go through an
 * insertion adapter that replaces on conflict and an update adapter keyed by id. Each write runs
 * in its own transaction, and the public upsertPost defers to the base class inside one outer
 * transaction. findByAudioId is a synchronous lookup that returns null on a miss, and clear
 * empties the table through a pooled delete statement. getPagedHistory reads the history back as
 * AudioPost objects, newest first and capped at 50 rows, through a paged data source that
 * refreshes when the table changes.
 */
package com.calteria.roast.chat.audio.history;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.calteria.roast.chat.audio.AudioPost;
import com.calteria.roast.common.viewmodel.DateConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Room-backed {@link AudioPostHistoryStore} implementation
 */
public final class RoomAudioPostHistoryDao extends AudioPostHistoryDao {

    /**
     * Shared by both adapters, the delete statement, the lookup and the paged data sources.
     */
    private final RoomDatabase database;
    private final EntityInsertionAdapter<AudioPostHistory> insertionAdapter;
    /**
     * Used only by update. It rewrites every column of the row whose id matches the entity's id.
     */
    private final EntityDeletionOrUpdateAdapter<AudioPostHistory> updateAdapter;
    private final DateConverter dateConverter = new DateConverter();
    /**
     * Pooled statement that removes every history row; clear is its only user.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    public RoomAudioPostHistoryDao(RoomDatabase database) {
        super();
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<AudioPostHistory>(database) {
            @Override
            public String createQuery() {
                // Same column list and nullif(?, 0) handling as the audio_posts insert. An id of 0
                // arrives as NULL, and a clash on a unique key replaces the old row rather than
                // failing.
                return "INSERT OR REPLACE INTO `audio_posts_history`(`id`,`catalog_id`,`audio_id`,`language_id`,`family_filter_id`,`title`,`credits`,`image_url`,`audio_url`,`size`,`duration`,`count_share`,`locked`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AudioPostHistory value) {
                // Slot order follows the column list in createQuery. The text fields and
                // created_at bind NULL when absent, and the numeric fields are always bound with
                // bindLong.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getCatalogId());
                stmt.bindLong(3, value.getAudioId());
                stmt.bindLong(4, value.getLanguageId());
                stmt.bindLong(5, value.getFamilyFilterId());
                if (value.getTitle() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getTitle());
                }
                if (value.getCredits() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getCredits());
                }
                if (value.getImageUrl() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getImageUrl());
                }
                if (value.getAudioUrl() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getAudioUrl());
                }
                stmt.bindLong(10, value.getSize());
                stmt.bindLong(11, value.getDuration());
                stmt.bindLong(12, value.getShareCount());
                stmt.bindLong(13, value.getLocked());
                // created_at goes through DateConverter, and the column gets NULL when the
                // converter returns null.
                final Long _tmp = dateConverter.toTimestamp(value.getCreatedAt());
                if (_tmp == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindLong(14, _tmp);
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<AudioPostHistory>(database) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT stops the statement and undoes its change if any constraint
                // fails. A history whose id matches no row updates nothing and raises no error.
                return "UPDATE OR ABORT `audio_posts_history` SET `id` = ?,`catalog_id` = ?,`audio_id` = ?,`language_id` = ?,`family_filter_id` = ?,`title` = ?,`credits` = ?,`image_url` = ?,`audio_url` = ?,`size` = ?,`duration` = ?,`count_share` = ?,`locked` = ?,`created_at` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AudioPostHistory value) {
                // Slots 1 to 14 are bound exactly as in the insertion adapter. Slot 1 and the
                // WHERE slot both take getId(), so an update never moves a row to a different id.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getCatalogId());
                stmt.bindLong(3, value.getAudioId());
                stmt.bindLong(4, value.getLanguageId());
                stmt.bindLong(5, value.getFamilyFilterId());
                if (value.getTitle() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getTitle());
                }
                if (value.getCredits() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getCredits());
                }
                if (value.getImageUrl() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getImageUrl());
                }
                if (value.getAudioUrl() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getAudioUrl());
                }
                stmt.bindLong(10, value.getSize());
                stmt.bindLong(11, value.getDuration());
                stmt.bindLong(12, value.getShareCount());
                stmt.bindLong(13, value.getLocked());
                final Long _tmp = dateConverter.toTimestamp(value.getCreatedAt());
                if (_tmp == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindLong(14, _tmp);
                }
                // Binds the WHERE `id` = ? clause
                stmt.bindLong(15, value.getId());
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM audio_posts_history";
                return _query;
            }
        };
    }

    @Override
    protected long insert(final AudioPostHistory history) {
        // setTransactionSuccessful() is called only after the insert returns. On an exception, the finally block runs endTransaction()
        // without it.
        database.beginTransaction();
        try {
            // insertAndReturnId returns the row id SQLite reports for the written row. The caller
            // receives it only after endTransaction runs in the finally block.
            final long _result = insertionAdapter.insertAndReturnId(history);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    protected void update(final AudioPostHistory history) {
        // handle returns a count of changed rows, but that count is not used here. A history with
        // no matching id returns normally.
        database.beginTransaction();
        try {
            // If the update aborts on a constraint, the exception skips setTransactionSuccessful(), and endTransaction() still runs.
            updateAdapter.handle(history);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    // Runs the inherited insert-or-update logic inside a single transaction
    @Override
    public void upsertPost(final AudioPost post) {
        // Any insert or update made during super.upsertPost opens a nested transaction inside this
        // one. SQLite commits their writes only when this outermost endTransaction runs after
        // setTransactionSuccessful.
        database.beginTransaction();
        try {
            // Any insert or update the inherited logic performs happens between beginTransaction() and the setTransactionSuccessful()
            // below. If anything in it throws, none of it reaches setTransactionSuccessful().
            super.upsertPost(post);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void clear() {
        // The statement is returned after endTransaction() inside the finally block, so it goes back even when
        // the delete fails.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            // Same order as the audio_posts clear: the delete runs, the transaction ends, then the
            // statement is released.
            database.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public androidx.paging.DataSource.Factory<Integer, AudioPost> getPagedHistory() {
        // The inner LIMIT 50 caps the history list. The paged source wraps this query as a
        // subquery for its own count and its LIMIT and OFFSET. With 80 stored rows, it reports 50
        // and pages only through the 50 newest.
        final String _sql = "SELECT id, catalog_id, audio_id, language_id, family_filter_id, title, credits, image_url, audio_url, size, duration, count_share, locked, created_at FROM audio_posts_history ORDER BY created_at DESC LIMIT 50";
        // No arguments are bound, so the query is acquired with 0 slots. It is shared by every
        // data source this factory creates.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new androidx.paging.DataSource.Factory<Integer, AudioPost>() {

            @Override
            public androidx.paging.DataSource create() {
                // The paging library calls this again after each invalidation to get a fresh data
                // source over the same query.
                return createDataSource();
            }

            public androidx.room.paging.LimitOffsetDataSource<AudioPost> createDataSource() {
                // Watches audio_posts_history, so a write through insert, update or clear
                // invalidates the current data source and create builds a new one.
                return new androidx.room.paging.LimitOffsetDataSource<AudioPost>(database, _statement, false, "audio_posts_history") {
                    @Override
                    protected List<AudioPost> convertRows(final Cursor cursor) {
                        // Rows are mapped into AudioPost rather than AudioPostHistory, field for
                        // field as in the audio_posts mapping. The lookups by name cover the
                        // explicit column list in the SELECT.
                        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                        final int _cursorIndexOfCatalogId = CursorUtil.getColumnIndexOrThrow(cursor, "catalog_id");
                        final int _cursorIndexOfAudioId = CursorUtil.getColumnIndexOrThrow(cursor, "audio_id");
                        final int _cursorIndexOfLanguageId = CursorUtil.getColumnIndexOrThrow(cursor, "language_id");
                        final int _cursorIndexOfFamilyFilterId  = CursorUtil.getColumnIndexOrThrow(cursor, "family_filter_id");
                        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                        final int _cursorIndexOfCredits = CursorUtil.getColumnIndexOrThrow(cursor, "credits");
                        final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(cursor, "image_url");
                        final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(cursor, "audio_url");
                        final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(cursor, "size");
                        final int _cursorIndexOfDuration  = CursorUtil.getColumnIndexOrThrow(cursor, "duration");
                        final int _cursorIndexOfShareCount = CursorUtil.getColumnIndexOrThrow(cursor, "count_share");
                        final int _cursorIndexOfLocked  = CursorUtil.getColumnIndexOrThrow(cursor, "locked");
                        final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "created_at");
                        // Sized to the page's row count; an empty page yields an empty list.
                        final List<AudioPost> _result = new ArrayList<>(cursor.getCount());
                        while(cursor.moveToNext()) {
                            final AudioPost _item;
                            _item = new AudioPost();
                            _item.setId(cursor.getLong(_cursorIndexOfId));
                            _item.setCatalogId(cursor.getInt(_cursorIndexOfCatalogId));
                            _item.setAudioId(cursor.getLong(_cursorIndexOfAudioId));
                            _item.setLanguageId(cursor.getInt(_cursorIndexOfLanguageId));
                            _item.setFamilyFilterId(cursor.getInt(_cursorIndexOfFamilyFilterId));
                            _item.setTitle(cursor.getString(_cursorIndexOfTitle));
                            _item.setCredits(cursor.getString(_cursorIndexOfCredits));
                            _item.setImageUrl(cursor.getString(_cursorIndexOfImageUrl));
                            _item.setAudioUrl(cursor.getString(_cursorIndexOfAudioUrl));
                            _item.setSize(cursor.getLong(_cursorIndexOfSize));
                            _item.setDuration(cursor.getInt(_cursorIndexOfDuration));
                            _item.setShareCount(cursor.getInt(_cursorIndexOfShareCount));
                            _item.setLocked(cursor.getInt(_cursorIndexOfLocked));
                            final Long _tmpCreatedAt;
                            // isNull is checked so that a missing timestamp reaches toDate as null
                            // instead of a number from getLong.
                            if(cursor.isNull(_cursorIndexOfCreatedAt)) {
                                _tmpCreatedAt = null;
                            } else {
                                _tmpCreatedAt = cursor.getLong(_cursorIndexOfCreatedAt);
                            }
                            _item.setCreatedAt(dateConverter.toDate(_tmpCreatedAt));
                            _result.add(_item);
                        }
                        return _result;
                    }
                };
            }
        };
    }

    @Override
    protected AudioPostHistory findByAudioId(long audioId) {
        // There is no ORDER BY. When several rows share the audio id, LIMIT 1 returns one of them
        // without a defined choice.
        final String _sql = "SELECT * FROM audio_posts_history WHERE audio_id = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, audioId);
        // Runs synchronously on the calling thread, unlike getPost on audio_posts, which defers
        // its work to a Single.
        final Cursor _cursor = DBUtil.query(database, _statement, false);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfCatalogId = CursorUtil.getColumnIndexOrThrow(_cursor, "catalog_id");
            final int _cursorIndexOfAudioId = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_id");
            final int _cursorIndexOfLanguageId = CursorUtil.getColumnIndexOrThrow(_cursor, "language_id");
            final int _cursorIndexOfFamilyFilterId = CursorUtil.getColumnIndexOrThrow(_cursor, "family_filter_id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfCredits = CursorUtil.getColumnIndexOrThrow(_cursor, "credits");
            final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
            final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_url");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
            final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
            final int _cursorIndexOfShareCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count_share");
            final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
            final AudioPostHistory _result;
            // An empty result yields null rather than an exception, so callers must check for
            // null.
            if (_cursor.moveToFirst()) {
                _result = new AudioPostHistory();
                _result.setId(_cursor.getLong(_cursorIndexOfId));
                _result.setCatalogId(_cursor.getInt(_cursorIndexOfCatalogId));
                _result.setAudioId(_cursor.getLong(_cursorIndexOfAudioId));
                _result.setLanguageId(_cursor.getInt(_cursorIndexOfLanguageId));
                _result.setFamilyFilterId(_cursor.getInt(_cursorIndexOfFamilyFilterId));
                _result.setTitle(_cursor.getString(_cursorIndexOfTitle));
                _result.setCredits(_cursor.getString(_cursorIndexOfCredits));
                _result.setImageUrl(_cursor.getString(_cursorIndexOfImageUrl));
                _result.setAudioUrl(_cursor.getString(_cursorIndexOfAudioUrl));
                _result.setSize(_cursor.getLong(_cursorIndexOfSize));
                _result.setDuration(_cursor.getInt(_cursorIndexOfDuration));
                _result.setShareCount(_cursor.getInt(_cursorIndexOfShareCount));
                _result.setLocked(_cursor.getInt(_cursorIndexOfLocked));
                final Long _tmpCreatedAt;
                if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                    _tmpCreatedAt = null;
                } else {
                    _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                }
                _result.setCreatedAt(dateConverter.toDate(_tmpCreatedAt));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released in finally. The query goes back
            // on every exit, including when a column lookup throws.
            _cursor.close();
            _statement.release();
        }
    }
}
