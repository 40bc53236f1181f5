package org.talvelix;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Robolectric's MediaRecorder, also keeping the orientation hint and the encoder level that it
 * drops, and able to fail stop as a recorder does that has written no frame yet.
 */
@Implements(MediaRecorder.class)
public class RecorderShadow extends ShadowMediaRecorder {
    private static final String ROTATION = "video-param-rotation-angle-degrees=";
    private static final String LEVEL = "video-param-encoder-level=";
    static RecorderShadow latest;
    int orientationHint = -1;
    int level = -1;
    boolean failStop;

    @Implementation
    protected void setParameter(String nameValuePair) {
        latest = this;
        if (nameValuePair.startsWith(ROTATION)) {
            orientationHint = Integer.parseInt(nameValuePair.substring(ROTATION.length()));
        } else if (nameValuePair.startsWith(LEVEL)) {
            level = Integer.parseInt(nameValuePair.substring(LEVEL.length()));
        }
    }

    @Implementation
    @Override
    protected void stop() {
        if (failStop) {
            throw new RuntimeException("stop failed.");
        }
        super.stop();
    }
}
