/*
 * Runs the API server as a child Java process shared by every test in the JVM. start() checks the
 * static process field, so repeated calls from @BeforeClass hooks and helpers launch the server
 * only once. signInWithFriend() builds on start() to create two server users and save one of them
 * as the app's session.
 */
package com.calteria.roast;

import com.calteria.roast.api.ApiClient;
import com.calteria.roast.api.ApiInterface;
import com.calteria.roast.contact.Contact;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Starts stubs/api-server once per test run, on the port the build reserved (stub.port), which is
 * where the api.base.url setting of the tests points. Its version code is 5.
 */
public final class StubServer {
    public static final String BASE = System.getProperty("api.base.url");
    private static Process process;

    private StubServer() {
    }

    public static synchronized void start() throws Exception {
        // Later calls return at once, and the synchronized method keeps two threads from both
        // launching a process.
        if (process != null) return;
        // Uses the java binary of the JVM running the tests, which launches the .java source file
        // directly.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The arguments are the port the build reserved and the version code the server reports,
        // 5, which ApiClientTest checks through checkVersion.
        process = new ProcessBuilder(java, "stubs/api-server/ApiServer.java", System.getProperty("stub.port"), "5")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        // Blocks until the first output line arrives. End of stream, or any line not starting with
        // "listening", counts as a failed start, and the exception message carries that line.
        if (line == null || !line.startsWith("listening")) throw new IllegalStateException("stub server: " + line);
        // Stops the child when the test JVM exits; nothing else here stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Keeps reading the merged output so the child never stalls on a full pipe; as a daemon
        // thread it does not keep the JVM alive.
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
    }

    /**
     * Starts the stub, connects the app's API client and signs in as the stub's user of
     * +49 1512 3456700, saved as the app saves it. Returns the contact of +49 1512 3456701, also a user.
     */
    public static Contact signInWithFriend() throws Exception {
        start();
        ApiClient client = ApiClient.Companion.getInstance();
        client.setConnected(true);
        ApiInterface api = client.getApiInterface();
        Contact friend = new Contact();
        friend.setContactName("Friend Fox");
        friend.setUserNumber(4915123456701L);
        friend.setUserNumberNational("15123456701");
        // The friend's login is used only to get its server user id; its session is not saved.
        friend.setUserId(api.loginWithAccessToken(null, "accountkit|49|15123456701").blockingGet().getId());
        // This login is saved through AppData as a real sign-in would be, making this user the one
        // the app's requests are made as.
        AppData.INSTANCE.saveAuthUser(api.loginWithAccessToken(null, "accountkit|49|15123456700").blockingGet());
        // Comes after the save, the same order the tests use whenever the saved user changes.
        client.resetClients();
        return friend;
    }
}
