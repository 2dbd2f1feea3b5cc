package com.talrerel.vision.pose.estimator;

import b.f.a.c_2;
import b.f.e.f_2;
import e.e.f.b_2;

import java.util.List;

/**
 * Abstract class representing a PoseEstimator which provides access to
 * a estimate function, other than that does not state on the category of
 * estimator used.
 */
public abstract class PoseEstimator {
  /**
   * Set the intrinsic calibration used by the estimator.
   * Does nothing by default.
   */
  public void setIntrinsic(c_2 icalibration) {

  }

  /**
   * Estimate the pose from the given observations and returns it.
   *
   * @param points [in] observations to estimate the pose with
   * @return estimated pose
   */
  public abstract b_2 estimate(List<f_2> points);
}
