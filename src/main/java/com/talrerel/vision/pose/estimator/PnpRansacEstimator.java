package com.talrerel.vision.pose.estimator;

import b.d.d.d_2;
import b.d.d.l;
import b.f.a.c_2;
import b.f.e.f_2;
import e.e.f.b_2;

import java.util.List;
import java.util.Random;

import com.talrerel.vision.geometry.pose.PoseLibrary;
import org.b.a.a.e_2;

/**
 * PnpRansac inherit PoseEstimator to estimate a Pose from the given
 * observations using pnpLMedS.
 */
public final class PnpRansacEstimator extends PoseEstimator {

  private c_2 intrinsic;

  /**
   * Default constructor, does NOT setup an intrinsic calibration.
   * This result in estimate(...) throwing at any call unless setIntrinsic is called at least once.
   */
  public PnpRansacEstimator() {
    intrinsic = null;
  }

  /**
   * Set the internal used intrinsic calibration
   */
  @Override
  public final void setIntrinsic(c_2 icalibration) {
    intrinsic = icalibration;
  }

  @Override
  public final b_2 estimate(List<f_2> points) {
    // Both null checks run before any library setup, so a missing calibration or null list fails
    // fast without touching the pose library.
    if (intrinsic == null) {
      throw new Error("PnpRansac: intrinsic is null, use setIntrinsic()");
    }

    if (points == null) {
      throw new Error("PnpRansac: observations must not be null !");
    }

    // Called on every estimate so the pose library is ready even when this is the first use.
    PoseLibrary.init();
    d_2 conv = new d_2(this.intrinsic);
    // A fresh random seed per call, so repeated estimates on the same points may differ.
    b.d.d.c_2 ransacParams = new b.d.d.c_2(new Random().nextLong(), 50);
    e_2 result = l.pnpLMedS(conv, ransacParams);

    // Fitting failed on the given observations
    if (!result.a(points)) {
      throw new RuntimeException("Probably got bad input data with NaN inside of it");
    }

    return (b_2) result.a();
  }
}
