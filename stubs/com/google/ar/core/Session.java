// Stand-in for ARCore's Session (com.google.ar:core, a device SDK not served here): once resumed it tracks one horizontal floor plane 1.4 m below the camera's start; setCameraPose moves the device's camera.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;

import java.util.Collection;
import java.util.Collections;

public class Session {
    private final Plane floor = new Plane(new Pose(new float[]{0f, -1.4f, -1f}, new float[]{0f, 0f, 0f, 1f}));
    private static Pose cameraPose = new Pose(new float[]{0f, 0f, 0f}, new float[]{0f, 0f, 0f, 1f});
    private boolean resumed;

    public Session(Context context) {
    }

    public boolean isSupported(Config config) {
        // Any config counts as supported here.
        return true;
    }

    public void configure(Config config) {
    }

    public void resume() throws CameraNotAvailableException {
        // Never throws here, and opens no camera.
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void setCameraTextureName(int textureId) {
    }

    /** The camera tracks while the session is resumed. */
    public Frame update() throws CameraNotAvailableException {
        // Works while paused, giving a PAUSED camera, where ARCore throws SessionPausedException.
        return new Frame(new Camera(cameraPose, resumed ? TrackingState.TRACKING : TrackingState.PAUSED), floor);
    }

    @SuppressWarnings("unchecked")
    public <T> Collection<T> getAllTrackables(Class<T> filterType) {
        return filterType == Plane.class && resumed ? (Collection<T>) Collections.singletonList(floor) : Collections.<T>emptyList();
    }

    /** Not in ARCore: where the device's camera is now, in world space (metres); one device, so shared by every session. */
    public static void setCameraPose(Pose pose) {
        cameraPose = pose;
    }
}
