/*
 * Shows a Mobile Vision CameraSource preview in a SurfaceView child, scaled to fill this view, and
 * starts the camera only when a start has been requested and the surface exists. Callers assign
 * cameraSource and set pendingStart to true. start() is then tried from surfaceCreated and from
 * every layout pass, so whichever comes last actually starts the camera. The inner callback tracks
 * whether the surface is ready, and stop() only stops the source, leaving it assigned.
 */
package com.talrerel.osmose.android.util.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

public class CameraSourcePreview extends ViewGroup {
    /**
     * Must be set before pendingStart is made true, because start() uses it whenever both flags
     * hold.
     */
    public CameraSource cameraSource;
    private SurfaceView surfaceView;
    /**
     * True between surfaceCreated and surfaceDestroyed, the only window in which the camera can be
     * attached to the holder.
     */
    private boolean surfaceReady;
    public boolean pendingStart;

    public CameraSourcePreview(final Context context) {
        super(context);
        initSurface();
    }

    public CameraSourcePreview(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initSurface();
    }

    public CameraSourcePreview(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initSurface();
    }

    private void initSurface() {
        pendingStart = false;
        surfaceReady = false;
        surfaceView = new SurfaceView(getContext());
        surfaceView.getHolder()
            .addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public final void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /**
     * Does nothing unless both flags are set. It clears pendingStart after a successful start, so
     * later layouts or surface recreations don't start the camera again. If start throws,
     * pendingStart stays set and the next layout or surface creation retries.
     */
    public final void start() throws IOException {
        if (pendingStart && surfaceReady) {
            cameraSource.start(surfaceView.getHolder());
            pendingStart = false;
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        Size size;
        int cameraWidth;
        int cameraHeight;
        // Falls back to 320x240 when no source is set or the source has not yet chosen a preview
        // size.
        if (cameraSource != null && (size = cameraSource.getPreviewSize()) != null) {
            cameraWidth = size.getWidth();
            cameraHeight = size.getHeight();
        } else {
            cameraWidth = 320;
            cameraHeight = 240;
        }
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
            default:
                Log.d("CameraSourcePreview", "isPortraitMode returning false by default");
        }
        // 1 is Configuration.ORIENTATION_PORTRAIT. In that orientation the camera width and height
        // are swapped before scaling.
        final boolean portraitMode = getResources().getConfiguration().orientation == 1;
        int previewWidth;
        int previewHeight;
        if (portraitMode) {
            previewWidth = cameraHeight;
            previewHeight = cameraWidth;
        } else {
            previewWidth = cameraWidth;
            previewHeight = cameraHeight;
        }
        final int containerWidth = right - left;
        final int containerHeight = bottom - top;
        // Fill the width first; if the scaled height is too short, fill the height instead
        int childWidth = containerWidth;
        // Example: a 1080x1920 container with a 640x480 preview in portrait gives previewWidth 480
        // and previewHeight 640. Filling the width yields 1080x1440, which is shorter than 1920,
        // so the child becomes 1440x1920 and extends past the right edge while keeping the aspect
        // ratio.
        int childHeight = (int) ((float) containerWidth / previewWidth * previewHeight);
        if (childHeight < containerHeight) {
            childWidth = (int) ((float) containerHeight / previewHeight * previewWidth);
            childHeight = containerHeight;
        }
        // Every child is placed at the top-left corner, so any overflow goes beyond the right or
        // bottom edge.
        for (int index = 0; index < getChildCount(); ++index) {
            getChildAt(index).layout(0, 0, childWidth, childHeight);
        }
        // Gives a start requested after surfaceCreated another chance at each layout pass.
        try {
            start();
        } catch (SecurityException se) {
            Log.e("CameraSourcePreview", "Do not have permission to start the camera", se);
        } catch (IOException e) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }
    }

    private final class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public final void surfaceCreated(final SurfaceHolder surface) {
            // Set before calling start() so a pending start can go ahead right away.
            surfaceReady = true;
            try {
                start();
            } catch (SecurityException se) {
                Log.e("CameraSourcePreview", "Do not have permission to start the camera", se);
            } catch (IOException e) {
                Log.e("CameraSourcePreview", "Could not start camera source.", e);
            }
        }

        @Override
        public final void surfaceDestroyed(final SurfaceHolder surface) {
            // The camera is not stopped here. Only later start attempts are blocked until the
            // surface comes back.
            surfaceReady = false;
        }

        @Override
        public final void surfaceChanged(final SurfaceHolder holder, final int format, final int width,
            final int height) {
        }
    }
}
