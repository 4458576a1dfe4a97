/*
 * Defines the app's SQLite schema for Room and hands out lazily built data-access objects.
 * createOpenHelper wraps a RoomOpenHelper delegate that creates six tables and their indexes on a
 * new database and drops them for a destructive rebuild. After a migration, the delegate compares
 * each live table with the expected shape and throws on the first mismatch. onOpen stores the
 * opened database and starts invalidation tracking over the same six table names listed in
 * createInvalidationTracker. The DAO accessors share the instance monitor so that at most one
 * object is built per field, and clearAllTables empties every table in one transaction before
 * checkpointing and vacuuming.
 */
package com.calteria.roast;

import com.calteria.roast.chat.audio.AudioPostDao;
import com.calteria.roast.chat.audio.RoomAudioPostDao;
import com.calteria.roast.chat.audio.history.AudioPostHistoryDao;
import com.calteria.roast.chat.audio.history.RoomAudioPostHistoryDao;
import com.calteria.roast.chat.message.ChatHistoryDao;
import com.calteria.roast.chat.message.MessageDaoImpl;
import com.calteria.roast.contact.ContactDao;
import com.calteria.roast.contact.ContactDaoImpl;
import com.calteria.roast.contact.user.UserBlockDao;
import com.calteria.roast.contact.user.UserBlockDao_Impl;
import com.calteria.roast.contact.user.UserMuteDao;
import com.calteria.roast.contact.user.UserMuteDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * The six DAO fields are volatile so that a reference written inside an accessor's synchronized
   * block is visible to other threads on the unlocked fast path; null means the DAO has not been
   * built yet.
   */
  private volatile ContactDao contactDao;

  private volatile AudioPostDao audioPostDao;

  private volatile AudioPostHistoryDao audioPostHistoryDao;

  private volatile ChatHistoryDao messageDao;

  private volatile UserMuteDao userMuteDao;

  private volatile UserBlockDao userBlockDao;

  /**
   * Builds the SQLite open helper from Room's configuration. The delegate holds the schema
   * callbacks, and the first of the two hash strings matches the value that createAllTables writes
   * into room_master_table, which lets RoomOpenHelper check an existing file's schema identity
   * before using it.
   */
  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration configuration) {
    // The 1 passed to the delegate is the schema version; Room compares it with the version stored
    // in the file to choose between onCreate, migrations and a destructive rebuild.
    final androidx.room.RoomOpenHelper _openCallback = new androidx.room.RoomOpenHelper(configuration, new androidx.room.RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Runs on a brand-new database. The tables use IF NOT EXISTS but the CREATE INDEX
        // statements do not, so this expects an empty file or one on which dropAllTables has
        // already run. Running it again over existing tables would stop at the first index.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contact_lookup_key` TEXT NOT NULL, `contact_name` TEXT NOT NULL, `contact_number` TEXT NOT NULL, `contact_thumbnail` TEXT, `contact_image` TEXT, `blocked` INTEGER NOT NULL, `muted` INTEGER NOT NULL, `user_id` INTEGER, `user_name` TEXT, `user_number` INTEGER NOT NULL, `user_number_national` TEXT NOT NULL, `user_image_url` TEXT)");
        // The unique indexes make an insert fail when another contact already has the same
        // user_number or the same non-null user_id; SQLite treats NULLs as distinct, so several
        // contacts may have a null user_id.
        _db.execSQL("CREATE UNIQUE INDEX `index_contacts_user_number` ON `contacts` (`user_number`)");
        _db.execSQL("CREATE UNIQUE INDEX `index_contacts_user_id` ON `contacts` (`user_id`)");
        // audio_posts_history below repeats these fourteen columns exactly, so a column change to
        // either entity must be made in both CREATE statements and in validateMigration, or the
        // check there will throw.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `audio_posts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `catalog_id` INTEGER NOT NULL, `audio_id` INTEGER NOT NULL, `language_id` INTEGER NOT NULL, `family_filter_id` INTEGER NOT NULL, `title` TEXT NOT NULL, `credits` TEXT, `image_url` TEXT NOT NULL, `audio_url` TEXT NOT NULL, `size` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `count_share` INTEGER NOT NULL, `locked` INTEGER NOT NULL, `created_at` INTEGER NOT NULL)");
        _db.execSQL("CREATE  INDEX `index_audio_posts_catalog_id` ON `audio_posts` (`catalog_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `audio_posts_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `catalog_id` INTEGER NOT NULL, `audio_id` INTEGER NOT NULL, `language_id` INTEGER NOT NULL, `family_filter_id` INTEGER NOT NULL, `title` TEXT NOT NULL, `credits` TEXT, `image_url` TEXT NOT NULL, `audio_url` TEXT NOT NULL, `size` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `count_share` INTEGER NOT NULL, `locked` INTEGER NOT NULL, `created_at` INTEGER NOT NULL)");
        // The history table is indexed on count_share, whereas audio_posts is indexed on
        // catalog_id; neither index is unique.
        _db.execSQL("CREATE  INDEX `index_audio_posts_history_count_share` ON `audio_posts_history` (`count_share`)");
        // messages has no unique index, so the same message_id may appear in several rows; the
        // three plain single-column indexes cover lookups by message_id, user_id and status.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `local_id` TEXT, `message_id` INTEGER NOT NULL, `message_type` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `user_name` TEXT, `user_number` INTEGER NOT NULL, `user_number_national` TEXT NOT NULL, `audio_id` INTEGER NOT NULL, `audio_type` INTEGER NOT NULL, `audio_title` TEXT, `audio_credits` TEXT, `audio_image_url` TEXT, `audio_url` TEXT, `audio_path` TEXT, `audio_size` INTEGER NOT NULL, `audio_duration` INTEGER NOT NULL, `sent_at` INTEGER NOT NULL, `received_at` INTEGER NOT NULL, `status` INTEGER NOT NULL)");
        _db.execSQL("CREATE  INDEX `index_messages_message_id` ON `messages` (`message_id`)");
        _db.execSQL("CREATE  INDEX `index_messages_user_id` ON `messages` (`user_id`)");
        _db.execSQL("CREATE  INDEX `index_messages_status` ON `messages` (`status`)");
        // users_muted and users_blocked hold at most one row per user_id, enforced by their unique
        // indexes; a second insert with an existing user_id violates the index.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `users_muted` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX `index_users_muted_user_id` ON `users_muted` (`user_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `users_blocked` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX `index_users_blocked_user_id` ON `users_blocked` (`user_id`)");
        // room_master_table stores the schema identity. INSERT OR REPLACE keeps a single row under
        // the fixed id, and the stored hash must equal the identity hash given to RoomOpenHelper
        // for Room to accept the file on later opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"4c3b5ccf409ab4fa28c64de064f05c94\")");
      }

      // Drops the six entity tables; SQLite removes a table's indexes with it, which is why
      // createAllTables can recreate the indexes without IF NOT EXISTS. room_master_table is not
      // dropped, and its row is replaced when createAllTables runs again.
      @Override
      public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `contacts`");
        _db.execSQL("DROP TABLE IF EXISTS `audio_posts`");
        _db.execSQL("DROP TABLE IF EXISTS `audio_posts_history`");
        _db.execSQL("DROP TABLE IF EXISTS `messages`");
        _db.execSQL("DROP TABLE IF EXISTS `users_muted`");
        _db.execSQL("DROP TABLE IF EXISTS `users_blocked`");
      }

      @Override
      protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Runs once the tables exist on a new file and forwards to each registered
        // RoomDatabase.Callback in list order; a null list means no callbacks were configured.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // The database is stored before the tracker is initialised and before callbacks run, so
        // code in those steps that goes through this RoomDatabase already finds it open.
        mDatabase = _db;
        // Installs the tracking table and triggers that InvalidationTracker uses to detect writes
        // to the six tables named in createInvalidationTracker.
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Drops FTS sync triggers before migration SQL runs so that the SQL does not fire them;
        // none of the six tables in this schema is an FTS table.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      // After migrations run, rebuilds the expected shape of each table (columns with type,
      // not-null flag and primary-key position, plus foreign keys and indexes) and compares it
      // with what TableInfo.read finds. Tables are checked in the order contacts, audio_posts,
      // audio_posts_history, messages, users_muted, users_blocked, and the first mismatch throws
      // IllegalStateException showing both descriptions.
      @Override
      protected void validateMigration(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsContacts = new HashMap<String, androidx.room.util.TableInfo.Column>(13);
        // In each Column, the boolean is the NOT NULL flag and the last number is the column's
        // position in the primary key: 1 for id and 0 for every other column. These must agree
        // with CREATE TABLE; for example, contact_thumbnail is nullable there and is false here.
        _columnsContacts.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1));
        _columnsContacts.put("contact_lookup_key", new androidx.room.util.TableInfo.Column("contact_lookup_key", "TEXT", true, 0));
        _columnsContacts.put("contact_name", new androidx.room.util.TableInfo.Column("contact_name", "TEXT", true, 0));
        _columnsContacts.put("contact_number", new androidx.room.util.TableInfo.Column("contact_number", "TEXT", true, 0));
        _columnsContacts.put("contact_thumbnail", new androidx.room.util.TableInfo.Column("contact_thumbnail", "TEXT", false, 0));
        _columnsContacts.put("contact_image", new androidx.room.util.TableInfo.Column("contact_image", "TEXT", false, 0));
        _columnsContacts.put("blocked", new androidx.room.util.TableInfo.Column("blocked", "INTEGER", true, 0));
        _columnsContacts.put("muted", new androidx.room.util.TableInfo.Column("muted", "INTEGER", true, 0));
        _columnsContacts.put("user_id", new androidx.room.util.TableInfo.Column("user_id", "INTEGER", false, 0));
        _columnsContacts.put("user_name", new androidx.room.util.TableInfo.Column("user_name", "TEXT", false, 0));
        _columnsContacts.put("user_number", new androidx.room.util.TableInfo.Column("user_number", "INTEGER", true, 0));
        _columnsContacts.put("user_number_national", new androidx.room.util.TableInfo.Column("user_number_national", "TEXT", true, 0));
        _columnsContacts.put("user_image_url", new androidx.room.util.TableInfo.Column("user_image_url", "TEXT", false, 0));
        // No foreign keys are expected, so a migration that adds one makes this table fail
        // validation.
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysContacts = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesContacts = new HashSet<androidx.room.util.TableInfo.Index>(2);
        // Index names and the unique flag are compared as well, so a migration that creates
        // index_contacts_user_number without UNIQUE fails this check.
        _indicesContacts.add(new androidx.room.util.TableInfo.Index("index_contacts_user_number", true, Arrays.asList("user_number")));
        _indicesContacts.add(new androidx.room.util.TableInfo.Index("index_contacts_user_id", true, Arrays.asList("user_id")));
        final androidx.room.util.TableInfo _infoContacts = new androidx.room.util.TableInfo("contacts", _columnsContacts, _foreignKeysContacts, _indicesContacts);
        // Reads the live table's columns, foreign keys and indexes; TableInfo.equals then compares
        // them with the expected description built above.
        final androidx.room.util.TableInfo _existingContacts = androidx.room.util.TableInfo.read(_db, "contacts");
        if (!_infoContacts.equals(_existingContacts)) {
          throw new IllegalStateException("Migration didn't properly handle contacts(com.calteria.roast.contact.Contact).\n"
                  + " Expected:\n" + _infoContacts + "\n"
                  + " Found:\n" + _existingContacts);
        }
        // audio_posts uses the same pattern: fourteen columns in which credits is the only
        // nullable one, and one non-unique index on catalog_id.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsAudioPosts = new HashMap<String, androidx.room.util.TableInfo.Column>(14);
        _columnsAudioPosts.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1));
        _columnsAudioPosts.put("catalog_id", new androidx.room.util.TableInfo.Column("catalog_id", "INTEGER", true, 0));
        _columnsAudioPosts.put("audio_id", new androidx.room.util.TableInfo.Column("audio_id", "INTEGER", true, 0));
        _columnsAudioPosts.put("language_id", new androidx.room.util.TableInfo.Column("language_id", "INTEGER", true, 0));
        _columnsAudioPosts.put("family_filter_id", new androidx.room.util.TableInfo.Column("family_filter_id", "INTEGER", true, 0));
        _columnsAudioPosts.put("title", new androidx.room.util.TableInfo.Column("title", "TEXT", true, 0));
        _columnsAudioPosts.put("credits", new androidx.room.util.TableInfo.Column("credits", "TEXT", false, 0));
        _columnsAudioPosts.put("image_url", new androidx.room.util.TableInfo.Column("image_url", "TEXT", true, 0));
        _columnsAudioPosts.put("audio_url", new androidx.room.util.TableInfo.Column("audio_url", "TEXT", true, 0));
        _columnsAudioPosts.put("size", new androidx.room.util.TableInfo.Column("size", "INTEGER", true, 0));
        _columnsAudioPosts.put("duration", new androidx.room.util.TableInfo.Column("duration", "INTEGER", true, 0));
        _columnsAudioPosts.put("count_share", new androidx.room.util.TableInfo.Column("count_share", "INTEGER", true, 0));
        _columnsAudioPosts.put("locked", new androidx.room.util.TableInfo.Column("locked", "INTEGER", true, 0));
        _columnsAudioPosts.put("created_at", new androidx.room.util.TableInfo.Column("created_at", "INTEGER", true, 0));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysAudioPosts = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesAudioPosts = new HashSet<androidx.room.util.TableInfo.Index>(1);
        _indicesAudioPosts.add(new androidx.room.util.TableInfo.Index("index_audio_posts_catalog_id", false, Arrays.asList("catalog_id")));
        final androidx.room.util.TableInfo _infoAudioPosts = new androidx.room.util.TableInfo("audio_posts", _columnsAudioPosts, _foreignKeysAudioPosts, _indicesAudioPosts);
        final androidx.room.util.TableInfo _existingAudioPosts = androidx.room.util.TableInfo.read(_db, "audio_posts");
        if (!_infoAudioPosts.equals(_existingAudioPosts)) {
          throw new IllegalStateException("Migration didn't properly handle audio_posts(com.calteria.roast.chat.audio.AudioPost).\n"
                  + " Expected:\n" + _infoAudioPosts + "\n"
                  + " Found:\n" + _existingAudioPosts);
        }
        // audio_posts_history expects the same columns and nullability as audio_posts; only the
        // index, on count_share, differs.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsAudioPostsHistory = new HashMap<String, androidx.room.util.TableInfo.Column>(14);
        _columnsAudioPostsHistory.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1));
        _columnsAudioPostsHistory.put("catalog_id", new androidx.room.util.TableInfo.Column("catalog_id", "INTEGER", true, 0));
        _columnsAudioPostsHistory.put("audio_id", new androidx.room.util.TableInfo.Column("audio_id", "INTEGER", true, 0));
        _columnsAudioPostsHistory.put("language_id", new androidx.room.util.TableInfo.Column("language_id", "INTEGER", true, 0));
        _columnsAudioPostsHistory.put("family_filter_id", new androidx.room.util.TableInfo.Column("family_filter_id", "INTEGER", true, 0));
        _columnsAudioPostsHistory.put("title", new androidx.room.util.TableInfo.Column("title", "TEXT", true, 0));
        _columnsAudioPostsHistory.put("credits", new androidx.room.util.TableInfo.Column("credits", "TEXT", false, 0));
        _columnsAudioPostsHistory.put("image_url", new androidx.room.util.TableInfo.Column("image_url", "TEXT", true, 0));
        _columnsAudioPostsHistory.put("audio_url", new androidx.room.util.TableInfo.Column("audio_url", "TEXT", true, 0));
        _columnsAudioPostsHistory.put("size", new androidx.room.util.TableInfo.Column("size", "INTEGER", true, 0));
        _columnsAudioPostsHistory.put("duration", new androidx.room.util.TableInfo.Column("duration", "INTEGER", true, 0));
        _columnsAudioPostsHistory.put("count_share", new androidx.room.util.TableInfo.Column("count_share", "INTEGER", true, 0));
        _columnsAudioPostsHistory.put("locked", new androidx.room.util.TableInfo.Column("locked", "INTEGER", true, 0));
        _columnsAudioPostsHistory.put("created_at", new androidx.room.util.TableInfo.Column("created_at", "INTEGER", true, 0));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysAudioPostsHistory = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesAudioPostsHistory = new HashSet<androidx.room.util.TableInfo.Index>(1);
        _indicesAudioPostsHistory.add(new androidx.room.util.TableInfo.Index("index_audio_posts_history_count_share", false, Arrays.asList("count_share")));
        final androidx.room.util.TableInfo _infoAudioPostsHistory = new androidx.room.util.TableInfo("audio_posts_history", _columnsAudioPostsHistory, _foreignKeysAudioPostsHistory, _indicesAudioPostsHistory);
        final androidx.room.util.TableInfo _existingAudioPostsHistory = androidx.room.util.TableInfo.read(_db, "audio_posts_history");
        if (!_infoAudioPostsHistory.equals(_existingAudioPostsHistory)) {
          throw new IllegalStateException("Migration didn't properly handle audio_posts_history(com.calteria.roast.chat.audio.history.AudioPostHistory).\n"
                  + " Expected:\n" + _infoAudioPostsHistory + "\n"
                  + " Found:\n" + _existingAudioPostsHistory);
        }
        // messages expects twenty columns. local_id, user_name and the audio title, credits,
        // image_url, url and path columns may be null, while audio_size, audio_duration and the
        // timestamps may not.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsMessages = new HashMap<String, androidx.room.util.TableInfo.Column>(20);
        _columnsMessages.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1));
        _columnsMessages.put("local_id", new androidx.room.util.TableInfo.Column("local_id", "TEXT", false, 0));
        _columnsMessages.put("message_id", new androidx.room.util.TableInfo.Column("message_id", "INTEGER", true, 0));
        _columnsMessages.put("message_type", new androidx.room.util.TableInfo.Column("message_type", "INTEGER", true, 0));
        _columnsMessages.put("user_id", new androidx.room.util.TableInfo.Column("user_id", "INTEGER", true, 0));
        _columnsMessages.put("user_name", new androidx.room.util.TableInfo.Column("user_name", "TEXT", false, 0));
        _columnsMessages.put("user_number", new androidx.room.util.TableInfo.Column("user_number", "INTEGER", true, 0));
        _columnsMessages.put("user_number_national", new androidx.room.util.TableInfo.Column("user_number_national", "TEXT", true, 0));
        _columnsMessages.put("audio_id", new androidx.room.util.TableInfo.Column("audio_id", "INTEGER", true, 0));
        _columnsMessages.put("audio_type", new androidx.room.util.TableInfo.Column("audio_type", "INTEGER", true, 0));
        _columnsMessages.put("audio_title", new androidx.room.util.TableInfo.Column("audio_title", "TEXT", false, 0));
        _columnsMessages.put("audio_credits", new androidx.room.util.TableInfo.Column("audio_credits", "TEXT", false, 0));
        _columnsMessages.put("audio_image_url", new androidx.room.util.TableInfo.Column("audio_image_url", "TEXT", false, 0));
        _columnsMessages.put("audio_url", new androidx.room.util.TableInfo.Column("audio_url", "TEXT", false, 0));
        _columnsMessages.put("audio_path", new androidx.room.util.TableInfo.Column("audio_path", "TEXT", false, 0));
        _columnsMessages.put("audio_size", new androidx.room.util.TableInfo.Column("audio_size", "INTEGER", true, 0));
        _columnsMessages.put("audio_duration", new androidx.room.util.TableInfo.Column("audio_duration", "INTEGER", true, 0));
        _columnsMessages.put("sent_at", new androidx.room.util.TableInfo.Column("sent_at", "INTEGER", true, 0));
        _columnsMessages.put("received_at", new androidx.room.util.TableInfo.Column("received_at", "INTEGER", true, 0));
        _columnsMessages.put("status", new androidx.room.util.TableInfo.Column("status", "INTEGER", true, 0));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        // These are three separate single-column, non-unique indexes; one composite index over the
        // same columns would not match these descriptions.
        final HashSet<androidx.room.util.TableInfo.Index> _indicesMessages = new HashSet<androidx.room.util.TableInfo.Index>(3);
        _indicesMessages.add(new androidx.room.util.TableInfo.Index("index_messages_message_id", false, Arrays.asList("message_id")));
        _indicesMessages.add(new androidx.room.util.TableInfo.Index("index_messages_user_id", false, Arrays.asList("user_id")));
        _indicesMessages.add(new androidx.room.util.TableInfo.Index("index_messages_status", false, Arrays.asList("status")));
        final androidx.room.util.TableInfo _infoMessages = new androidx.room.util.TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
        final androidx.room.util.TableInfo _existingMessages = androidx.room.util.TableInfo.read(_db, "messages");
        if (!_infoMessages.equals(_existingMessages)) {
          throw new IllegalStateException("Migration didn't properly handle messages(com.calteria.roast.chat.message.Message).\n"
                  + " Expected:\n" + _infoMessages + "\n"
                  + " Found:\n" + _existingMessages);
        }
        // users_muted expects only id and user_id, and its unique index is part of the expected
        // shape, so a migration that leaves the index non-unique throws.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsUsersMuted = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsUsersMuted.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1));
        _columnsUsersMuted.put("user_id", new androidx.room.util.TableInfo.Column("user_id", "INTEGER", true, 0));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysUsersMuted = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesUsersMuted = new HashSet<androidx.room.util.TableInfo.Index>(1);
        _indicesUsersMuted.add(new androidx.room.util.TableInfo.Index("index_users_muted_user_id", true, Arrays.asList("user_id")));
        final androidx.room.util.TableInfo _infoUsersMuted = new androidx.room.util.TableInfo("users_muted", _columnsUsersMuted, _foreignKeysUsersMuted, _indicesUsersMuted);
        final androidx.room.util.TableInfo _existingUsersMuted = androidx.room.util.TableInfo.read(_db, "users_muted");
        if (!_infoUsersMuted.equals(_existingUsersMuted)) {
          throw new IllegalStateException("Migration didn't properly handle users_muted(com.calteria.roast.contact.user.UserMute).\n"
                  + " Expected:\n" + _infoUsersMuted + "\n"
                  + " Found:\n" + _existingUsersMuted);
        }
        // users_blocked has the same two-column layout and unique user_id index as users_muted.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsUsersBlocked = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsUsersBlocked.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1));
        _columnsUsersBlocked.put("user_id", new androidx.room.util.TableInfo.Column("user_id", "INTEGER", true, 0));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysUsersBlocked = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesUsersBlocked = new HashSet<androidx.room.util.TableInfo.Index>(1);
        _indicesUsersBlocked.add(new androidx.room.util.TableInfo.Index("index_users_blocked_user_id", true, Arrays.asList("user_id")));
        final androidx.room.util.TableInfo _infoUsersBlocked = new androidx.room.util.TableInfo("users_blocked", _columnsUsersBlocked, _foreignKeysUsersBlocked, _indicesUsersBlocked);
        final androidx.room.util.TableInfo _existingUsersBlocked = androidx.room.util.TableInfo.read(_db, "users_blocked");
        if (!_infoUsersBlocked.equals(_existingUsersBlocked)) {
          throw new IllegalStateException("Migration didn't properly handle users_blocked(com.calteria.roast.contact.user.UserBlock).\n"
                  + " Expected:\n" + _infoUsersBlocked + "\n"
                  + " Found:\n" + _existingUsersBlocked);
        }
      }

      // Left empty: with no FTS tables in the schema, there are no sync triggers to restore after
      // migrating.
      @Override
      public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
      }
    }, "4c3b5ccf409ab4fa28c64de064f05c94", "68dbc00b9e6788819f4348718340b0f8");
    // The helper configuration takes the context and database name unchanged from Room's
    // configuration and uses _openCallback as the callback, so the delegate methods above run when
    // SQLite creates, upgrades or opens the file.
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory in the configuration chooses the concrete helper; the file is not opened here,
    // only when a readable or writable database is first requested.
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected androidx.room.InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views, so
    // invalidation is keyed directly on the six table names, which must stay in step with
    // createAllTables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "contacts","audio_posts","audio_posts_history","messages","users_muted","users_blocked");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the database builder allowed main-thread
    // queries, because the deletes, the checkpoint and the VACUUM all block.
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The RoomDatabase transaction makes the six DELETEs commit together or not at all.
      super.beginTransaction();
      // DELETE keeps the tables and their AUTOINCREMENT counters, so ids do not restart: after
      // contacts with ids 1 to 5 are cleared, the next inserted contact gets id 6.
      _db.execSQL("DELETE FROM `contacts`");
      _db.execSQL("DELETE FROM `audio_posts`");
      _db.execSQL("DELETE FROM `audio_posts_history`");
      _db.execSQL("DELETE FROM `messages`");
      _db.execSQL("DELETE FROM `users_muted`");
      _db.execSQL("DELETE FROM `users_blocked`");
      super.setTransactionSuccessful();
    } finally {
      // Ending the transaction in finally rolls back a failed DELETE instead of leaving the
      // transaction open; the checkpoint and vacuum below run whether or not the deletes
      // succeeded.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when an outer transaction on
      // this connection is still open, for example when clearAllTables was called from within
      // another transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ContactDao contactDao() {
    // Double-checked lazy creation: the unlocked read returns a DAO that is already built without
    // taking the lock, and the second null check inside synchronized(this) stops two racing
    // threads from each building one.
    if (contactDao != null) {
      return contactDao;
    } else {
      synchronized(this) {
        if(contactDao == null) {
          contactDao = new ContactDaoImpl(this);
        }
        return contactDao;
      }
    }
  }

  @Override
  public AudioPostDao audioPostDao() {
    // Same pattern as contactDao; because every accessor locks on this, the six accessors contend
    // on one monitor, but only until their own field is set.
    if (audioPostDao != null) {
      return audioPostDao;
    } else {
      synchronized(this) {
        if(audioPostDao == null) {
          audioPostDao = new RoomAudioPostDao(this);
        }
        return audioPostDao;
      }
    }
  }

  @Override
  public AudioPostHistoryDao audioPostHistoryDao() {
    // The field is assigned before the lock is released, and the volatile write publishes a fully
    // constructed RoomAudioPostHistoryDao to threads that later take the unlocked path.
    if (audioPostHistoryDao != null) {
      return audioPostHistoryDao;
    } else {
      synchronized(this) {
        if(audioPostHistoryDao == null) {
          audioPostHistoryDao = new RoomAudioPostHistoryDao(this);
        }
        return audioPostHistoryDao;
      }
    }
  }

  @Override
  public ChatHistoryDao messageDao() {
    // The messageDao field holds a ChatHistoryDao built as MessageDaoImpl; after the first call,
    // every call returns that same instance.
    if (messageDao != null) {
      return messageDao;
    } else {
      synchronized(this) {
        if(messageDao == null) {
          messageDao = new MessageDaoImpl(this);
        }
        return messageDao;
      }
    }
  }

  @Override
  public UserMuteDao userMuteDao() {
    // Returns the single UserMuteDao_Impl for this database, built on first use with this instance
    // passed to its constructor.
    if (userMuteDao != null) {
      return userMuteDao;
    } else {
      synchronized(this) {
        if(userMuteDao == null) {
          userMuteDao = new UserMuteDao_Impl(this);
        }
        return userMuteDao;
      }
    }
  }

  @Override
  public UserBlockDao userBlockDao() {
    // Returns the single UserBlockDao_Impl for this database, created lazily under the same lock
    // as the other accessors.
    if (userBlockDao != null) {
      return userBlockDao;
    } else {
      synchronized(this) {
        if(userBlockDao == null) {
          userBlockDao = new UserBlockDao_Impl(this);
        }
        return userBlockDao;
      }
    }
  }
}
