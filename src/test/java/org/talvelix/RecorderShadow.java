package org.talvelix;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Robolectric's MediaRecorder, also keeping the orientation hint that it drops. */
@Implements(MediaRecorder.class)
public class RecorderShadow extends ShadowMediaRecorder {
    private static final String ROTATION = "video-param-rotation-angle-degrees=";
    static RecorderShadow latest;
    int orientationHint = -1;

    @Implementation
    protected void setParameter(String nameValuePair) {
        latest = this;
        if (nameValuePair.startsWith(ROTATION)) {
            orientationHint = Integer.parseInt(nameValuePair.substring(ROTATION.length()));
        }
    }
}
