package com.talrerel.osmose.command;

/**
 * Motion sensors listener.
 *
 */
public interface SensorListener {

  /**
   * The three values are the readings for the given sensor type.
   */
  void onSensorChanged(SensorType sensorType,
      float value1, float value2,
      float value3);


  /**
   * All possible types for motion sensors.
   */
  enum SensorType {
    ACCELEROMETER,
    GRAVITY,
    GYROSCOPE;
  }
}
