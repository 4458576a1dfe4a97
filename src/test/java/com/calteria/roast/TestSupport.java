/*
 * Shared test helpers built around two threads: one background worker for blocking database work,
 * and Robolectric's main looper, which the helpers advance by hand through idle(). waitFor polls a
 * condition while idling the looper. await, setOnline and snackbarText rely on waitFor or idle()
 * so that main-thread callbacks run before results are read. resetDatabase reaches the AppDatabase
 * singleton through reflection.
 */
package com.calteria.roast;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Helpers shared by the tests: background database work, waiting for LiveData, fresh singletons. */
public final class TestSupport {
    /**
     * A single thread serves every test, so database work runs in the order it was submitted.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private TestSupport() {
    }

    /** Runs database work off the main thread, as Room requires, and returns its result. */
    public static <T> T onWorker(Callable<T> work) throws Exception {
        // Waits at most ten seconds. A timeout throws TimeoutException, and an exception thrown by
        // the work comes back wrapped in ExecutionException.
        return WORKER.submit(work).get(10, TimeUnit.SECONDS);
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the predicate holds, or fails after ten seconds. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any idling, so a condition that already holds returns at
        // once.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            // The short sleep lets background threads such as the worker or network calls make
            // progress between idles.
            Thread.sleep(10);
        }
    }

    /** Observes the LiveData until a value matches the predicate, and returns it. */
    public static <T> T await(LiveData<T> liveData, Predicate<T> matches) throws InterruptedException {
        // A one-slot array lets the lambda keep the latest value, because a lambda can only
        // capture effectively final locals.
        Object[] last = new Object[1];
        Observer<T> observer = value -> last[0] = value;
        liveData.observeForever(observer);
        try {
            // A null value never matches, so a LiveData that starts empty is waited past; the cast
            // holds because only the observer of type T writes the slot.
            waitFor(() -> last[0] != null && matches.test((T) last[0]));
            return (T) last[0];
        } finally {
            // Removing the observer in finally stops a forever observer from outliving the call,
            // even when waitFor times out.
            liveData.removeObserver(observer);
        }
    }

    /** Tells the app's network callbacks that a Wi-Fi network is there, or that it is gone. */
    public static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is the Network object passed to the callbacks below.
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Going offline maps the network to null capabilities instead of Wi-Fi.
        shadowOf(manager).setNetworkCapabilities(network, online ? capabilities : null);
        // Each callback registered with the connectivity manager is called by hand with the
        // matching onAvailable or onLost.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (online) callback.onAvailable(network); else callback.onLost(network);
        }
        // Lets main-thread work posted by those callbacks run before the caller checks state.
        idle();
    }

    /** The text of the snackbar the activity shows, or "" when none shows. */
    public static String snackbarText(android.app.Activity activity) {
        // Idling first lets a pending snackbar be attached before the lookup.
        idle();
        // Searches the whole window for the Material library's snackbar text id; with no snackbar
        // the view is absent and "" is returned.
        android.view.View text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? "" : ((android.widget.TextView) text).getText().toString();
    }

    /** Drops the process-wide database so each test opens its own. */
    public static void resetDatabase() throws Exception {
        // The field is private to AppDatabase, hence the reflection; renaming it there breaks
        // every test that resets the database.
        Field field = AppDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        AppDatabase database = (AppDatabase) field.get(null);
        // The old database is closed before the field is cleared, so the next getInstance opens a
        // new one rather than reusing it.
        if (database != null) database.close();
        field.set(null, null);
    }
}
