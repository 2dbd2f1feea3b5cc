package com.talrerel.osmose.command;

import org.ejml.simple.SimpleMatrix;

import java.util.Set;

/**
 * Merges sensor readings between them to give back a cohesive view of the device's movements.
 */
public interface SensorFusion {

  void start();

  void stop();

  /**
   * Returns a rotation matrix built from the three given translation components.
   */
  SimpleMatrix getRotationMatrix(float translationX, float translationY, float translationZ);

  Set<SensorListener.SensorType> getActiveSensors();

}
