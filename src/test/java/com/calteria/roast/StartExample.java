/*
 * Runs the app's first screen end to end and writes a PNG and a list of the visible texts for a
 * person to inspect; nothing is asserted. Native graphics mode makes draw() render real pixels
 * into the bitmap. The launched class is resolved by name, so whichever screen the launcher picks
 * is the one captured.
 */
package com.calteria.roast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calteria.roast.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the launcher activity under Robolectric against the stub
 * server, follows it to the screen it opens, saves that screen to target/start-screen.png and
 * prints its visible texts. Not part of the test run (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        StubServer.start();
        // Marking the client as connected lets requests go out; with it off, ApiClientTest shows
        // calls failing as NO_INTERNET.
        ApiClient.Companion.getInstance().setConnected(true);
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // visible() attaches the window, so the decor view is laid out with a real width and
        // height before it is drawn.
        Activity screen = Robolectric.buildActivity(type, next).setup().visible().get();
        // Runs pending main-thread work, such as results posted by background loads, so the
        // captured screen shows them.
        TestSupport.idle();

        View root = screen.getWindow().getDecorView();
        // The size comes from the laid-out decor view; createBitmap throws if the width or height
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory of the run, and the stream
        // throws if the target folder does not exist.
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + type.getSimpleName() + ", saved to " + file.getPath());
        printTexts(root);
    }

    /**
     * Walks the view tree depth first, printing texts in drawing order and skipping hidden
     * subtrees entirely.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        // Only non-empty texts that are at least partly on screen are printed;
        // getGlobalVisibleRect returns false for views that are clipped away completely.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
