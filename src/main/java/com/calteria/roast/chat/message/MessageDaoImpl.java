/*
 * Stores and reads chat messages in the messages table through Room, and builds one summary row
 * per chat partner by joining messages with the users_blocked, users_muted and contacts tables.
 * The constructor compiles the write statements once: an insertion adapter and four reusable
 * update and delete statements. Each write binds its arguments, runs inside its own begin,
 * set-successful and end transaction, and hands any borrowed statement back. Reads look up cursor
 * columns by name and map them onto Message, ChatHistory and Contact objects, turning stored longs
 * into Date values through one shared DateConverter. getMessage answers once, getMessagesPaged
 * returns a factory of page-loading sources, and the two chat-history queries return LiveData that
 * re-runs whenever any of the four joined tables changes.
 */
package com.calteria.roast.chat.message;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.calteria.roast.chat.history.ChatHistory;
import com.calteria.roast.common.viewmodel.DateConverter;
import com.calteria.roast.contact.Contact;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements the ChatHistoryDao methods it overrides. Every field is assigned once, in the
 * constructor, and shared by all later calls.
 */
public final class MessageDaoImpl extends ChatHistoryDao {
  /**
   * Supplies the transactions, the invalidation tracker used by the LiveData queries, and the
   * connection that every statement here is compiled against.
   */
  private final RoomDatabase database;

  /**
   * Binds a Message into the INSERT's 20 placeholders in the same order as the column list. It is
   * used only by insert.
   */
  private final EntityInsertionAdapter<Message> insertionAdapter;

  /**
   * The insert binding, the update binding and every row mapping share this one converter, so a
   * Date written here reads back under the same rule.
   */
  private final DateConverter dateConverter = new DateConverter();

  /**
   * Used by saveMessage. It finds its row by local_id, not by id.
   */
  private final SharedSQLiteStatement updateMessageStatement;

  /**
   * Sets the status of every row whose message_id is 0.
   */
  private final SharedSQLiteStatement updateStatusStatement;

  /**
   * Used by deleteChat to remove all rows for one user_id.
   */
  private final SharedSQLiteStatement deleteByUserIdStatement;

  /**
   * Used by deleteMessage to remove the row with one id.
   */
  private final SharedSQLiteStatement deleteByIdStatement;

  public MessageDaoImpl(RoomDatabase database) {
    this.database = database;
    // Only the query text and the bind order are defined here. The adapter compiles the statement
    // and runs it.
    this.insertionAdapter = new EntityInsertionAdapter<Message>(database) {
      @Override
      public String createQuery() {
        // The placeholder order must match bind() below, positions 1 through 20. nullif(?, 0)
        // sends an id of 0 as NULL, so a Message whose id is still 0 gives the id column NULL
        // rather than 0. Any other id, for example 42, is written as 42. OR REPLACE then deletes
        // an existing row that clashes with the new one on a unique or primary key, instead of
        // failing the insert.
        return "INSERT OR REPLACE INTO `messages`(`id`,`local_id`,`message_id`,`message_type`,`user_id`,`user_name`,`user_number`,`user_number_national`,`audio_id`,`audio_type`,`audio_title`,`audio_credits`,`audio_image_url`,`audio_url`,`audio_path`,`audio_size`,`audio_duration`,`sent_at`,`received_at`,`status`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Message entity) {
        // Position 1 takes the raw id. The query's nullif is what turns 0 into NULL, not this
        // line.
        statement.bindLong(1, entity.getId());
        // Each nullable text column chooses between bindNull and bindString. The primitive getters
        // for ids, numbers, types, sizes and durations are bound directly with bindLong.
        if (entity.getLocalId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getLocalId());
        }
        statement.bindLong(3, entity.getMessageId());
        statement.bindLong(4, entity.getMessageType());
        statement.bindLong(5, entity.getUserId());
        if (entity.getUserName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getUserName());
        }
        statement.bindLong(7, entity.getUserNumber());
        if (entity.getUserNumberNational() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getUserNumberNational());
        }
        statement.bindLong(9, entity.getAudioId());
        statement.bindLong(10, entity.getAudioType());
        if (entity.getAudioTitle() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getAudioTitle());
        }
        if (entity.getAudioCredits() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getAudioCredits());
        }
        if (entity.getAudioImageUrl() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getAudioImageUrl());
        }
        if (entity.getAudioUrl() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getAudioUrl());
        }
        if (entity.getAudioPath() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getAudioPath());
        }
        statement.bindLong(16, entity.getAudioSize());
        statement.bindLong(17, entity.getAudioDuration());
        final Long _tmp;
        // The converter returns a Long that may be null. Null is stored as SQL NULL, so a missing
        // sent time stays distinct from a stored timestamp of 0.
        _tmp = dateConverter.toTimestamp(entity.getSentAt());
        if (_tmp == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, _tmp);
        }
        final Long _tmp_1;
        // Same rule for received_at at position 19.
        _tmp_1 = dateConverter.toTimestamp(entity.getReceivedAt());
        if (_tmp_1 == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, _tmp_1);
        }
        // The int status is widened to long. It fills the last placeholder, matching the final
        // column in the list.
        statement.bindLong(20, entity.getStatus());
      }
    };
    // Takes its placeholders in the order message_id, audio_url, sent_at, received_at, status,
    // then the local_id used by the WHERE clause.
    this.updateMessageStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Matches the row by local_id and overwrites only these five columns. id, user fields and
        // audio metadata other than audio_url keep their inserted values.
        final String _query = "UPDATE messages SET message_id = ?, audio_url = ?, sent_at = ?, received_at = ?, status = ? WHERE local_id = ?";
        return _query;
      }
    };
    // Its one placeholder is the new status.
    this.updateStatusStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Touches every row whose message_id is 0 at once, however many there are. A row with any
        // other message_id keeps its status.
        final String _query = "UPDATE messages SET status = ? WHERE message_id = 0";
        return _query;
      }
    };
    // Its one placeholder is the user_id whose rows are deleted.
    this.deleteByUserIdStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM messages WHERE user_id = ?";
        return _query;
      }
    };
    // Its one placeholder is the row id to delete.
    this.deleteByIdStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM messages WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * setTransactionSuccessful() is reached only when the insert returns without throwing, while endTransaction() runs on every path.
   * Moving the return above setTransactionSuccessful() or dropping the finally would break that pairing.
   */
  @Override
  public long insert(final Message message) {
    this.database.beginTransaction();
    try {
      // insertAndReturnId returns the row id of the row just written. The transaction is committed
      // only after this value is in hand.
      long _result = insertionAdapter.insertAndReturnId(message);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * Updates the row found by localId and returns nothing, so a localId that matches no row changes
   * nothing and raises no error. A null localId binds NULL, and local_id = NULL is never true in
   * SQL, so that call also updates nothing.
   */
  @Override
  public void saveMessage(final String localId, final long messageId, final String audioUrl,
      final Date sentAt, final Date receivedAt, final int status) {
    // Borrows the shared compiled statement. All six of its placeholders are rebound below, so no
    // value from an earlier call carries over.
    final SupportSQLiteStatement _stmt = updateMessageStatement.acquire();
    int _argIndex = 1;
    // Index 1 is message_id, the first ? in the UPDATE. The WHERE value, local_id, is the last ?,
    // so it is bound last at index 6.
    _stmt.bindLong(_argIndex, messageId);
    _argIndex = 2;
    // audio_url may be cleared: a null audioUrl writes NULL into the column rather than leaving
    // the old value.
    if (audioUrl == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, audioUrl);
    }
    _argIndex = 3;
    final Long _tmp;
    // sentAt goes through the same converter that insert uses, so the value reads back in
    // getMessage exactly as it would after an insert.
    _tmp = dateConverter.toTimestamp(sentAt);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    _argIndex = 4;
    final Long _tmp_1;
    _tmp_1 = dateConverter.toTimestamp(receivedAt);
    if (_tmp_1 == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp_1);
    }
    _argIndex = 5;
    // The int status is widened to long for bindLong.
    _stmt.bindLong(_argIndex, status);
    _argIndex = 6;
    if (localId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, localId);
    }
    // Binding happens before beginTransaction() so that only the execution sits inside the beginTransaction()/setTransactionSuccessful()/endTransaction() bracket.
    this.database.beginTransaction();
    try {
      // executeUpdateDelete returns the number of affected rows. It is ignored here, so zero, one
      // or several matches all look the same to the caller.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      // Must come after endTransaction() and stay in finally, otherwise a throwing update would never return
      // the shared statement.
      updateMessageStatement.release(_stmt);
    }
  }

  @Override
  public void deleteChat(final long userId) {
    final SupportSQLiteStatement _stmt = deleteByUserIdStatement.acquire();
    int _argIndex = 1;
    // The only placeholder is bound before the transaction opens, the same order saveMessage uses.
    _stmt.bindLong(_argIndex, userId);
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      // The transaction ends before the statement is released, and both sit in finally, so a
      // failed delete still rolls back and returns the statement.
      this.database.endTransaction();
      deleteByUserIdStatement.release(_stmt);
    }
  }

  @Override
  public void deleteMessage(final long id) {
    final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      deleteByIdStatement.release(_stmt);
    }
  }

  /**
   * Returns the Message with this id, or null when no row has it. It reads with a single query and
   * does not open an explicit transaction.
   */
  @Override
  public Message getMessage(final long id) {
    final String _sql = "SELECT * from messages where id = ? LIMIT 1";
    // Takes a pooled query object sized for one argument. The finally block hands it back to the
    // pool with release().
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = DBUtil.query(database, _statement, false);
    try {
      // Each column index is resolved by name once, before any row is read. A column missing from
      // the result throws at this point instead of reading the wrong value.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "message_type");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
      final int _cursorIndexOfUserNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "user_number");
      final int _cursorIndexOfUserNumberNational = CursorUtil.getColumnIndexOrThrow(_cursor, "user_number_national");
      final int _cursorIndexOfAudioId = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_id");
      final int _cursorIndexOfAudioType = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_type");
      final int _cursorIndexOfAudioTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_title");
      final int _cursorIndexOfAudioCredits = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_credits");
      final int _cursorIndexOfAudioImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_image_url");
      final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_url");
      final int _cursorIndexOfAudioPath = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_path");
      final int _cursorIndexOfAudioSize = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_size");
      final int _cursorIndexOfAudioDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_duration");
      final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_at");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "received_at");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final Message _result;
      // moveToFirst is false on an empty result, which leads to the null return. With LIMIT 1, at
      // most one row is ever mapped.
      if(_cursor.moveToFirst()) {
        _result = new Message();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setLocalId(_cursor.getString(_cursorIndexOfLocalId));
        _result.setMessageId(_cursor.getLong(_cursorIndexOfMessageId));
        _result.setMessageType(_cursor.getInt(_cursorIndexOfMessageType));
        _result.setUserId(_cursor.getLong(_cursorIndexOfUserId));
        _result.setUserName(_cursor.getString(_cursorIndexOfUserName));
        _result.setUserNumber(_cursor.getLong(_cursorIndexOfUserNumber));
        _result.setUserNumberNational(_cursor.getString(_cursorIndexOfUserNumberNational));
        _result.setAudioId(_cursor.getLong(_cursorIndexOfAudioId));
        _result.setAudioType(_cursor.getInt(_cursorIndexOfAudioType));
        _result.setAudioTitle(_cursor.getString(_cursorIndexOfAudioTitle));
        _result.setAudioCredits(_cursor.getString(_cursorIndexOfAudioCredits));
        _result.setAudioImageUrl(_cursor.getString(_cursorIndexOfAudioImageUrl));
        _result.setAudioUrl(_cursor.getString(_cursorIndexOfAudioUrl));
        _result.setAudioPath(_cursor.getString(_cursorIndexOfAudioPath));
        _result.setAudioSize(_cursor.getLong(_cursorIndexOfAudioSize));
        _result.setAudioDuration(_cursor.getInt(_cursorIndexOfAudioDuration));
        final Long _tmp;
        // getLong returns a primitive and cannot report NULL. isNull is therefore checked first,
        // so a NULL sent_at passes null to toDate instead of a timestamp of 0.
        if (_cursor.isNull(_cursorIndexOfSentAt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfSentAt);
        }
        _result.setSentAt(dateConverter.toDate(_tmp));
        final Long _tmp_1;
        // Same NULL check for received_at.
        if (_cursor.isNull(_cursorIndexOfReceivedAt)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfReceivedAt);
        }
        _result.setReceivedAt(dateConverter.toDate(_tmp_1));
        _result.setStatus(_cursor.getInt(_cursorIndexOfStatus));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns a factory, not rows. The query is built and userId is bound once here, and every
   * DataSource the factory creates reuses that same bound statement.
   */
  @Override
  public androidx.paging.DataSource.Factory<Integer, Message> getMessagesPaged(final long userId) {
    // sent_at DESC puts the newest message at position 0. SQLite sorts NULL below every value, so
    // rows with a NULL sent_at come after all dated ones.
    final String _sql = "SELECT * FROM messages WHERE user_id = ? ORDER BY sent_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    return new androidx.paging.DataSource.Factory<Integer, Message>() {
      @Override
      public androidx.paging.DataSource create() {
        // LimitOffsetDataSource adds LIMIT and OFFSET to the bound query to load each page, and it
        // invalidates itself when the messages table changes. The false argument means pages are
        // not loaded inside a transaction.
        return new androidx.room.paging.LimitOffsetDataSource<Message>(MessageDaoImpl.this.database, _statement, false, "messages") {
          @Override
          protected List<Message> convertRows(Cursor cursor) {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(cursor, "local_id");
            final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "message_id");
            final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(cursor, "message_type");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
            final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(cursor, "user_name");
            final int _cursorIndexOfUserNumber = CursorUtil.getColumnIndexOrThrow(cursor, "user_number");
            final int _cursorIndexOfUserNumberNational = CursorUtil.getColumnIndexOrThrow(cursor, "user_number_national");
            final int _cursorIndexOfAudioId = CursorUtil.getColumnIndexOrThrow(cursor, "audio_id");
            final int _cursorIndexOfAudioType = CursorUtil.getColumnIndexOrThrow(cursor, "audio_type");
            final int _cursorIndexOfAudioTitle = CursorUtil.getColumnIndexOrThrow(cursor, "audio_title");
            final int _cursorIndexOfAudioCredits = CursorUtil.getColumnIndexOrThrow(cursor, "audio_credits");
            final int _cursorIndexOfAudioImageUrl = CursorUtil.getColumnIndexOrThrow(cursor, "audio_image_url");
            final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(cursor, "audio_url");
            final int _cursorIndexOfAudioPath = CursorUtil.getColumnIndexOrThrow(cursor, "audio_path");
            final int _cursorIndexOfAudioSize = CursorUtil.getColumnIndexOrThrow(cursor, "audio_size");
            final int _cursorIndexOfAudioDuration = CursorUtil.getColumnIndexOrThrow(cursor, "audio_duration");
            final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(cursor, "sent_at");
            final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(cursor, "received_at");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            // Sized to the page's row count. An empty page yields an empty list, never null.
            final List<Message> _result = new ArrayList<Message>(cursor.getCount());
            while(cursor.moveToNext()) {
              final Message _item;
              _item = new Message();
              _item.setId(cursor.getLong(_cursorIndexOfId));
              _item.setLocalId(cursor.getString(_cursorIndexOfLocalId));
              _item.setMessageId(cursor.getLong(_cursorIndexOfMessageId));
              _item.setMessageType(cursor.getInt(_cursorIndexOfMessageType));
              _item.setUserId(cursor.getLong(_cursorIndexOfUserId));
              _item.setUserName(cursor.getString(_cursorIndexOfUserName));
              _item.setUserNumber(cursor.getLong(_cursorIndexOfUserNumber));
              _item.setUserNumberNational(cursor.getString(_cursorIndexOfUserNumberNational));
              _item.setAudioId(cursor.getLong(_cursorIndexOfAudioId));
              _item.setAudioType(cursor.getInt(_cursorIndexOfAudioType));
              _item.setAudioTitle(cursor.getString(_cursorIndexOfAudioTitle));
              _item.setAudioCredits(cursor.getString(_cursorIndexOfAudioCredits));
              _item.setAudioImageUrl(cursor.getString(_cursorIndexOfAudioImageUrl));
              _item.setAudioUrl(cursor.getString(_cursorIndexOfAudioUrl));
              _item.setAudioPath(cursor.getString(_cursorIndexOfAudioPath));
              _item.setAudioSize(cursor.getLong(_cursorIndexOfAudioSize));
              _item.setAudioDuration(cursor.getInt(_cursorIndexOfAudioDuration));
              final Long _tmp;
              // Same NULL-to-null date handling as in getMessage.
              if (cursor.isNull(_cursorIndexOfSentAt)) {
                _tmp = null;
              } else {
                _tmp = cursor.getLong(_cursorIndexOfSentAt);
              }
              _item.setSentAt(dateConverter.toDate(_tmp));
              final Long _tmp_1;
              if (cursor.isNull(_cursorIndexOfReceivedAt)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = cursor.getLong(_cursorIndexOfReceivedAt);
              }
              _item.setReceivedAt(dateConverter.toDate(_tmp_1));
              _item.setStatus(cursor.getInt(_cursorIndexOfStatus));
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  @Override
  public LiveData<List<ChatHistory>> searchChatHistories(final String name) {
    // Every messages column is renamed with a message_ prefix, so bare names in the result (id,
    // user_id, user_name and the rest) come only from contacts.*. The LEFT JOINs keep every
    // message row. block_user_id and mute_user_id are NULL when the user has no row in
    // users_blocked or users_muted. GROUP BY message_user_id leaves one row per user, and the
    // groups are ordered newest first by message_sent_at.
    final String _sql = "SELECT messages.id AS message_key, messages.message_type AS message_type, messages.user_id AS message_user_id, messages.user_name AS message_user_name, messages.user_number AS message_user_number, messages.user_number_national AS message_user_number_national, messages.audio_type AS message_audio_type, messages.audio_title AS message_audio_title, messages.audio_duration AS message_audio_duration, messages.sent_at AS message_sent_at, messages.received_at AS message_received_at, messages.status AS message_status, users_blocked.user_id AS block_user_id, users_muted.user_id AS mute_user_id, contacts.* FROM messages LEFT JOIN users_blocked ON message_user_id = users_blocked.user_id LEFT JOIN users_muted ON message_user_id = users_muted.user_id LEFT JOIN contacts ON message_user_id = contacts.user_id WHERE contacts.contact_name LIKE '%' || ? || '%' GROUP BY message_user_id ORDER BY message_sent_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds NULL. '%' || NULL || '%' is NULL and nothing is LIKE NULL, so the list
    // comes back empty. An empty string gives '%%', which matches every non-null contact_name. For
    // "an", both "Dana" and "ANNA" match, because SQLite's LIKE ignores ASCII letter case by
    // default.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    // The four table names tell the invalidation tracker when to call call() again. Each re-run
    // posts a freshly built list to the LiveData.
    return database.getInvalidationTracker().createLiveData(new String[]{"messages","users_blocked","users_muted","contacts"}, new Callable<List<ChatHistory>>() {
      @Override
      public List<ChatHistory> call() {
        // The same bound statement runs again on every invalidation. For that reason this callable
        // never releases it after a single call.
        final Cursor _cursor = DBUtil.query(database, _statement, false);
        try {
          // Each index is paired with a column by the quoted name. The variable names reuse
          // generic labels that do not follow the columns, so always read the string:
          // _cursorIndexOfUserNumber_1, for example, holds contact_name.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_key");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "message_type");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_user_id");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "message_user_name");
          final int _cursorIndexOfUserNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "message_user_number");
          final int _cursorIndexOfUserNumberNational = CursorUtil.getColumnIndexOrThrow(_cursor, "message_user_number_national");
          final int _cursorIndexOfAudioType = CursorUtil.getColumnIndexOrThrow(_cursor, "message_audio_type");
          final int _cursorIndexOfAudioTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "message_audio_title");
          final int _cursorIndexOfAudioDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "message_audio_duration");
          final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "message_sent_at");
          final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "message_received_at");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "message_status");
          // block_user_id and mute_user_id come from the two LEFT JOINs and are NULL when the user
          // is in neither table.
          final int _cursorIndexOfId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "block_user_id");
          final int _cursorIndexOfUserId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "mute_user_id");
          // A plain "id" can only be contacts.id, because messages.id is renamed message_key.
          final int _cursorIndexOfUserId_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserName_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_lookup_key");
          final int _cursorIndexOfUserNumber_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_name");
          final int _cursorIndexOfUserNumberNational_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_number");
          final int _cursorIndexOfUserImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_thumbnail");
          final int _cursorIndexOfId_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_image");
          final int _cursorIndexOfUserId_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "blocked");
          final int _cursorIndexOfUserName_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "muted");
          // "user_id" here is contacts.user_id. The message's user_id appears as message_user_id.
          final int _cursorIndexOfUserNumber_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfUserNumberNational_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
          final int _cursorIndexOfUserImageUrl_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "user_number");
          final int _cursorIndexOfId_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "user_number_national");
          final int _cursorIndexOfUserId_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "user_image_url");
          // Sized to the result's row count. No matches yields an empty list.
          final List<ChatHistory> _result = new ArrayList<ChatHistory>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ChatHistory _item;
            _item = new ChatHistory();
            _item.setMessageKey(_cursor.getLong(_cursorIndexOfId));
            _item.setMessageType(_cursor.getInt(_cursorIndexOfMessageType));
            _item.setMessageUserId(_cursor.getLong(_cursorIndexOfUserId));
            _item.setMessageUserName(_cursor.getString(_cursorIndexOfUserName));
            _item.setMessageUserNumber(_cursor.getLong(_cursorIndexOfUserNumber));
            _item.setMessageUserNumberNational(_cursor.getString(_cursorIndexOfUserNumberNational));
            _item.setMessageAudioType(_cursor.getInt(_cursorIndexOfAudioType));
            _item.setMessageAudioTitle(_cursor.getString(_cursorIndexOfAudioTitle));
            _item.setMessageAudioDuration(_cursor.getLong(_cursorIndexOfAudioDuration));
            final Long _tmp;
            // Dates use the same NULL-to-null path as getMessage.
            if (_cursor.isNull(_cursorIndexOfSentAt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfSentAt);
            }
            _item.setMessageSentAt(dateConverter.toDate(_tmp));
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfReceivedAt)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfReceivedAt);
            }
            _item.setMessageReceivedAt(dateConverter.toDate(_tmp_1));
            _item.setMessageStatus(_cursor.getInt(_cursorIndexOfStatus));
            final Long _tmp_2;
            // A NULL block_user_id means no users_blocked row for this user, so blockUserId stays
            // null. Any value means the user is listed in that table.
            if (_cursor.isNull(_cursorIndexOfId_1)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfId_1);
            }
            _item.setBlockUserId(_tmp_2);
            final Long _tmp_3;
            // Same rule for users_muted: mute_user_id is null unless a row exists there.
            if (_cursor.isNull(_cursorIndexOfUserId_1)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfUserId_1);
            }
            _item.setMuteUserId(_tmp_3);
            final Contact _tmpContact;
            // Without a matching contact row every joined contacts column is null
            if (! (_cursor.isNull(_cursorIndexOfUserId_2) && _cursor.isNull(_cursorIndexOfUserName_1) && _cursor.isNull(_cursorIndexOfUserNumber_1) && _cursor.isNull(_cursorIndexOfUserNumberNational_1) && _cursor.isNull(_cursorIndexOfUserImageUrl) && _cursor.isNull(_cursorIndexOfId_2) && _cursor.isNull(_cursorIndexOfUserId_3) && _cursor.isNull(_cursorIndexOfUserName_2) && _cursor.isNull(_cursorIndexOfUserNumber_2) && _cursor.isNull(_cursorIndexOfUserNumberNational_2) && _cursor.isNull(_cursorIndexOfUserImageUrl_1) && _cursor.isNull(_cursorIndexOfId_3) && _cursor.isNull(_cursorIndexOfUserId_4))) {
              // In this filtered query contact_name had to pass the LIKE test, so it is non-null
              // on every row and a Contact is always built here.
              _tmpContact = new Contact();
              _tmpContact.setId(_cursor.getInt(_cursorIndexOfUserId_2));
              _tmpContact.setContactLookupKey(_cursor.getString(_cursorIndexOfUserName_1));
              _tmpContact.setContactName(_cursor.getString(_cursorIndexOfUserNumber_1));
              _tmpContact.setContactNumber(_cursor.getString(_cursorIndexOfUserNumberNational_1));
              _tmpContact.setContactThumbnail(_cursor.getString(_cursorIndexOfUserImageUrl));
              _tmpContact.setContactImage(_cursor.getString(_cursorIndexOfId_2));
              _tmpContact.setBlocked(_cursor.getInt(_cursorIndexOfUserId_3));
              _tmpContact.setMuted(_cursor.getInt(_cursorIndexOfUserName_2));
              final Long _tmpUserId_1;
              // contacts.user_id goes into a nullable Long. NULL stays null rather than becoming
              // 0.
              if (_cursor.isNull(_cursorIndexOfUserNumber_2)) {
                _tmpUserId_1 = null;
              } else {
                _tmpUserId_1 = _cursor.getLong(_cursorIndexOfUserNumber_2);
              }
              _tmpContact.setUserId(_tmpUserId_1);
              _tmpContact.setUserName(_cursor.getString(_cursorIndexOfUserNumberNational_2));
              _tmpContact.setUserNumber(_cursor.getLong(_cursorIndexOfUserImageUrl_1));
              _tmpContact.setUserNumberNational(_cursor.getString(_cursorIndexOfId_3));
              _tmpContact.setUserImageUrl(_cursor.getString(_cursorIndexOfUserId_4));
            }  else  {
              _tmpContact = null;
            }
            _item.setContact(_tmpContact);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The statement has to survive for the next re-run.
          _cursor.close();
        }
      }

      // Releases the bound query only when the garbage collector finalizes this Callable, because
      // every re-run until then needs it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<ChatHistory>> getChatHistories() {
    final String _sql = "SELECT messages.id AS message_key, messages.message_type AS message_type, messages.user_id AS message_user_id, messages.user_name AS message_user_name, messages.user_number AS message_user_number, messages.user_number_national AS message_user_number_national, messages.audio_type AS message_audio_type, messages.audio_title AS message_audio_title, messages.audio_duration AS message_audio_duration, messages.sent_at AS message_sent_at, messages.received_at AS message_received_at, messages.status AS message_status, users_blocked.user_id AS block_user_id, users_muted.user_id AS mute_user_id, contacts.* FROM messages LEFT JOIN users_blocked ON message_user_id = users_blocked.user_id LEFT JOIN users_muted ON message_user_id = users_muted.user_id LEFT JOIN contacts ON message_user_id = contacts.user_id GROUP BY message_user_id ORDER BY message_sent_at DESC";
    // The query has zero arguments, so nothing is bound before the LiveData is built.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches the same four tables as searchChatHistories, so blocking, muting or editing a
    // contact refreshes the list.
    return database.getInvalidationTracker().createLiveData(new String[]{"messages","users_blocked","users_muted","contacts"}, new Callable<List<ChatHistory>>() {
      @Override
      public List<ChatHistory> call() {
        // Runs on each invalidation with the one shared statement, which is released only in
        // finalize.
        final Cursor _cursor = DBUtil.query(database, _statement, false);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_key");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "message_type");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_user_id");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "message_user_name");
          final int _cursorIndexOfUserNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "message_user_number");
          final int _cursorIndexOfUserNumberNational = CursorUtil.getColumnIndexOrThrow(_cursor, "message_user_number_national");
          final int _cursorIndexOfAudioType = CursorUtil.getColumnIndexOrThrow(_cursor, "message_audio_type");
          final int _cursorIndexOfAudioTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "message_audio_title");
          final int _cursorIndexOfAudioDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "message_audio_duration");
          final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "message_sent_at");
          final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "message_received_at");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "message_status");
          final int _cursorIndexOfId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "block_user_id");
          final int _cursorIndexOfUserId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "mute_user_id");
          // "id" and every other bare name from here on comes from contacts.*. Pair each index by
          // its quoted string, not by the variable name.
          final int _cursorIndexOfUserId_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserName_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_lookup_key");
          final int _cursorIndexOfUserNumber_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_name");
          final int _cursorIndexOfUserNumberNational_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_number");
          final int _cursorIndexOfUserImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_thumbnail");
          final int _cursorIndexOfId_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_image");
          final int _cursorIndexOfUserId_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "blocked");
          final int _cursorIndexOfUserName_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "muted");
          final int _cursorIndexOfUserNumber_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfUserNumberNational_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
          final int _cursorIndexOfUserImageUrl_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "user_number");
          final int _cursorIndexOfId_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "user_number_national");
          final int _cursorIndexOfUserId_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "user_image_url");
          // An empty result yields an empty list, not null.
          final List<ChatHistory> _result = new ArrayList<ChatHistory>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ChatHistory _item;
            _item = new ChatHistory();
            _item.setMessageKey(_cursor.getLong(_cursorIndexOfId));
            _item.setMessageType(_cursor.getInt(_cursorIndexOfMessageType));
            _item.setMessageUserId(_cursor.getLong(_cursorIndexOfUserId));
            _item.setMessageUserName(_cursor.getString(_cursorIndexOfUserName));
            _item.setMessageUserNumber(_cursor.getLong(_cursorIndexOfUserNumber));
            _item.setMessageUserNumberNational(_cursor.getString(_cursorIndexOfUserNumberNational));
            _item.setMessageAudioType(_cursor.getInt(_cursorIndexOfAudioType));
            _item.setMessageAudioTitle(_cursor.getString(_cursorIndexOfAudioTitle));
            _item.setMessageAudioDuration(_cursor.getLong(_cursorIndexOfAudioDuration));
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfSentAt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfSentAt);
            }
            _item.setMessageSentAt(dateConverter.toDate(_tmp));
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfReceivedAt)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfReceivedAt);
            }
            _item.setMessageReceivedAt(dateConverter.toDate(_tmp_1));
            _item.setMessageStatus(_cursor.getInt(_cursorIndexOfStatus));
            final Long _tmp_2;
            // block_user_id is NULL unless users_blocked has a row for this user.
            if (_cursor.isNull(_cursorIndexOfId_1)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfId_1);
            }
            _item.setBlockUserId(_tmp_2);
            final Long _tmp_3;
            // mute_user_id is NULL unless users_muted has a row for this user.
            if (_cursor.isNull(_cursorIndexOfUserId_1)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfUserId_1);
            }
            _item.setMuteUserId(_tmp_3);
            final Contact _tmpContact;
            // Without a matching contact row every joined contacts column is null
            if (! (_cursor.isNull(_cursorIndexOfUserId_2) && _cursor.isNull(_cursorIndexOfUserName_1) && _cursor.isNull(_cursorIndexOfUserNumber_1) && _cursor.isNull(_cursorIndexOfUserNumberNational_1) && _cursor.isNull(_cursorIndexOfUserImageUrl) && _cursor.isNull(_cursorIndexOfId_2) && _cursor.isNull(_cursorIndexOfUserId_3) && _cursor.isNull(_cursorIndexOfUserName_2) && _cursor.isNull(_cursorIndexOfUserNumber_2) && _cursor.isNull(_cursorIndexOfUserNumberNational_2) && _cursor.isNull(_cursorIndexOfUserImageUrl_1) && _cursor.isNull(_cursorIndexOfId_3) && _cursor.isNull(_cursorIndexOfUserId_4))) {
              // Reached whenever at least one contacts column is non-null, which means the LEFT
              // JOIN found a contact for this user.
              _tmpContact = new Contact();
              _tmpContact.setId(_cursor.getInt(_cursorIndexOfUserId_2));
              _tmpContact.setContactLookupKey(_cursor.getString(_cursorIndexOfUserName_1));
              _tmpContact.setContactName(_cursor.getString(_cursorIndexOfUserNumber_1));
              _tmpContact.setContactNumber(_cursor.getString(_cursorIndexOfUserNumberNational_1));
              _tmpContact.setContactThumbnail(_cursor.getString(_cursorIndexOfUserImageUrl));
              _tmpContact.setContactImage(_cursor.getString(_cursorIndexOfId_2));
              _tmpContact.setBlocked(_cursor.getInt(_cursorIndexOfUserId_3));
              _tmpContact.setMuted(_cursor.getInt(_cursorIndexOfUserName_2));
              final Long _tmpUserId_1;
              if (_cursor.isNull(_cursorIndexOfUserNumber_2)) {
                _tmpUserId_1 = null;
              } else {
                _tmpUserId_1 = _cursor.getLong(_cursorIndexOfUserNumber_2);
              }
              _tmpContact.setUserId(_tmpUserId_1);
              _tmpContact.setUserName(_cursor.getString(_cursorIndexOfUserNumberNational_2));
              _tmpContact.setUserNumber(_cursor.getLong(_cursorIndexOfUserImageUrl_1));
              _tmpContact.setUserNumberNational(_cursor.getString(_cursorIndexOfId_3));
              _tmpContact.setUserImageUrl(_cursor.getString(_cursorIndexOfUserId_4));
            }  else  {
              // Reached for a user with no contacts row. Unlike the filtered query, the unfiltered
              // join keeps such users.
              _tmpContact = null;
            }
            _item.setContact(_tmpContact);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed, so the statement can run again on the next invalidation.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the query object to Room's pool once this Callable is finalized.
        _statement.release();
      }
    });
  }
}
