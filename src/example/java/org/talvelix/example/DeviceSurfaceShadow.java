/*
 * The device's part of a SurfaceView, which Robolectric never gives a valid surface: attaching
 * the view creates a surface, calls surfaceCreated and then surfaceChanged at the size set by
 * setFixedSize (the view's own size when none was set), as a device does; detaching it calls
 * surfaceDestroyed and releases the surface.
 */
package org.talvelix.example;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class DeviceSurfaceShadow extends ShadowSurfaceView {
    @RealObject
    private SurfaceView surfaceView;
    private final DeviceHolder holder = new DeviceHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        holder.create();
    }

    @Implementation
    protected void onDetachedFromWindow() {
        holder.destroy();
    }

    private class DeviceHolder extends FakeSurfaceHolder {
        private Surface surface = new Surface();
        private int fixedWidth;
        private int fixedHeight;

        void create() {
            surface = new Surface(new SurfaceTexture(0));
            for (Callback callback : new ArrayList<>(getCallbacks())) {
                callback.surfaceCreated(this);
            }
            int width = fixedWidth > 0 ? fixedWidth : surfaceView.getWidth();
            int height = fixedHeight > 0 ? fixedHeight : surfaceView.getHeight();
            for (Callback callback : new ArrayList<>(getCallbacks())) {
                callback.surfaceChanged(this, PixelFormat.OPAQUE, width, height);
            }
        }

        void destroy() {
            for (Callback callback : new ArrayList<>(getCallbacks())) {
                callback.surfaceDestroyed(this);
            }
            surface.release();
        }

        @Override
        public void setFixedSize(int width, int height) {
            fixedWidth = width;
            fixedHeight = height;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
