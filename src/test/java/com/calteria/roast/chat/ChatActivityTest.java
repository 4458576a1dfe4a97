/*
 * Drives the chat screen under Robolectric for a signed-in account with one friend. It checks that
 * sending a listed clip, recording with the hold-to-record button, retrying, deleting and playing
 * messages leave the expected rows in the local messages table. signIn resets everything before
 * each test, and open then starts the activity. rows reads the table through the open helper on a
 * worker, and awaitRows polls it until every row is sent. RecordingMicrophone takes the place of
 * MediaRecorder and ShadowMediaPlayer handles playback, so recording and playing finish without
 * hardware.
 */
package com.calteria.roast.chat;

import static com.calteria.roast.TestSupport.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.calteria.roast.AppDatabase;
import com.calteria.roast.R;
import com.calteria.roast.StubServer;
import com.calteria.roast.TestSupport;
import com.calteria.roast.api.ApiClient;
import com.calteria.roast.api.ApiInterface;
import com.calteria.roast.chat.audio.AudioPost;
import com.calteria.roast.chat.audio.AudioPostBar;
import com.calteria.roast.chat.message.Message;
import com.calteria.roast.common.state.ErrorCode;
import com.calteria.roast.contact.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Config shadow turns every MediaRecorder the activity makes into a RecordingMicrophone. Its
 * static silent flag outlives a test, so the test that sets it restores it in a finally.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingMicrophone.class)
public class ChatActivityTest {
    /**
     * All three are set afresh by signIn before every test, so no test sees another's contact,
     * client or database handle.
     */
    private ApiInterface api;
    private Contact friend;
    private AppDatabase database;

    /**
     * The database is reset before the instance is fetched, so rows left by an earlier test can
     * never satisfy awaitRows. The record permission is granted here so the recording tests can
     * use the microphone.
     */
    @Before
    public void signIn() throws Exception {
        TestSupport.resetDatabase();
        database = AppDatabase.Companion.getInstance(RuntimeEnvironment.getApplication());
        friend = StubServer.signInWithFriend();
        api = ApiClient.Companion.getInstance().getApiInterface();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the device's speaker: every sound the app plays lasts a tenth of a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /**
     * Passes the friend as the "contact" extra and drives the activity through create, start,
     * resume and visible. The connection is reported as up only afterwards, and every test opens
     * the screen through this method before sending.
     */
    private ChatActivity open() {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("contact", friend)).setup().visible().get();
        TestSupport.setOnline(true);
        return activity;
    }

    /** The stored messages as rows of message_id, audio_type and status. */
    private List<long[]> rows() throws Exception {
        // onWorker runs the read off the test thread and hands back its result.
        return onWorker(() -> {
            List<long[]> rows = new ArrayList<>();
            try (Cursor cursor = database.getOpenHelper().getReadableDatabase().query("SELECT message_id, audio_type, status FROM messages")) {
                while (cursor.moveToNext()) rows.add(new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)});
            }
            return rows;
        });
    }

    /**
     * Re-reads the table until it holds exactly count rows and all of them have STATUS_SENT, then
     * returns the last snapshot. For count 1, a single row still pending keeps the wait going. The
     * one-element array carries the snapshot out of the lambda, because a captured local must be
     * effectively final. A checked exception from rows is rethrown unchecked, since the wait
     * condition cannot throw it.
     */
    private List<long[]> awaitRows(int count) throws Exception {
        List<long[]>[] last = new List[1];
        TestSupport.waitFor(() -> {
            try {
                last[0] = rows();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return last[0].size() == count && last[0].stream().allMatch(r -> r[2] == Message.STATUS_SENT);
        });
        return last[0];
    }

    @Test
    public void aClipSentFromThePreviewBarEndsAsASentRowWithTheServersId() throws Exception {
        ChatActivity activity = open();
        // Takes the first clip the server lists for these arguments and binds it to the preview
        // bar, as a pick by the user would.
        AudioPost clip = api.listAudio("1|2", 0, 0, 1, 1, null, null).blockingGet().get(0);
        AudioPostBar bar = activity.findViewById(R.id.audioBar);
        bar.bindPost(clip);
        bar.findViewById(R.id.apbBSend).performClick();

        long[] row = awaitRows(1).get(0);
        // A positive message_id shows the server's id was stored with the sent row.
        assertTrue(row[0] > 0);
        assertEquals(Message.TYPE_AUDIO_POST, row[1]);
        assertEquals(Message.STATUS_SENT, row[2]);
        RecyclerView list = activity.findViewById(R.id.rvMessages);
        // The list must also show the sent message, not only the table.
        TestSupport.waitFor(() -> list.getChildCount() == 1);

        // playing it downloads the clip into the app's storage and plays it, then stop ends it
        TestSupport.waitFor(() -> list.getChildAt(0).findViewById(R.id.ibPlay).getVisibility() == View.VISIBLE);
        list.getChildAt(0).findViewById(R.id.ibPlay).performClick();
        // The stop button shows only after playback has begun, so reaching it proves the download
        // and play started.
        TestSupport.waitFor(() -> list.getChildAt(0).findViewById(R.id.ibStop).getVisibility() == View.VISIBLE);
        list.getChildAt(0).findViewById(R.id.ibStop).performClick();
        TestSupport.waitFor(() -> list.getChildAt(0).findViewById(R.id.ibPlay).getVisibility() == View.VISIBLE);
    }

    /**
     * Sends one touch event at x, with y fixed at 10 and no meta state, stamped with the current
     * uptime. The event is recycled after dispatch because obtain takes it from a pool.
     */
    private static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Presses and holds the record button until recording starts. */
    private View holdRecord(ChatActivity activity) {
        View record = activity.findViewById(R.id.cbIbRecord);
        touch(record, MotionEvent.ACTION_DOWN, 300);
        // idleFor moves the main looper's clock a second forward and runs the delayed work the
        // press posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return record;
    }

    @Test
    public void aReleasedRecordingIsUploadedAndASlidAwayOneIsNot() throws Exception {
        ChatActivity activity = open();
        View record = holdRecord(activity);
        // Thread.sleep gives work on other threads real time to run, which idleFor does not.
        Thread.sleep(300);
        // A move to x -2000 lies far left of the press point and slides the recording away, so no
        // row may be stored.
        touch(record, MotionEvent.ACTION_MOVE, -2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(500);
        assertEquals(0, rows().size());

        record = holdRecord(activity);
        Thread.sleep(300);
        // Lifting at the same x as the press sends the recording, which must end as a sent
        // recording row with a server id.
        touch(record, MotionEvent.ACTION_UP, 300);
        long[] row = awaitRows(1).get(0);
        assertEquals(Message.TYPE_RECORDING, row[1]);
        assertEquals(Message.STATUS_SENT, row[2]);
        assertTrue(row[0] > 0);
    }

    @Test
    public void aRecordingTheSystemCancelsOrThatHeardNothingIsDroppedAndTheNextIsSent() throws Exception {
        ChatActivity activity = open();
        View record = holdRecord(activity);
        // Recording hides the search field, and a system cancel brings it back at once, before any
        // looper idling.
        assertEquals(View.GONE, activity.findViewById(R.id.cbEtSearch).getVisibility());
        touch(record, MotionEvent.ACTION_CANCEL, 300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cbEtSearch).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // While silent, RecordingMicrophone writes nothing and its stop throws. The finally resets
        // the flag even if a step fails, so later recordings are never silent.
        RecordingMicrophone.silent = true;
        try {
            touch(holdRecord(activity), MotionEvent.ACTION_UP, 300);
            Thread.sleep(500);
        } finally {
            RecordingMicrophone.silent = false;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Neither the cancelled nor the empty recording may leave a row.
        assertEquals(0, rows().size());

        // A normal recording afterwards is still sent, which shows both failures left recording
        // usable.
        record = holdRecord(activity);
        Thread.sleep(300);
        touch(record, MotionEvent.ACTION_UP, 300);
        assertEquals(Message.TYPE_RECORDING, awaitRows(1).get(0)[1]);
    }

    /**
     * Builds an unsaved message from the friend with the given local id and status. Its image URL
     * is made by replacing the "/v1/" segment of StubServer.BASE with the media image path, so it
     * points at the same host. Callers insert it on a worker before opening the screen.
     */
    private Message storedMessage(String localId, int status) {
        Message message = new Message();
        message.setLocalId(localId);
        message.setUserId(friend.getUserId());
        message.setAudioImageUrl(StubServer.BASE.replace("/v1/", "/media/images/source/3.jpg"));
        message.setStatus(status);
        return message;
    }

    @Test
    public void deleteInAMessagesMenuRemovesThatMessageOnly() throws Exception {
        // Both failed messages are stored before the screen opens, so the list loads two items.
        onWorker(() -> database.messageDao().insert(storedMessage("first", Message.STATUS_FAILED)));
        onWorker(() -> database.messageDao().insert(storedMessage("second", Message.STATUS_FAILED)));
        ChatActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.rvMessages);
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        // A long press opens the item's menu; its first entry deletes only that message, leaving
        // one item and one row.
        list.getChildAt(0).findViewById(R.id.llRoot).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        assertEquals(1, rows().size());
    }

    @Test
    public void aMessageThatCannotBePlayedFailsAndPlaybackGoesOn() throws Exception {
        File recording = new File(RuntimeEnvironment.getApplication().getFilesDir(), "unreadable.aac");
        // The file exists, and ShadowMediaPlayer is told to throw an IOException whenever that
        // path is set as its data source.
        Files.write(recording.toPath(), new byte[]{1, 2, 3});
        ShadowMediaPlayer.addException(DataSource.toDataSource(recording.getAbsolutePath()), new IOException("unreadable"));
        Message message = storedMessage("recorded", Message.STATUS_SENT);
        message.setAudioType(Message.TYPE_RECORDING);
        message.setAudioPath(recording.getAbsolutePath());
        // The message also carries an upload URL, whose download the test expects to fail once the
        // local file is gone.
        message.setAudioUrl(StubServer.BASE.replace("/v1/", "/media/uploads/404.aac"));
        onWorker(() -> database.messageDao().insert(message));
        ChatActivity activity = open();
        // ViewModelProviders.of(activity) returns the activity's own view model, so getPlayerState
        // is the state the screen updates.
        ChatViewModel model = ViewModelProviders.of(activity).get(ChatViewModel.class);
        RecyclerView list = activity.findViewById(R.id.rvMessages);
        TestSupport.waitFor(() -> list.getChildCount() == 1);

        // the local file cannot be read, then, once it is gone, its download fails
        list.getChildAt(0).findViewById(R.id.ibPlay).performClick();
        // Blocks until the player state reports UNKNOWN_ERROR, the result for an unreadable local
        // file.
        TestSupport.await(model.getPlayerState(), state -> state.getErrorCode() == ErrorCode.UNKNOWN_ERROR);
        // Deleting the file makes the next press take the download path, which must end in
        // REQUEST_FAILED instead.
        recording.delete();
        list.getChildAt(0).findViewById(R.id.ibPlay).performClick();
        TestSupport.await(model.getPlayerState(), state -> state.getErrorCode() == ErrorCode.REQUEST_FAILED);
    }

    @Test
    public void retryResendsAFailedMessage() throws Exception {
        Message failed = storedMessage("local-failed", Message.STATUS_FAILED);
        // An audio id, title and URL give the resend a clip to send.
        failed.setAudioId(3);
        failed.setAudioTitle("Party horn");
        failed.setAudioUrl(StubServer.BASE.replace("/v1/", "/media/audio/3.wav"));
        onWorker(() -> database.messageDao().insert(failed));
        ChatActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.rvMessages);
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        View retry = list.getChildAt(0).findViewById(R.id.ibRetry);
        // The retry button shows for a stored failed message, and pressing it must turn the same
        // single row into a sent one with a positive id.
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();

        long[] row = awaitRows(1).get(0);
        assertTrue(row[0] > 0);
        assertEquals(Message.STATUS_SENT, row[2]);
    }
}
