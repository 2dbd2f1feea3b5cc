package com.talrerel.vision.pose.estimator;

import boofcv.factory.geo.ConfigLMedS;
import boofcv.factory.geo.ConfigPnP;
import boofcv.factory.geo.FactoryMultiViewRobust;
import boofcv.struct.calib.CameraPinholeRadial;
import boofcv.struct.geo.Point2D3D;
import georegression.struct.se.Se3_F64;

import java.util.List;
import java.util.Random;

import com.talrerel.vision.geometry.pose.PoseLibrary;
import org.ddogleg.fitting.modelset.ModelMatcher;

/**
 * PnpRansac inherit PoseEstimator to estimate a Pose from the given
 * observations using pnpLMedS.
 */
public final class PnpRansacEstimator extends PoseEstimator {

  private CameraPinholeRadial intrinsic;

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
  public final void setIntrinsic(CameraPinholeRadial icalibration) {
    intrinsic = icalibration;
  }

  @Override
  public final Se3_F64 estimate(List<Point2D3D> points) {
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
    ConfigPnP conv = new ConfigPnP(this.intrinsic);
    // A fresh random seed per call, so repeated estimates on the same points may differ.
    ConfigLMedS ransacParams = new ConfigLMedS(new Random().nextLong(), 50);
    ModelMatcher<Se3_F64, Point2D3D> result = FactoryMultiViewRobust.pnpLMedS(conv, ransacParams);

    // Fitting failed on the given observations
    if (!result.process(points)) {
      throw new RuntimeException("Probably got bad input data with NaN inside of it");
    }

    return result.getModelParameters();
  }
}
