/*
 * Tests the conversation list screen and its view model against a database holding one sent
 * message from one contact, with a signed-in user saved. The first test lists the conversation,
 * filters it through the search field, including the empty-result placeholder, and deletes it by
 * long press. The second posts a LoginState event on the app's event bus and checks that
 * ChatHistoryViewModel clears the user, the contact sync time, contacts and messages.
 * storeAConversation runs before each test and keeps the inserted id for the final checks.
 */
package com.calteria.roast.chat.history;

import static com.calteria.roast.TestSupport.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.recyclerview.widget.RecyclerView;

import com.calteria.roast.AppData;
import com.calteria.roast.AppDatabase;
import com.calteria.roast.R;
import com.calteria.roast.TestSupport;
import com.calteria.roast.chat.message.Message;
import com.calteria.roast.common.state.ViewState;
import com.calteria.roast.contact.Contact;
import com.calteria.roast.intro.auth.AuthEvents;
import com.calteria.roast.intro.auth.AuthUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryActivityTest {
    private AppDatabase database;
    /**
     * Row id returned by insert, used to confirm the message is gone afterwards.
     */
    private long messageId;

    @Before
    public void storeAConversation() throws Exception {
        TestSupport.resetDatabase();
        // A saved user gives the sign-out test something to clear, checked later by assertNull on
        // getAuthUser.
        AppData.INSTANCE.saveAuthUser(new AuthUser(7, "ak7", "Me", 4915550001L, "+4915550001", "15550001", "49", null, "refresh", "token"));
        database = AppDatabase.Companion.getInstance(RuntimeEnvironment.getApplication());
        Contact contact = new Contact();
        contact.setContactName("Ann Lee");
        contact.setUserId(9L);
        contact.setUserNumber(4915550009L);
        contact.setUserNumberNational("15550009");
        Message message = new Message();
        message.setLocalId("local-1");
        message.setUserId(9L);
        message.setUserNumber(4915550009L);
        message.setUserNumberNational("15550009");
        message.setAudioTitle("Air horn");
        message.setStatus(Message.STATUS_SENT);
        // Both writes run in one worker call, and the id insert returns becomes messageId.
        messageId = onWorker(() -> {
            database.contactDao().saveAll(Collections.singletonList(contact));
            return database.messageDao().insert(message);
        });
    }

    /**
     * Reads the name of the first visible list item.
     */
    private static String firstName(RecyclerView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText().toString();
    }

    @Test
    public void aStoredConversationIsListedFoundByNameAndDeletedByLongPress() throws Exception {
        ActivityController<ChatHistoryActivity> controller = Robolectric.buildActivity(ChatHistoryActivity.class).setup().visible();
        ChatHistoryActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.rvChatHistory);
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        assertEquals("Ann Lee", firstName(list));
        // The item's message line must include the stored message's audio title.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.tvMessage)).getText().toString().contains("Air horn"));

        EditText search = activity.findViewById(R.id.sbEtSearch);
        // A query that matches no contact empties the list and shows a placeholder title that
        // repeats the query.
        search.setText("Zed");
        TextView title = activity.findViewById(R.id.tvEmptyPlaceholderTitle);
        TestSupport.waitFor(() -> list.getChildCount() == 0 && title.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.search_info_no_result, "Zed"), title.getText().toString());
        search.setText("Ann");
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        // Clearing the query brings back the full list of one.
        search.setText("");
        TestSupport.waitFor(() -> list.getChildCount() == 1);

        // A long press opens the item's menu, whose first entry deletes the whole conversation.
        list.getChildAt(0).findViewById(R.id.clItem).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> list.getChildCount() == 0);
        // With no conversations left, the screen shows the empty title and the help hint, and the
        // message row is gone from the database.
        assertEquals(activity.getString(R.string.chat_history_info_none_title), title.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvHelpHint).getVisibility());
        assertNull(onWorker(() -> database.messageDao().getMessage(messageId)));
        // an open chat history would relaunch the app, ending the test run, on a later sign-out
        controller.pause().stop().destroy();
    }

    @Test
    public void aRefusedSessionSignsOutAndClearsLocalData() throws Exception {
        // A separate ViewModelStore lets the view model run without an activity; store.clear at
        // the end clears it after the test.
        ViewModelStore store = new ViewModelStore();
        ChatHistoryViewModel viewModel = new ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory
                .getInstance((Application) RuntimeEnvironment.getApplication())).get(ChatHistoryViewModel.class);
        // A nonzero sync time makes it visible that clearing resets it to 0.
        AppData.INSTANCE.sharedPref().setContactSyncTime(42L);
        Thread.sleep(200);
        // Posting LoginState on the event bus is what starts the clearing; await then blocks until
        // getClearResults emits a success.
        AppData.INSTANCE.getEventBus().post(new AuthEvents.LoginState());

        ViewState<Object> result = TestSupport.await(viewModel.getClearResults(), ViewState::isSuccess);
        assertTrue(result.isSuccess());
        assertNull(AppData.INSTANCE.getAuthUser());
        assertEquals(0L, AppData.INSTANCE.sharedPref().getContactSyncTime());
        assertNull(onWorker(() -> database.contactDao().getById(9L)));
        assertNull(onWorker(() -> database.messageDao().getMessage(messageId)));
        store.clear();
    }
}
