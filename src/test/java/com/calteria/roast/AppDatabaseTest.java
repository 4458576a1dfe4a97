/*
 * Tests the contact, mute and block tables on a fresh database for each test under Robolectric.
 * resetDatabase, run before and after each test, closes and clears the singleton so that
 * getInstance opens a new database. Every DAO call goes through onWorker, which keeps queries off
 * the main thread. LiveData query results are read with await, which idles the main looper until a
 * matching value arrives.
 */
package com.calteria.roast;

import static com.calteria.roast.TestSupport.await;
import static com.calteria.roast.TestSupport.onWorker;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.calteria.roast.contact.Contact;
import com.calteria.roast.contact.ContactDao;
import com.calteria.roast.contact.user.UserBlock;
import com.calteria.roast.contact.user.UserBlockDao;
import com.calteria.roast.contact.user.UserMute;
import com.calteria.roast.contact.user.UserMuteDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {
    private AppDatabase database;

    @Before
    public void open() throws Exception {
        TestSupport.resetDatabase();
        database = AppDatabase.Companion.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() throws Exception {
        TestSupport.resetDatabase();
    }

    /**
     * Derives every number field from one value: 4915550001 gives the key "key4915550001", the
     * number "+4915550001" and the national number "4915550001". userId may be null.
     */
    private static Contact contact(String name, long number, Long userId) {
        Contact contact = new Contact();
        contact.setContactLookupKey("key" + number);
        contact.setContactName(name);
        contact.setContactNumber("+" + number);
        contact.setUserNumber(number);
        contact.setUserNumberNational(String.valueOf(number));
        contact.setUserId(userId);
        return contact;
    }

    @Test
    public void savedContactsAreFoundByNameAndBlockedAndMutedByUserId() throws Exception {
        ContactDao dao = database.contactDao();
        // Only the first contact has a user id, 7; the user-id operations below can therefore
        // touch only that contact.
        onWorker(() -> dao.saveAll(Arrays.asList(contact("Ann Lee", 4915550001L, 7L), contact("Bob Ray", 4915550002L, null))));

        // The caller supplies the % wildcards itself. The predicate makes await wait past an empty
        // list the LiveData may deliver before the query result.
        List<Contact> found = await(dao.searchByName("%Ann%"), list -> !list.isEmpty());
        assertEquals(1, found.size());
        assertEquals(Long.valueOf(7L), found.get(0).getUserId());

        // The block returns null because onWorker takes a Callable, and a block with no result
        // cannot be one.
        onWorker(() -> { dao.blockByUserId(7L); dao.muteByUserId(7L); return null; });
        Contact stored = onWorker(() -> dao.getById(7L));
        assertTrue(stored.isBlocked());
        assertTrue(stored.isMuted());

        onWorker(() -> { dao.unblockByUserId(7L); dao.unmuteByUserId(7L); return null; });
        stored = onWorker(() -> dao.getById(7L));
        assertFalse(stored.isBlocked());
        assertFalse(stored.isMuted());

        // saveAll replaces the whole table
        onWorker(() -> dao.saveAll(Arrays.asList(contact("Cy Dee", 4915550003L, 9L))));
        // The new list holds only user id 9, so the contact with user id 7 is gone and the lookup
        // returns null.
        assertNull(onWorker(() -> dao.getById(7L)));
    }

    @Test
    public void muteAndBlockRowsAreKeptPerUser() throws Exception {
        UserMuteDao mutes = database.userMuteDao();
        UserBlockDao blocks = database.userBlockDao();
        // Users 3 and 4 are muted and user 5 is blocked, so the lookups below can check that a
        // mute never shows up as a block, or a block as a mute.
        onWorker(() -> { mutes.insertMute(new UserMute(0, 3L)); mutes.insertMute(new UserMute(0, 4L)); blocks.insertBlock(new UserBlock(0, 5L)); return null; });

        // assertArrayEquals compares in order, so the DAO must return 3 before 4.
        assertArrayEquals(new long[]{3L, 4L}, onWorker(mutes::getMutedUserIds));
        assertArrayEquals(new long[]{5L}, onWorker(blocks::getBlockedUserIds));
        assertTrue(onWorker(() -> mutes.findMuteByUserId(4L)) != null);
        assertNull(onWorker(() -> blocks.findBlockByUserId(3L)));

        // The arguments are user ids 3 and 5; afterwards only user 4 is muted and no one is
        // blocked.
        onWorker(() -> { mutes.deleteMute(3L); blocks.deleteBlock(5L); return null; });
        assertArrayEquals(new long[]{4L}, onWorker(mutes::getMutedUserIds));
        assertArrayEquals(new long[0], onWorker(blocks::getBlockedUserIds));
    }
}
