/*
 * Interface a tracking backend implements: start and stop, camera field of view and frame size,
 * scale, and whether it is tracking, with a confidence.
 */
package com.talrerel.osmose.tracking;

public interface ArEngine {
    EngineType getEngineType();

    void start();

    void stop();

    float getFovX();

    float getFovY();

    int getWidth();

    int getHeight();

    float getScale();

    boolean isTracking();

    float getConfidence();

    enum EngineType {
        VUFORIA_ENGINE,
        METAIO_ENGINE,
        WIKITUDE_ENGINE,
        ARKIT_ENGINE,
        ARCORE_ENGINE
    }
}
