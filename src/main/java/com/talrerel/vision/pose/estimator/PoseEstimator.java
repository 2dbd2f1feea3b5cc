package com.talrerel.vision.pose.estimator;

import boofcv.struct.calib.CameraPinholeRadial;
import boofcv.struct.geo.Point2D3D;
import georegression.struct.se.Se3_F64;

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
  public void setIntrinsic(CameraPinholeRadial icalibration) {

  }

  /**
   * Estimate the pose from the given observations and returns it.
   *
   * @param points [in] observations to estimate the pose with
   * @return estimated pose
   */
  public abstract Se3_F64 estimate(List<Point2D3D> points);
}
