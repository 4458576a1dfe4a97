/*
 * Checks the chat screen's toolbar mute and block items. Each choice flips the item's title, adds
 * or removes the friend's id in the mute or block table, and updates the stored contact's flag;
 * for blocking, the server's user lookup must report the change too. signIn resets the database,
 * signs in with one friend and saves that friend as a contact before each test, so
 * contactDao().getById has a row to read. choose clicks an item and waits for its new title before
 * the test reads stored state.
 */
package com.calteria.roast.chat;

import static com.calteria.roast.TestSupport.onWorker;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.calteria.roast.AppDatabase;
import com.calteria.roast.R;
import com.calteria.roast.StubServer;
import com.calteria.roast.TestSupport;
import com.calteria.roast.api.ApiClient;
import com.calteria.roast.api.ApiInterface;
import com.calteria.roast.contact.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UserActionTest {
    private ApiInterface api;
    private AppDatabase database;
    private Contact friend;

    @Before
    public void signIn() throws Exception {
        TestSupport.resetDatabase();
        database = AppDatabase.Companion.getInstance(RuntimeEnvironment.getApplication());
        friend = StubServer.signInWithFriend();
        api = ApiClient.Companion.getInstance().getApiInterface();
        // The friend is saved as a contact so isMuted and isBlocked can be read back from the
        // contact table.
        onWorker(() -> database.contactDao().saveAll(Collections.singletonList(friend)));
    }

    /**
     * Returns an empty string while the item is absent, for example before the menu is filled, so
     * waiting callers compare instead of throwing on null.
     */
    private String title(ChatActivity activity, int item) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        return menu.findItem(item) == null ? "" : menu.findItem(item).getTitle().toString();
    }

    /**
     * The changed title is the only sign the choice has finished, so the stored state is checked
     * only after it appears.
     */
    private void choose(ChatActivity activity, int item, String titleAfter) throws Exception {
        shadowOf(activity).clickMenuItem(item);
        TestSupport.waitFor(() -> title(activity, item).equals(titleAfter));
    }

    @Test
    public void muteUnmuteBlockAndUnblockChangeTheStoredStateAndTheMenu() throws Exception {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("contact", friend)).setup().visible().get();
        TestSupport.setOnline(true);
        long id = friend.getUserId();
        // The menu may be filled after the screen loads, so the test waits for its first title.
        TestSupport.waitFor(() -> title(activity, R.id.action_mute).equals("Mute"));
        assertEquals("Block", title(activity, R.id.action_block));

        choose(activity, R.id.action_mute, "Unmute");
        // The muted ids must be exactly the friend's id, and the contact's flag must agree.
        assertArrayEquals(new long[]{id}, onWorker(() -> database.userMuteDao().getMutedUserIds()));
        assertEquals(true, onWorker(() -> database.contactDao().getById(id)).isMuted());

        choose(activity, R.id.action_mute, "Mute");
        // An empty array shows unmuting removed the id rather than leaving a duplicate.
        assertArrayEquals(new long[0], onWorker(() -> database.userMuteDao().getMutedUserIds()));
        assertEquals(false, onWorker(() -> database.contactDao().getById(id)).isMuted());

        choose(activity, R.id.action_block, "Unblock");
        assertArrayEquals(new long[]{id}, onWorker(() -> database.userBlockDao().getBlockedUserIds()));
        assertEquals(true, onWorker(() -> database.contactDao().getById(id)).isBlocked());
        // The server's own lookup reports the user as blocked, so the block was sent to the server
        // and not only stored.
        assertEquals(true, api.findUsers(Collections.singletonList(4915123456701L)).blockingGet().get(0).isBlocked());

        choose(activity, R.id.action_block, "Block");
        assertArrayEquals(new long[0], onWorker(() -> database.userBlockDao().getBlockedUserIds()));
        assertEquals(false, onWorker(() -> database.contactDao().getById(id)).isBlocked());
        // Unblocking clears the table, the contact flag and the server's report.
        assertEquals(false, api.findUsers(Collections.singletonList(4915123456701L)).blockingGet().get(0).isBlocked());
    }
}
