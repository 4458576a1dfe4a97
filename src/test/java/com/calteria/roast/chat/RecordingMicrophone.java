/*
 * Replaces MediaRecorder through the Config shadows of ChatActivityTest. A started recording
 * leaves an eight-byte file that reports a two-second duration, while with silent set, start
 * writes nothing and stop throws.
 */
package com.calteria.roast.chat;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's microphone for a test: a started recording writes a small file of two seconds. A
 * silent one writes nothing, and stopping it throws, as a device's recorder does.
 */
@Implements(MediaRecorder.class)
public class RecordingMicrophone extends ShadowMediaRecorder {
    /**
     * Static, so it reaches every recorder the running test creates.
     */
    static boolean silent;

    @Override
    @Implementation
    protected void stop() {
        if (silent) throw new RuntimeException("stop failed: no audio was recorded");
        super.stop();
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        if (silent) return;
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Registers 2000 ms as the duration for the output path, so a MediaMetadataRetriever
        // reading the file reports two seconds.
        ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
    }
}
