/*
 * Checks where LaunchActivity routes: to the intro when no user is saved and to the chat history
 * when one is. launch() builds the launcher, takes the intent it started and builds that screen
 * from the same intent, so the second screen gets whatever extras the launcher passed.
 */
package com.calteria.roast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calteria.roast.chat.history.ChatHistoryActivity;
import com.calteria.roast.intro.IntroActivity;
import com.calteria.roast.intro.auth.AuthUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /** Launches the launcher and starts the screen it routes to. */
    private Activity launch() {
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Robolectric records started activities instead of running them; this takes the next
        // recorded intent.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // Any target other than IntroActivity is built as the chat history, and the class
        // assertions in the test then catch a wrong route.
        Class<? extends Activity> type = next.getComponent().getClassName().equals(IntroActivity.class.getName())
                ? IntroActivity.class : ChatHistoryActivity.class;
        // destroyed at once: a chat history left open would relaunch the app on a later test's sign-out
        return Robolectric.buildActivity(type, next).setup().pause().stop().destroy().get();
    }

    @Test
    public void signedOutShowsTheIntroAndSignedInTheChatHistory() throws Exception {
        // With both the database and the session cleared, the launcher sees no saved user.
        TestSupport.resetDatabase();
        AppData.INSTANCE.clearSession();
        Activity intro = launch();
        assertEquals(IntroActivity.class, intro.getClass());
        assertNotNull(intro.findViewById(R.id.viewPager));

        // Saving an AuthUser through AppData is what makes the next launch go to the chat history.
        AppData.INSTANCE.saveAuthUser(new AuthUser(7, "ak7", "Ann", 4915550001L, "+4915550001", "15550001", "49", null, "refresh", "token"));
        Activity history = launch();
        assertEquals(ChatHistoryActivity.class, history.getClass());
        assertNotNull(history.findViewById(R.id.rvChatHistory));
    }
}
