/*
 * Tests the contact picker end to end. PhoneContactsProvider, registered under the contacts
 * authority, supplies three phone contacts, and a sync against the server lists only the
 * registered one followed by an invite entry. The test then searches, including a query with no
 * result, and picks the contact. This must finish the activity with RESULT_OK and the Contact in
 * the "contact" extra. Before each test the setup resets the database, signs in, zeroes the sync
 * time and refills ROWS, which is static and so cleared first.
 */
package com.calteria.roast.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calteria.roast.AppData;
import com.calteria.roast.R;
import com.calteria.roast.StubServer;
import com.calteria.roast.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {
    private long friendId;

    @Before
    public void signInWithPhoneContacts() throws Exception {
        TestSupport.resetDatabase();
        friendId = StubServer.signInWithFriend().getUserId();
        // Zeroed here so the later check that the time is positive shows the sync stored a new
        // one.
        AppData.INSTANCE.sharedPref().setContactSyncTime(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneContactsProvider.ROWS.clear();
        PhoneContactsProvider.add("k1", "Friend Fox", "+49 1512 3456701");
        PhoneContactsProvider.add("k2", "Nobody Nash", "+49 1512 3456702");
        PhoneContactsProvider.add("k3", "Me Myself", "+49 1512 3456700");
        // Registers the provider for the contacts authority, so contact queries the app makes in
        // the test reach ROWS.
        Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void aSyncListsTheRegisteredContactWhichSearchFindsAndPickingReturns() throws Exception {
        ContactActivity activity = Robolectric.buildActivity(ContactActivity.class).setup().visible().get();
        TestSupport.setOnline(true);
        RecyclerView list = activity.findViewById(R.id.rvContacts);
        // the registered contact, then the invite entry
        TestSupport.waitFor(() -> list.getChildCount() == 2 && list.getChildAt(0).findViewById(R.id.tvName) != null);
        assertEquals("Friend Fox", ((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        assertTrue(AppData.INSTANCE.sharedPref().getContactSyncTime() > 0);

        EditText search = activity.findViewById(R.id.sbEtSearch);
        search.setText("Zed");
        // With no match, one row remains that has no name view: the no-result entry, whose title
        // repeats the query.
        TestSupport.waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.tvName) == null);
        assertEquals(activity.getString(R.string.search_info_no_result, "Zed"),
                ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        // A lowercase query finds the capitalised name again, so matching here ignores case.
        search.setText("fox");
        TestSupport.waitFor(() -> list.getChildCount() == 2 && list.getChildAt(0).findViewById(R.id.tvName) != null);

        // Clicking the item sets RESULT_OK with the picked Contact and finishes the activity.
        list.getChildAt(0).findViewById(R.id.clItem).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Contact picked = shadow.getResultIntent().getParcelableExtra("contact");
        assertEquals(Long.valueOf(friendId), picked.getUserId());
        assertEquals("Friend Fox", picked.getContactName());
        assertTrue(activity.isFinishing());
    }
}
