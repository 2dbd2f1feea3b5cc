// Stand-in for ARCore's LightEstimate (com.google.ar:core, a device SDK not served here): a mid-grey scene while the camera tracks.
package com.google.ar.core;

public class LightEstimate {
    private final boolean valid;

    LightEstimate(boolean valid) {
        this.valid = valid;
    }

    public State getState() {
        return valid ? State.VALID : State.NOT_VALID;
    }

    public float getPixelIntensity() {
        // Fixed; ARCore measures it from each camera image.
        return 0.5f;
    }

    public enum State {
        NOT_VALID, VALID
    }
}
