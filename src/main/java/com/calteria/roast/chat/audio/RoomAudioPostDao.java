/*
 * Stores audio posts in the audio_posts table and reads them back by catalog id. Writes go through
 * one insertion adapter and two pooled delete statements. Each write runs in its own transaction,
 * which is marked successful only after the statement returns. Reads come in two forms. getPost
 * returns a Single that yields the newest post of a catalog and fails when there is none.
 * createDataSourceFactory builds paged data sources over all posts of a catalog, newest first.
 * Both read paths map rows to AudioPost by column name and convert created_at through the shared
 * DateConverter, which the insert path uses in the other direction.
 */
package com.calteria.roast.chat.audio;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.calteria.roast.common.viewmodel.DateConverter;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room-backed {@link AudioPostDao} implementation
 */
public final class RoomAudioPostDao extends AudioPostDao {

    /**
     * Every transaction, shared statement and query below runs against this database. The paged
     * data sources are also handed this database so they can watch audio_posts for changes.
     */
    private final RoomDatabase database;
    /**
     * Writes whole AudioPost rows with INSERT OR REPLACE. A row that clashes with an existing one
     * on a unique key such as id takes the old row's place instead of failing.
     */
    private final EntityInsertionAdapter<AudioPost> insertionAdapter;
    /**
     * Turns createdAt into a Long on insert and back into a date on read. One instance is shared
     * by the insertion adapter and both row mappers.
     */
    private final DateConverter dateConverter = new DateConverter();
    private final SharedSQLiteStatement deleteByCatalogStatement;
    /**
     * Pooled statement that empties audio_posts completely; clear is its only user.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    public RoomAudioPostDao(RoomDatabase database) {
        super();
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<AudioPost>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL before it reaches the id column, so a
                // post whose id is 0 is not written with the literal value 0. Slots 2 to 14 follow
                // the column list in order.
                return "INSERT OR REPLACE INTO `audio_posts`(`id`,`catalog_id`,`audio_id`,`language_id`,`family_filter_id`,`title`,`credits`,`image_url`,`audio_url`,`size`,`duration`,`count_share`,`locked`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AudioPost value) {
                // Slot numbers must match the column list in createQuery. Numeric fields are bound
                // directly with bindLong. The four text fields and created_at are checked for null
                // first and get bindNull instead.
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
                // created_at is stored as the Long that DateConverter returns. When the converter
                // returns null, the column is set to NULL, and the read paths pass that NULL back
                // through toDate.
                final Long _tmp = dateConverter.toTimestamp(value.getCreatedAt());
                if (_tmp == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindLong(14, _tmp);
                }
            }
        };
        // This statement removes every post of one catalog, and deleteCatalog uses it. The catalog
        // id is bound at slot 1 on each use.
        this.deleteByCatalogStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM audio_posts WHERE catalog_id = ?";
                return _query;
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM audio_posts";
                return _query;
            }
        };
    }

    @Override
    public List<Long> savePosts(final List<AudioPost> posts) {
        // setTransactionSuccessful() is reached only if the insert returns normally. The finally block calls endTransaction() on both
        // the success path and the exception path, so a failing batch skips setTransactionSuccessful().
        database.beginTransaction();
        try {
            // Room returns one row id per post, in the same order as the input list. An empty list
            // inserts nothing and yields an empty list.
            final List<Long> _result = insertionAdapter.insertAndReturnIdsList(posts);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    // Runs the inherited catalog update inside a single transaction
    @Override
    public List<Long> updateCatalog(final int catalogId, final List<AudioPost> posts) {
        // If the inherited update throws, setTransactionSuccessful() is skipped and endTransaction() still runs from the finally
        // block.
        database.beginTransaction();
        try {
            final List<Long> _result = super.updateCatalog(catalogId, posts);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteCatalog(int catalogId) {
        // acquire hands out the shared compiled statement when it is free, or a fresh one when
        // another caller holds it. That is why every acquire is paired with the release in the
        // finally block.
        final SupportSQLiteStatement _stmt = deleteByCatalogStatement.acquire();
        // The catalog id is bound before beginTransaction() is called, so binding never happens inside the try
        // block.
        _stmt.bindLong(1, catalogId);
        database.beginTransaction();
        try {
            // The count of removed rows is discarded. A catalog with no posts deletes nothing and
            // returns normally.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // The statement is handed back after endTransaction(), and this runs even when executing it throws.
            deleteByCatalogStatement.release(_stmt);
        }
    }

    @Override
    public void clear() {
        // Same acquire, transaction and release order as deleteCatalog, but nothing is bound
        // because the statement removes every row.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public Single<AudioPost> getPost(int catalogId) {
        // ORDER BY created_at DESC LIMIT 1 picks the newest post of the catalog. With rows created
        // at 1000 and 2000, the 2000 row is returned. SQLite sorts NULL below every number, so a
        // row with NULL created_at is chosen only when no row of that catalog has a timestamp.
        final String _sql = "SELECT * FROM audio_posts WHERE catalog_id = ? ORDER BY created_at DESC LIMIT 1";
        // The query is acquired and bound when getPost is called, not when the Single is
        // subscribed. It is held until the finalize below, and every subscription reruns the same
        // bound query.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, catalogId);
        return Single.fromCallable(new Callable<AudioPost>() {
            @Override
            public AudioPost call() {
                AudioPost _result = null;
                // Runs on the thread that subscribes, unless a scheduler is applied to the Single.
                // The false argument tells DBUtil not to copy the cursor into memory.
                final Cursor _cursor = DBUtil.query(database, _statement, false);
                try {
                    // Columns are looked up by name, so the order in which SELECT * returns them
                    // does not matter. A missing column throws IllegalArgumentException before any
                    // row is read.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfCatalogId = CursorUtil.getColumnIndexOrThrow(_cursor, "catalog_id");
                    final int _cursorIndexOfAudioId = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_id");
                    final int _cursorIndexOfLanguageId = CursorUtil.getColumnIndexOrThrow(_cursor, "language_id");
                    final int _cursorIndexOfFamilyFilterId  = CursorUtil.getColumnIndexOrThrow(_cursor, "family_filter_id");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    final int _cursorIndexOfCredits = CursorUtil.getColumnIndexOrThrow(_cursor, "credits");
                    final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
                    final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_url");
                    final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
                    final int _cursorIndexOfDuration  = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
                    final int _cursorIndexOfShareCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count_share");
                    final int _cursorIndexOfLocked  = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    // moveToFirst returns false for an empty result. In that case _result stays
                    // null for the check after the cursor is closed.
                    if(_cursor.moveToFirst()) {
                        _result = new AudioPost();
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
                        // isNull is checked first because getLong on a NULL column would give a
                        // number rather than null. Only a real NULL is passed to toDate as null.
                        if(_cursor.isNull(_cursorIndexOfCreatedAt)) {
                            _tmpCreatedAt = null;
                        } else {
                            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        }
                        _result.setCreatedAt(dateConverter.toDate(_tmpCreatedAt));
                    }
                } finally {
                    // Closing in finally frees the cursor even when a column lookup or a setter
                    // throws.
                    _cursor.close();
                }
                // An empty catalog ends the Single through onError with EmptyResultSetException
                // instead of returning null, which a Single callable cannot emit.
                if (_result == null) {
                    throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                }
                return _result;
            }

            // Releases the pooled query once the callable is collected
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public androidx.paging.DataSource.Factory<Integer, AudioPost> createDataSourceFactory(final int catalogId) {
        // Same ordering as getPost but without LIMIT, so pages list the catalog's posts newest
        // first.
        final String _sql = "SELECT * FROM audio_posts WHERE catalog_id = ? ORDER BY created_at DESC";
        // One bound query is created per factory and shared by every data source it creates. A
        // data source rebuilt after invalidation therefore keeps the same catalog id.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, catalogId);
        return new androidx.paging.DataSource.Factory<Integer, AudioPost>() {

            @Override
            public androidx.paging.DataSource create() {
                // The paging library calls this again each time the previous data source is
                // invalidated.
                return createDataSource();
            }

            public androidx.room.paging.LimitOffsetDataSource<AudioPost> createDataSource() {
                // LimitOffsetDataSource runs the query one page at a time with LIMIT and OFFSET,
                // using row positions as the Integer keys. It invalidates itself when audio_posts
                // changes, so savePosts, deleteCatalog and clear show up through a new data
                // source.
                return new androidx.room.paging.LimitOffsetDataSource<AudioPost>(database, _statement, false, "audio_posts") {
                    @Override
                    protected List<AudioPost> convertRows(final Cursor cursor) {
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
                        // The list is sized to the page's row count. moveToNext starts before the
                        // first row, so each row is mapped once, and an empty page yields an empty
                        // list.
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
}
