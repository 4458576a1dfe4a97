/*
 * Calls the real API interface against the server process. Before each test it signs in with a
 * token string carrying country code and national number, saves the user as the app does and
 * resets the clients. Tests then call endpoints and check the decoded models. Later tests cover
 * token refresh through the client's retry path and the mapping of failures to ErrorCode values in
 * NetworkState and ViewState.
 */
package com.calteria.roast.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calteria.roast.AppData;
import com.calteria.roast.StubServer;
import com.calteria.roast.chat.audio.AudioPost;
import com.calteria.roast.chat.message.Message;
import com.calteria.roast.common.state.ErrorCode;
import com.calteria.roast.common.state.NetworkState;
import com.calteria.roast.common.state.ViewState;
import com.calteria.roast.contact.Contact;
import com.calteria.roast.intro.auth.AuthEvents;
import com.calteria.roast.intro.auth.AuthUser;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private ApiInterface api;
    private AuthUser user;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once per class; StubServer.start ignores repeat calls, so all classes in one run
        // share the process.
        StubServer.start();
    }

    @Before
    public void signIn() {
        ApiClient client = ApiClient.Companion.getInstance();
        client.setConnected(true);
        api = client.getApiInterface();
        // "accountkit|49|15550001" signs in the user checked below: 49 and 15550001 join into the
        // number 4915550001.
        user = api.loginWithAccessToken(null, "accountkit|49|15550001").blockingGet();
        AppData.INSTANCE.saveAuthUser(user);
        client.resetClients();
    }

    @Test
    public void usersAndVersionComeFromTheServer() {
        assertEquals(4915550001L, user.getNumber());
        assertEquals("15550001", user.getNumberNational());
        // 5 is the version code StubServer passes to the server at start.
        assertEquals(5, (int) api.checkVersion("android").blockingGet());

        AuthUser friend = api.loginWithAccessToken(null, "accountkit|49|15550002").blockingGet();
        // Only 4915550002 has signed in, so only one of the two numbers comes back, carrying the
        // friend's user id.
        List<Contact> found = api.findUsers(Arrays.asList(4915550002L, 4915550099L)).blockingGet();
        assertEquals(1, found.size());
        assertEquals(Long.valueOf(friend.getId()), found.get(0).getUserId());
        assertFalse(found.get(0).isBlocked());

        // Blocking and then unblocking shows that findUsers reports the block flag the server
        // holds at the time of each call.
        api.blockUser(friend.getId()).blockingAwait();
        assertTrue(api.findUsers(Arrays.asList(4915550002L)).blockingGet().get(0).isBlocked());
        api.unblockUser(friend.getId()).blockingAwait();
        assertFalse(api.findUsers(Arrays.asList(4915550002L)).blockingGet().get(0).isBlocked());

        // Only checks that the server answers with a positive value.
        assertTrue(api.registerDevice(user.getId(), null, 1, 35, 3, 1, "token").blockingGet() > 0);
    }

    @Test
    public void clipsArePagedAndSearched() throws Exception {
        // group 2 holds clips 5 to 8; clip 8 is family-filtered
        List<AudioPost> page = api.listAudio("1|2", 1, 0, 2, 2, null, null).blockingGet();
        // The second argument is 1 here and 0 in the last call, and only the last call returns
        // clip 8. So the filter is on here, and the newest remaining clips come first: 7, then 6.
        assertEquals(Arrays.asList(7L, 6L), ids(page));
        // Passing 6 as the sixth argument lists clips older than 6, which leaves only 5.
        assertEquals(Arrays.asList(5L), ids(api.listAudio("1|2", 1, 0, 2, 2, 6L, null).blockingGet()));
        // With the filter off and 7 as the last argument, the clips newer than 7 are listed, which
        // is only clip 8.
        assertEquals(Arrays.asList(8L), ids(api.listAudio("1|2", 0, 0, 2, 2, null, 7L).blockingGet()));

        // Every hit's title must contain the term, compared in lower case; an empty result passes
        // too.
        for (AudioPost post : api.searchAudio("1|2", 0, 0, 15, "laugh").blockingFirst()) {
            assertTrue(post.getTitle().toLowerCase().contains("laugh"));
        }
        // The first listed clip is fetched through the separate download client, using its audio
        // URL exactly as the list returned it.
        ResponseBody file = DownloadClient.Companion.getInstance().getDownloadInterface()
                .downloadFile(page.get(0).getAudioUrl()).execute().body();
        // WAV files start with the four ASCII bytes "RIFF", so this shows that real audio data
        // came back.
        assertEquals("RIFF", new String(file.bytes(), 0, 4));
    }

    @Test
    public void messagesAreSentAndMarkedRead() {
        AuthUser friend = api.loginWithAccessToken(null, "accountkit|49|15550002").blockingGet();
        // The reply echoes the local id, which ties the stored message to the one that was queued.
        Message clip = api.sendMessage(friend.getId(), "local-1", 7).blockingFirst();
        assertTrue(clip.getMessageId() > 0);
        assertEquals("local-1", clip.getLocalId());
        assertEquals(Message.STATUS_SENT, clip.getStatus());
        // The message's audio URL points at the file of clip 7.
        assertTrue(clip.getAudioUrl().endsWith("/media/audio/7.wav"));

        // The upload is built by hand: a file part named userAudioFile, plus plain text parts for
        // the receiver id and the local id.
        MultipartBody.Part audio = MultipartBody.Part.createFormData("userAudioFile", "r.aac",
                RequestBody.create(MultipartBody.FORM, new byte[]{1, 2, 3, 4, 5}));
        Message recording = api.sendAudioMessage(audio, RequestBody.create(MultipartBody.FORM, String.valueOf(friend.getId())),
                RequestBody.create(MultipartBody.FORM, "local-2")).blockingFirst();
        assertEquals(Message.TYPE_RECORDING, recording.getAudioType());
        // The reported size is the byte count of the uploaded part, 5 here.
        assertEquals(5, recording.getAudioSize());
        assertEquals("local-2", recording.getLocalId());

        // Passes when the server accepts the call; blockingAwait throws on an error.
        api.markMessageAsRead(clip.getMessageId()).blockingAwait();
    }

    @Test
    public void anOutdatedTokenIsRefreshedAndTheCallRetried() throws Exception {
        // another client refreshes the token, so the one the app holds is outdated
        Request refresh = new Request.Builder().url(StubServer.BASE + "auth/token").post(new FormBody.Builder()
                .add("userId", String.valueOf(user.getId())).add("refreshToken", user.getRefreshToken()).build()).build();
        // Refreshing through a plain OkHttpClient changes the token on the server while the app's
        // client still holds the old one.
        assertEquals(200, new OkHttpClient().newCall(refresh).execute().code());

        // The call still returns 5: the app's client was rejected, refreshed its token and
        // retried.
        assertEquals(5, (int) api.checkVersion("android").blockingGet());
        // The refresh saved a new token for the app user, which differs from the token it signed
        // in with.
        assertNotEquals(user.getToken(), AppData.INSTANCE.getAuthUser().getToken());
    }

    @Test
    public void aRefusedRefreshPostsLoginState() {
        // A token the server rejects, paired with a refresh token it refuses, makes the refresh
        // path fail.
        user.setToken("outdated");
        user.setRefreshToken("refused");
        AppData.INSTANCE.saveAuthUser(user);
        ApiClient.Companion.getInstance().resetClients();
        List<Object> events = new ArrayList<>();
        // Collects every event posted to the app's bus during the call below.
        AppData.INSTANCE.getEventBus().toObservable().subscribe(events::add);

        try {
            api.checkVersion("android").blockingGet();
            fail();
        } catch (HttpException e) {
            assertEquals(401, e.code());
        }
        // Exactly one event: the failed refresh posts LoginState once, and the 401 still reaches
        // the caller.
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof AuthEvents.LoginState);
    }

    @Test
    public void failuresMapToErrorCodes() {
        // With the client marked offline, the failed call is mapped by NetworkState to
        // NO_INTERNET.
        ApiClient.Companion.getInstance().setConnected(false);
        NetworkState<Integer> state = api.checkVersion("android").map(v -> NetworkState.factory.success(v, false))
                .onErrorReturn(e -> NetworkState.factory.error(e)).blockingGet();
        assertEquals(ErrorCode.NO_INTERNET, state.getErrorCode());
        // ViewState maps NoInternetException the same way; its second argument is null here.
        assertEquals(ErrorCode.NO_INTERNET, ViewState.factory.error(new NoInternetException("offline"), null).getErrorCode());
        // The HttpExceptions are built from error responses directly, so no server is involved:
        // 500 maps to SERVER_ERROR and 404 to REQUEST_FAILED.
        HttpException serverError = new HttpException(Response.error(500, ResponseBody.create(MediaType.get("text/plain"), "")));
        HttpException notFound = new HttpException(Response.error(404, ResponseBody.create(MediaType.get("text/plain"), "")));
        assertEquals(ErrorCode.SERVER_ERROR, NetworkState.factory.error(serverError).getErrorCode());
        assertEquals(ErrorCode.REQUEST_FAILED, ViewState.factory.error(notFound, null).getErrorCode());
    }

    private static List<Long> ids(List<AudioPost> posts) {
        List<Long> ids = new ArrayList<>();
        for (AudioPost post : posts) ids.add(post.getAudioId());
        return ids;
    }
}
