package org.talvelix;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Robolectric's CameraManager, also able to hold the opens back until the test delivers them, as
 * a slow camera does, or to refuse them at once.
 */
@Implements(CameraManager.class)
public class SlowCameraShadow extends ShadowCameraManager {
    boolean slow;
    boolean refuse;
    final List<Runnable> held = new ArrayList<>();

    @Implementation(minSdk = 35, maxSdk = 35)
    @Override
    protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback,
            Executor executor, int uid, int oomScoreOffset, int rotationOverride) {
        if (refuse) {
            throw new IllegalArgumentException("camera refused");
        }
        if (slow) {
            held.add(() -> super.openCameraDeviceUserAsync(cameraId, callback, executor, uid, oomScoreOffset,
                    rotationOverride));
            return null;
        }
        return super.openCameraDeviceUserAsync(cameraId, callback, executor, uid, oomScoreOffset, rotationOverride);
    }
}
