package com.talrerel.vision.geometry.pose;

/**
 * Entry point of the pose library, called before each pose estimation.
 */
public final class PoseLibrary {

  /**
   * The pose code runs on BoofCV on the JVM, which needs no set-up: there is nothing to prepare.
   */
  public static void init() {
  }
}
