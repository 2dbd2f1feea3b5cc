/*
 * Write-only configuration interface for a tracker, covering mode, frame listener, target, named
 * parameters, gains and thresholds, plus a readiness check.
 */
package com.talrerel.osmose.tracking;

public interface TrackerSettings {
    void setMode(int value);

    void setFrameListener(ArFrameListener value);

    void setTarget(Object value);

    void setParameter(String key, double pValue);

    void setRotationMode(int rotation);

    void setGain(String id, double v);

    void setThreshold(String id, double v);

    boolean isReady();

}
