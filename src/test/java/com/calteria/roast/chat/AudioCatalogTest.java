/*
 * Drives the chat screen's clip catalog against the server. Each test signs in with a friend
 * contact, opens ChatActivity for that friend, reports the network as online and taps the audio
 * button that shows the catalog pager. The helpers find the fragment of the current tab through
 * its catalog_id argument, and then its list. Checks therefore read counts and rows from the real
 * adapters, waiting with waitFor while loads finish.
 */
package com.calteria.roast.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calteria.roast.R;
import com.calteria.roast.StubServer;
import com.calteria.roast.TestSupport;
import com.calteria.roast.api.ApiClient;
import com.calteria.roast.chat.audio.AudioPost;
import com.calteria.roast.chat.audio.AudioPostBar;
import com.calteria.roast.chat.audio.AudioPostFragment;
import com.calteria.roast.chat.audio.AudioPostViewModel;
import com.calteria.roast.contact.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioCatalogTest {
    private ChatActivity activity;

    @Before
    public void openChat() throws Exception {
        TestSupport.resetDatabase();
        Contact friend = StubServer.signInWithFriend();
        // Gives every media source a 100 ms duration and no preparation delay, so playback can be
        // prepared without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The contact extra carries the friend the chat is opened with.
        activity = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("contact", friend)).setup().visible().get();
        // Called after setup so the network callbacks the activity registered are among those that
        // receive onAvailable.
        TestSupport.setOnline(true);
        // This click is what shows the catalog pager checked by the tests.
        activity.findViewById(R.id.cbIbAudio).performClick();
    }

    /** The pager's current tab, once its page is there. */
    private Fragment currentFragment() {
        ViewPager pager = activity.findViewById(R.id.vpAudioCatalog);
        // Tab pages carry catalog_id = 200 + position, so position 1 matches catalog 201; only
        // fragments whose view has been created count.
        return activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getView() != null && f.getArguments().getInt("catalog_id") == 200 + pager.getCurrentItem())
                .findFirst().orElse(null);
    }

    /** The catalog list of the pager's current tab, once its page is there. */
    private RecyclerView currentTab() {
        Fragment tab = currentFragment();
        return tab == null ? null : tab.getView().findViewById(R.id.rvAudioPost);
    }

    private int shownItems() {
        RecyclerView tab = currentTab();
        // -1 means there is no tab page or adapter yet, which keeps waitFor polling rather than
        // matching a count.
        return tab == null || tab.getAdapter() == null ? -1 : tab.getAdapter().getItemCount();
    }

    @Test
    public void aGroupTabListsItsClipsAndPagesOn() throws Exception {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vpAudioCatalog).getVisibility());
        // The pager opens at position 1; position 0 is the history tab that the last test switches
        // to.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.vpAudioCatalog)).getCurrentItem());
        // group 1 holds 56 clips: a first page of 50, then the older ones
        TestSupport.waitFor(() -> shownItems() == 56);
        RecyclerView tab = currentTab();
        // Rows are laid out only after the adapter fills, so a second wait comes before the first
        // child is read.
        TestSupport.waitFor(() -> tab.getChildCount() > 0);
        assertEquals("Party cheer 72", ((TextView) tab.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());

        // a second pull to refresh while the first one loads still ends loading
        AudioPostFragment fragment = (AudioPostFragment) currentFragment();
        fragment.onRefresh();
        fragment.onRefresh();
        AudioPostViewModel model = ViewModelProviders.of(fragment).get(AudioPostViewModel.class);
        // Waits for a successful refresh state; if the second refresh left loading on, this wait
        // would time out.
        TestSupport.await(model.getRefreshState(), state -> state.isSuccess());
    }

    @Test
    public void aSearchListsTheMatchingTitles() throws Exception {
        EditText search = activity.findViewById(R.id.cbEtSearch);
        search.requestFocus();
        search.setText("laugh");
        RecyclerView results = activity.findViewById(R.id.rvSearchResult);
        // Both the adapter count and the laid-out rows must reach 3, so the loop reads real row
        // views.
        TestSupport.waitFor(() -> results.getAdapter().getItemCount() == 3 && results.getChildCount() == 3);
        for (int i = 0; i < results.getChildCount(); i++) {
            String title = ((TextView) results.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString();
            assertTrue(title, title.toLowerCase().contains("laugh"));
        }
        // A term with no hits empties the list and shows the hint, with the term formatted into
        // the no-result string.
        search.setText("nothing like this");
        TextView hint = activity.findViewById(R.id.tvSearchResultHint);
        TestSupport.waitFor(() -> results.getAdapter().getItemCount() == 0 && hint.getVisibility() == View.VISIBLE
                && hint.getText().toString().equals(activity.getString(R.string.chatbar_search_no_result, "nothing like this")));
    }

    @Test
    public void aSentClipShowsInTheHistoryTab() throws Exception {
        // One clip is listed straight from the API with the filter off, so the bar has a real post
        // to send.
        AudioPost clip = ApiClient.Companion.getInstance().getApiInterface().listAudio("1|2", 0, 0, 3, 1, null, null).blockingGet().get(0);
        AudioPostBar bar = activity.findViewById(R.id.audioBar);
        // Binding gives the bar the post that its send button sends.
        bar.bindPost(clip);
        View send = bar.findViewById(R.id.apbBSend);
        // a press that a parent takes away gives the button back its size
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL}) {
            // A touch at (5, 5) inside the button, first down and then cancel; the cancel is what
            // a parent taking over the gesture delivers.
            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0);
            send.dispatchTouchEvent(event);
            event.recycle();
            // Advancing the looper a second lets any press animation finish before the next event
            // and before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // A scale back at 1 means the cancel undid the press effect.
        assertEquals(1f, send.getScaleX(), 0.001f);
        send.performClick();

        ((ViewPager) activity.findViewById(R.id.vpAudioCatalog)).setCurrentItem(0, false);
        // Position 0 is the history tab; it must show exactly the one clip just sent.
        TestSupport.waitFor(() -> shownItems() == 1 && currentTab().getChildCount() == 1);
        assertEquals(clip.getTitle(), ((TextView) currentTab().getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
    }
}
