/*
 * Runs a live barcode scanner on the back camera and feeds detections to the barcode feature taken
 * from the host controller. onAttach fetches and prepares that feature. onCreateView wires a Play
 * Services barcode detector to a tracker factory whose listener is the feature, then builds an
 * autofocus camera source. onResume hands that source to the preview and starts it, and onPause
 * stops the preview. onDestroy releases the camera and unhooks the listener, and onDetach drops
 * the feature, so the camera follows the resume/pause cycle while the detection wiring lasts from
 * view creation to destruction.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.BarcodeFeature;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.camera.BarcodeTrackerFactory;
import com.talrerel.osmose.android.util.camera.CameraSourcePreview;
import com.talrerel.osmose.android.util.views.TalrerelAnimatedView;

import java.io.IOException;

public final class BarcodeFragment extends BaseFragment {

  private final @NonNull BarcodeTrackerFactory trackerFactory = new BarcodeTrackerFactory();
  private BarcodeFeature feature;
  private CameraSource cameraSource;
  private CameraSourcePreview preview;

  public static @NonNull BarcodeFragment newInstance() {
    return new BarcodeFragment();
  }

  @Override
  public final void onAttach(final Context context) {
    super.onAttach(context);
    // The controller is set by BaseFragment.onAttach, so the super call must come first; the host
    // must implement BaseActivityInterface, otherwise controller is null here.
    feature = (BarcodeFeature) controller.getController(ActivityType.ControllerType.BARCODES);
    if (!feature.isReady()) feature.prepare();
  }

  @Override
  public final @NonNull View onCreateView(
      @NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup container,
      @Nullable final Bundle savedInstanceState
  ) {
    final View rootView = inflater.inflate(R.layout.fragment_barcode, container, false);
    preview =  rootView.findViewById(R.id.fragment_barcode_preview);
    preview.setBackgroundColor(Color.TRANSPARENT);
    Context context = getContext().getApplicationContext();

    // Assigned before the detector is wired, so the factory already holds the feature when
    // detection starts.
    trackerFactory.listener = feature;
    BarcodeDetector.Builder detectorBuilder = new BarcodeDetector.Builder(context);
    BarcodeDetector barcodeDetector = detectorBuilder.build();
    barcodeDetector.setProcessor(new MultiProcessor.Builder<>(trackerFactory).build());
    // A detector that is not operational only produces a short toast; the camera source is still
    // built and later started.
    if (!barcodeDetector.isOperational()) {
      Toast.makeText(getActivity(), getString(R.string.barcode_error_notready), Toast.LENGTH_SHORT).show();
    }
    CameraSource.Builder cameraBuilder = new CameraSource.Builder(context, barcodeDetector);
    cameraBuilder.setFacing(CameraSource.CAMERA_FACING_BACK);
    cameraBuilder.setAutoFocusEnabled(true);
    // When the view is recreated, the source from the earlier view is released before the field is
    // replaced.
    if (cameraSource != null) {
      cameraSource.release();
    }
    cameraSource = cameraBuilder.build();
    TalrerelAnimatedView surface =  rootView.findViewById(R.id.fragment_barcode_search_sight);
    surface.setPainter(
        new TalrerelAnimatedView.CornerPainter(
            getResources().getDimensionPixelSize(R.dimen.barcode_detection_sight_size),
            getResources().getDimensionPixelSize(R.dimen.barcode_detection_sight_thickness)
        )
    );
    return rootView;
  }

  @Override
  public final void onResume() {
    super.onResume();
    final int googlePlayServiceCode =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext().getApplicationContext());
    // Any result other than SUCCESS shows the Play Services error dialog; the camera start below
    // is still attempted.
    if (googlePlayServiceCode != ConnectionResult.SUCCESS) {
      final Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(
          getActivity(), googlePlayServiceCode, 9001, (DialogInterface.OnCancelListener) null);
      errorDialog.show();
    }
    if (cameraSource != null) {
      try {
        if (cameraSource == null) {
          preview.stop();
        }
        preview.cameraSource = cameraSource;
        if (preview.cameraSource != null) {
          preview.pendingStart = true;
          preview.start();
        }
      } catch (IOException exception) {
        // If starting fails, the source is released and nulled, so later resumes skip the start
        // block until onCreateView builds a new one.
        cameraSource.release();
        cameraSource = null;
      }
    }
  }

  @Override
  public final void onPause() {
    super.onPause();
    if (preview != null) {
      preview.stop();
    }
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    trackerFactory.listener = null;
    if (preview != null) {
      if (preview.cameraSource != null) {
        // The preview holds the same source assigned in onResume, so releasing it here frees the
        // camera.
        preview.cameraSource.release();
        preview.cameraSource = null;
      }
    }
  }

  @Override
  public final void onDetach() {
    super.onDetach();
    feature = null;
  }
}
