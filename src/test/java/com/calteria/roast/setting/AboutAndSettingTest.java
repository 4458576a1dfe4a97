package com.calteria.roast.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LiveData;

import com.calteria.roast.AppData;
import com.calteria.roast.R;
import com.calteria.roast.StubServer;
import com.calteria.roast.TestSupport;
import com.calteria.roast.about.AboutActivity;
import com.calteria.roast.chat.ChatViewModel;
import com.calteria.roast.chat.audio.AudioPost;
import com.calteria.roast.common.state.ViewState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutAndSettingTest {

    @Before
    public void signIn() throws Exception {
        StubServer.signInWithFriend();
    }

    @Test
    public void theUpdateCheckReportsAnUpdateWhenTheServersVersionIsAboveTheApps() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().visible().get();
        TestSupport.setOnline(true);
        TextView info = about.findViewById(R.id.tvUpdateInfo);
        TestSupport.waitFor(() -> info.getText().length() > 0);
        assertEquals(about.getString(R.string.about_update_available), info.getText().toString());
    }

    private static CheckedTextView row(SettingActivity settings, int index) {
        return (CheckedTextView) ((LinearLayout) settings.findViewById(R.id.llSettings)).getChildAt(index);
    }

    @Test
    public void aChangedClipLanguageIsWhatTheNextClipRequestSends() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // rows: header, clip languages 1 and 2, header, family filter, header, app languages
        assertTrue(row(settings, 1).isChecked() && row(settings, 2).isChecked());
        row(settings, 1).performClick();
        assertFalse(row(settings, 1).isChecked());
        assertEquals("2", AppData.INSTANCE.getSetting().getAudioLanguages());

        ChatViewModel chat = new ChatViewModel((Application) RuntimeEnvironment.getApplication(), 1L);
        LiveData<ViewState<List<AudioPost>>> results = chat.getSearchResults();
        // the chat screen observes the results from its start, before anything is typed
        Thread.sleep(500);
        chat.searchAudioPosts("party");
        ViewState<List<AudioPost>> found = TestSupport.await(results, s -> s.isSuccess() && !s.getData().isEmpty());
        for (AudioPost post : found.getData()) assertEquals(2, post.getLanguageId());
        AppData.INSTANCE.getSetting().setAudioLanguages("1|2");
    }

    @Test
    public void aChangedAppLanguageReturnsRestartApp() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        row(settings, 7).performClick();
        assertEquals("hi", AppData.INSTANCE.getSelectedLanguage());
        settings.onBackPressed();
        ShadowActivity shadow = shadowOf(settings);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("restart_app", false));
        AppData.INSTANCE.sharedPref().setAppLanguage("en");
    }
}
