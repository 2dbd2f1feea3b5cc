/*
 * Hosts the libGDX 3D scene as a fragment and drives the AR camera behind it. The camera is either
 * an ARCore engine or a Vuforia session tracking a marker file, chosen by the IS_AR_CORE_AVAILABLE
 * preference. onCreate builds the SceneListener and, in camera modes, the session. The lifecycle
 * then maps onStart/onStop to starting and stopping tracking, onResume/onPause to resuming and
 * pausing the camera, and onDestroy to releasing it. Tracker states flow through keyed Rx
 * subscriptions into the scene controller and ArStateController. Mode changes from the
 * configurator start or drop the session and enqueue a SwitchModeCommand, while dialog callbacks
 * show or hide the loading overlay.
 */
package com.talrerel.osmose.android.activities.recap;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.presentation.activity.BaseActivityInterface;
import com.talrerel.osmose.android.presentation.activity.PrioritizedListener;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.TalrerelTextView;
import com.talrerel.osmose.ar.ArCoreEngine;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.app.state.ArStateController;
import com.talrerel.osmose.core.app.state.ProcessingState.BusyState;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.listener.DialogListener;
import com.talrerel.osmose.core.listener.FinishListener;
import com.talrerel.osmose.core.listener.ShutdownListener;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.core.support.ObservableBridge;
import com.talrerel.osmose.core.support.ProjectLoadHelper;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.tracking.ArSession;
import com.talrerel.osmose.tracking.Callback;
import com.talrerel.osmose.tracking.Tracker;
import com.talrerel.osmose.tracking.TrackerSettings;
import com.talrerel.osmose.tracking.vuforia.VuforiaCallbacks;
import com.talrerel.osmose.tracking.vuforia.VuforiaSession;
import com.talrerel.osmose.visualization.gdxengine.command.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.command.Commands;
import com.talrerel.osmose.visualization.gdxengine.commands.SwitchModeCommand;
import com.talrerel.osmose.visualization.gdxengine.helpers.ImageOverlay;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.poi.ViewFinder;
import com.talrerel.osmose.visualization.gdxengine.app.SceneListener;

import java.io.File;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

/**
 * Registered as a listener on the activity and on the price service between onAttach and onDetach;
 * its PrioritizedListener answers are fixed constants.
 */
public final class ArCameraFragment
    extends AndroidFragmentApplication
    implements VuforiaCallbacks,
        PrioritizedListener,
        ShutdownListener,
        DialogListener,
        FinishListener {
  protected BaseActivityInterface activityInterface;

  /**
   * Rx subscriptions to tracker states, keyed by SubscriptionKey so stopTracking can dispose each
   * one by key and onStop can dispose whatever is left.
   */
  private final KeyedSubscriptions subscriptions = new KeyedSubscriptions();
  /**
   * Absent when the mode uses no camera or the camera failed to start; every camera call in this
   * class checks presence first.
   */
  private Optional<ArSession> arSession = Optional.absent();
  private SceneListener sceneListener;
  /**
   * Tracks our own resume state so onPause only pauses the camera after a matching resume,
   * including the posted pause from onResume.
   */
  private boolean resumed;
  /**
   * Mode last applied to the scene; onModeChanged compares its render mode with that of the
   * controller's current mode to pick a transition.
   */
  private Mode3d mode = Mode3d.VIEWER;
  private View loadingView;
  private TalrerelTextView loadingText;
  /**
   * Read once in onCreate; it selects ARCore over Vuforia and the panel view finder, and it skips
   * the distance and orientation subscriptions.
   */
  private boolean arCoreAvailable;
  /**
   * Queued in onCreate to run once the scene processes its pending actions; it sets parts enabled
   * on the price service's display state.
   */
  private final Callback enableCallback =
      () -> ConfiguratorController.getPriceService().displayState.setPartsEnabled(true);
  /**
   * Sets parts disabled; it runs when a mode change keeps the same render mode, and it is handed
   * to every SwitchModeCommand.
   */
  private final Callback disableCallback =
      () -> ConfiguratorController.getPriceService().displayState.setPartsEnabled(false);

  public static ArCameraFragment newInstance() {
    return new ArCameraFragment();
  }

  @Override
  public final void onAttach(Context context) {
    super.onAttach(context);
    try {
      // The host activity must implement BaseActivityInterface; otherwise the cast failure is
      // rethrown with the activity's class name.
      activityInterface = (BaseActivityInterface) context;
      activityInterface.addListener(this);
    } catch (ClassCastException e) {
      throw new ClassCastException(
          getActivity().getLocalClassName() + " must implement BaseActivityInterface");
    }
    // Both registrations are undone in onDetach.
    ConfiguratorController.getPriceService().addListener(this);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    arCoreAvailable = Preferences.getBoolean(getContext(), "IS_AR_CORE_AVAILABLE");
    // Initial mode from the scene controller; it decides the render mode below and whether the
    // camera starts at all.
    mode = ConfiguratorController.getPriceService().getSceneController().mode;
    // The watermark asset is copied to external storage only when the display_watermark flag is
    // set; a null logo leaves the overlay config null.
    File logo =
        getResources().getBoolean(R.bool.display_watermark)
            ? ResourceUtils.copyAssetToExternal(getContext(), new File("watermark.png"))
            : null;
    ImageOverlay.ImageConfig watermarkConfig =
        (logo != null)
            ? new ImageOverlay.ImageConfig(
                logo.getAbsolutePath(),
                getResources()
                        .getDimensionPixelOffset(R.dimen.visualization_watermark_height)
                    - 5)
            : null;
    int viewFinderMode;
    // ARCore always uses the panel view finder. For Vuforia the string resource is upper-cased, so
    // "square" gives SPRITE and anything else, "clock" included, gives BOX.
    if (arCoreAvailable) {
      viewFinderMode = ViewFinder.Mode.PANEL;
    } else {
      switch (getString(R.string.view_finder_representation).toUpperCase()) {
        case "SQUARE":
          viewFinderMode = ViewFinder.Mode.SPRITE;
          break;
        case "CLOCK":
        default:
          viewFinderMode = ViewFinder.Mode.BOX;
          break;
      }
    }
    ViewFinder.Options viewFinderOptions = new ViewFinder.Options(viewFinderMode);
    RenderModeManager.RenderMode renderMode = ProjectLoadHelper.toRenderMode(mode);
    // Worked example: viewer mode with the startup feature flag gives 1 | 0x20 = 0x21, while AR
    // mode without the flag gives 0.
    int options = 0;
    // render option flags: 1 outside of the AR and freeze modes, 0x20 to show the accessory points at start
    if ((renderMode != RenderModeManager.RenderMode.RENDER_MODE_AR)
        && (renderMode != RenderModeManager.RenderMode.RENDER_MODE_FREEZE))
      options = 1;
    if (ConfiguratorController.getOptions().isFeatureEnabled(Scene3dView.FeatureFlag.ENABLE_POIC_AT_STARTUP))
      options |= 0x20;

    // Taken from enableMultimeuble of the current data version and passed to the scene as
    // hasPoints.
    boolean hasPoints = DataLayer.version().getVersion().enableMultimeuble;
    sceneListener =
        new SceneListener(
            renderMode,
            options,
            watermarkConfig,
            viewFinderOptions,
            hasPoints,
            ConfiguratorController.getOptions()
                .isFeatureEnabled(Scene3dView.FeatureFlag.IS_A_SMARTPHONE));

    // startCamera may store the session before a later step throws, so a failure resets arSession
    // and later lifecycle methods skip the camera; the error is shown with the
    // cannot-launch-camera subject.
    if (mode.useCamera()) {
      try {
        startCamera();
      } catch (Exception e) {
        arSession = Optional.absent();
        activityInterface.onReport(
            ErrorReport.displayed(e).setSubject(getString(R.string.cannot_launch_camera)).report);
      }
    }
    // Queued after setup so tracking is enabled once the scene runs its pending actions; the
    // configurator then loads what waits for the 3D scene.
    sceneListener.pendingActions.add(enableCallback);
    sceneListener.pendingActions.add(ConfiguratorController.getPriceService().stateLoader::finishLoading);
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    // The loading overlay belongs to the activity layout, not to this fragment's view;
    // setLoadingState needs both views.
    loadingView = getActivity().findViewById(R.id.fragment_visualization_ar_camera_loading);
    loadingText =
        (TalrerelTextView)
            getActivity().findViewById(R.id.fragment_visualization_ar_camera_loading_text);

    // 8-bit RGB channels with no alpha channel.
    AndroidApplicationConfiguration appConfig = new AndroidApplicationConfiguration();
    appConfig.r = 8;
    appConfig.g = 8;
    appConfig.b = 8;
    appConfig.a = 0;
    // The nameless system feature entry holds reqGlEsVersion with the major version in its upper
    // 16 bits. For example, 0x30002 gives 3, which selects a 24-bit depth buffer; a lower version
    // gets 16 bits.
    FeatureInfo[] systemAvailableFeatures =
        getContext().getPackageManager().getSystemAvailableFeatures();
    boolean supportsGlEs3 = false;
    if (systemAvailableFeatures != null && systemAvailableFeatures.length > 0) {
      for (FeatureInfo featureInfo : systemAvailableFeatures) {
        // the entry without a name carries the OpenGL ES version
        if (featureInfo.name == null) {
          if (featureInfo.reqGlEsVersion != 0
              && ((featureInfo.reqGlEsVersion & ~0xffff) >> 16) >= 3) {
            supportsGlEs3 = true;
          }
          break;
        }
      }
    }
    appConfig.depth = supportsGlEs3 ? 24 : 16;
    // Two samples per pixel for multisample anti-aliasing.
    appConfig.numSamples = 2;

    View view = initializeForView(sceneListener, appConfig);
    view.setBackgroundColor(Color.TRANSPARENT);
    // After the view's first post, the background of fragment_visualization_3d is cleared, unless
    // the fragment is no longer resumed by then.
    view.post(
        () -> {
          if (isResumed())
            getActivity().findViewById(R.id.fragment_visualization_3d).setBackground(null);
        });
    return view;
  }

  @Override
  public final void onDestroyView() {
    super.onDestroyView();
    // Dropped with the view hierarchy; setLoadingState only touches them while the fragment is
    // resumed.
    loadingView = null;
    loadingText = null;
  }

  @Override
  public final void onStart() {
    super.onStart();
    // Tracking runs between onStart and onStop, while the camera itself runs between onResume and
    // onPause.
    startTracking();
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Set before the posted pause below, which clears it again so that onClose knows to resume the
    // camera.
    resumed = true;
    resumeCamera();
    // While the marker's loading help is shown without ARCore, the camera is paused again right
    // after resuming; a loading without the help ends at the camera's first AR frame.
    if (ConfiguratorController.getPriceService().getDialogs().active.contains(BusyState.LOADING_WITH_AR_HELP)
        && !Preferences.isBigLoadingClosed()
        && !Preferences.getBoolean(getContext(), "IS_AR_CORE_AVAILABLE")) {
      getView().post(() -> {
        pauseCamera();
        resumed = false;
      });
    }
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Camera filters are reset on configuration changes such as rotation, but only when a session
    // exists.
    if (arSession.isPresent()) {
      arSession.get().getCamera().resetFilters();
    }
  }

  @Override
  public final void onPause() {
    // Skipped when the posted pause from onResume already paused the camera, so onPause does not
    // pause it a second time.
    if (resumed) {
      pauseCamera();
    }
    super.onPause();
    resumed = false;
  }

  @Override
  public final void onStop() {
    // Tracking stops before the remaining subscriptions are disposed and the fragment stops.
    stopTracking();
    subscriptions.disposeAll();
    super.onStop();
  }

  @Override
  public final void onDestroy() {
    if (arSession.isPresent()) {
      // The session is created once in onCreate and released only here, so a stop followed by a
      // start just runs startTracking again.
      arSession.get().getCamera().release();
    }
    super.onDestroy();
  }

  @Override
  public final void onDetach() {
    activityInterface.removeListener(this);
    activityInterface = null;
    ConfiguratorController.getPriceService().removeListener(this);
    super.onDetach();
  }

  /**
   * Builds the session for the selected engine and configures it before createSession. The
   * rotation mode comes from the CAMERA_QUALITY preference, the activity is the target, and the
   * scene listener is the frame listener and also receives the session. It throws when Vuforia has
   * no exported marker file; both callers catch this and reset arSession.
   */
  private void startCamera() {
    if (arCoreAvailable) {
      arSession = Optional.of(new ArCoreEngine());
    } else {
      Optional<File> marker = ConfiguratorController.getPriceService().getSceneController().exportFile;
      if (!marker.isPresent()) {
        throw new NullPointerException(
            "VisualizationCameraFragment :" + " no marker found to init Vuforia");
      }
      arSession =
          Optional.of(
              new VuforiaSession(
                  ArCameraFragment.this,
                  marker.get().getAbsolutePath(),
                  getString(R.string.vuforia_license)));
    }
    arSession
        .get()
        .getSettings()
        .setRotationMode(Preferences.getInt(getContext(), "CAMERA_QUALITY"));
    arSession.get().getSettings().setTarget(getActivity());
    arSession.get().getSettings().setFrameListener(sceneListener);
    sceneListener.setArSession(arSession.get());
    arSession.get().getCamera().createSession();
  }

  /**
   * Starts the camera's tracking, applies the filter preferences, then subscribes to tracker
   * states. Distance and orientation states go into the scene controller only for Vuforia, while
   * the search state drives ArStateController for both engines. Each subscription is stored under
   * its key, and stream errors are reported silently with the current change attached.
   */
  private void startTracking() {
    if (!arSession.isPresent()) return;

    arSession.get().getCamera().onStart();
    applyTrackingFilters();

    if (!arSession.isPresent()) return;

    Tracker tracker = arSession.get().getTracker();
    if (!arCoreAvailable) {
      subscriptions.replaceSubscription(
          SubscriptionKey.DISTANCE_STATE,
          ObservableBridge.fromSubscribable(tracker.getDistanceState())
              .subscribe(
                  new DistanceStateConsumer(ConfiguratorController.getPriceService().getSceneController()),
                  error ->
                      activityInterface.onReport(
                          ErrorReport.silent(error)
                              .addRecap(ConfiguratorController.getPriceService().getSceneController().currentChange)
                              .report)));
      subscriptions.replaceSubscription(
          SubscriptionKey.ORIENTATION_STATE,
          ObservableBridge.fromSubscribable(tracker.getOrientationState())
              .subscribe(
                  new OrientationStateConsumer(ConfiguratorController.getPriceService().getSceneController()),
                  error ->
                      activityInterface.onReport(
                          ErrorReport.silent(error)
                              .addRecap(ConfiguratorController.getPriceService().getSceneController().currentChange)
                              .report)));
    }
    subscriptions.replaceSubscription(
        SubscriptionKey.TRACKING,
        ObservableBridge.fromSubscribable(tracker.getSearchState())
            .subscribe(
                state -> ArStateController.setMode(state, false),
                error ->
                    activityInterface.onReport(
                        ErrorReport.silent(error)
                            .addRecap(ConfiguratorController.getPriceService().getSceneController().currentChange)
                            .report)));
  }

  /**
   * Does nothing without a session, as do pauseCamera and the camera call in stopTracking.
   */
  private void resumeCamera() {
    if (!arSession.isPresent()) return;

    arSession.get().getCamera().resume();
  }

  private void pauseCamera() {
    if (!arSession.isPresent()) return;

    arSession.get().getCamera().pause();
  }

  /**
   * All three keys are disposed even with ARCore, which only subscribes under TRACKING.
   */
  private void stopTracking() {
    if (arSession.isPresent()) {
      arSession.get().getCamera().onStop();
    }
    subscriptions.disposeKey(SubscriptionKey.DISTANCE_STATE);
    subscriptions.disposeKey(SubscriptionKey.ORIENTATION_STATE);
    subscriptions.disposeKey(SubscriptionKey.TRACKING);
  }

  /**
   * Runs on the UI thread and compares the render modes of the last applied mode and the desired
   * mode. Entering a camera mode from a non-camera mode starts the camera, enqueues the switch,
   * starts tracking and resumes the camera. Otherwise, if the old mode used the camera, the
   * session is torn down before the switch. Any other change only enqueues the switch, and an
   * unchanged render mode only disables parts.
   */
  @Override
  public final void onModeChanged() {
    getActivity().runOnUiThread(
        () -> {
          Mode3d desiredMode = ConfiguratorController.getPriceService().getSceneController().mode;
          RenderModeManager.RenderMode currentRenderMode = ProjectLoadHelper.toRenderMode(mode);
          RenderModeManager.RenderMode newRenderMode = ProjectLoadHelper.toRenderMode(desiredMode);
          if (newRenderMode != currentRenderMode) {
            if (desiredMode.useCamera() && !mode.useCamera()) {
              try {
                startCamera();
              } catch (Exception e) {
                arSession = Optional.absent();
                activityInterface.onReport(
                    ErrorReport.displayed(e)
                        .setSubject(getString(R.string.cannot_launch_camera))
                        .report);
                // Returns without updating mode, so the next change is still compared against the
                // old mode.
                return;
              }
              enqueueModeSwitch(newRenderMode);
              startTracking();
              resumeCamera();
            } else if (mode.useCamera()) {
              // Schedulers.trampoline runs this work on the calling UI thread, so continuous
              // rendering is back on and the session is dropped before mode is updated below.
              Completable.fromRunnable(
                          () -> {
                            pauseCamera();
                            stopTracking();
                            Gdx.graphics.setContinuousRendering(true);
                            arSession = Optional.absent();
                            enqueueModeSwitch(newRenderMode);
                          })
                  .subscribeOn(Schedulers.trampoline())
                  .subscribe();
            } else {
              enqueueModeSwitch(newRenderMode);
            }
          } else {
            // With the same render mode, no command is enqueued and parts are disabled.
            disableCallback.run();
          }
          mode = desiredMode;
        });
  }

  @Override
  public final void dismiss() {
    // Hides the loading overlay in every mode except AR, where it stays visible.
    if (!ConfiguratorController.getPriceService().getSceneController().mode.equals(Mode3d.AR))
      setLoadingState(false, 0);
  }

  /**
   * Enqueues a SwitchModeCommand on the shared CommandFactory. Success does nothing, failure is
   * shown with the switch-3D-mode subject and the current change, and disableCallback is handed
   * over as the command's trackingMode.
   */
  private void enqueueModeSwitch(RenderModeManager.RenderMode newRenderMode) {
    Commands.SuccessCallback onSuccess = () -> {};
    Commands.ErrorCallback onError =
        error ->
            activityInterface.onReport(
                ErrorReport.displayed(error)
                    .setSubject(getString(R.string.error_switch_3D_mode))
                    .addRecap(ConfiguratorController.getPriceService().getSceneController().currentChange)
                    .report);
    Callback enablePoiSelection = disableCallback;
    CommandFactory factory = CommandFactory.instance;
    SwitchModeCommand command = new SwitchModeCommand(factory.context);
    command.mode = newRenderMode;
    command.trackingMode = enablePoiSelection;
    command.setCallbacks(onSuccess, onError);
    factory.enqueue(command);
  }

  @Override
  public final void onShutdown() {
    if (arSession.isPresent()) {
      arSession.get().getSettings().isReady();
    }
  }

  @Override
  public final void applyTrackingFilters() {
    if (arSession.isPresent()) {
      TrackerSettings settings = arSession.get().getSettings();
      settings.setMode(Preferences.getFilterOrder());
      settings.setParameter(
          "rotation", Preferences.getFilterParameter("ROTATION_FILTER_MINCUTOFF"));
      settings.setGain("rotation", Preferences.getFilterParameter("ROTATION_FILTER_BETA"));
      settings.setThreshold(
          "rotation", Preferences.getFilterParameter("ROTATION_FILTER_DCUTOFF"));
      settings.setParameter(
          "translation", Preferences.getFilterParameter("TRANSLATION_FILTER_MINCUTOFF"));
      settings.setGain(
          "translation", Preferences.getFilterParameter("TRANSLATION_FILTER_BETA"));
      settings.setThreshold(
          "translation", Preferences.getFilterParameter("TRANSLATION_FILTER_DCUTOFF"));
    }
  }

  @Override
  public final void onCameraStarting() {
    // Shows the overlay with the starting-camera text while the camera opens.
    setLoadingState(true, R.string.starting_camera);
  }

  @Override
  public final void onOpen() {
    // Shows the overlay with its text cleared, since a resource id of 0 sets null text.
    setLoadingState(true, 0);
  }

  @Override
  public final void onClose() {
    setLoadingState(false, 0);
    // The camera paused behind the dialog at onResume runs again once the dialog closes.
    if (isResumed() && !resumed) {
      resumed = true;
      resumeCamera();
    }
  }

  @Override
  public final void onStateChanged(int newState) {}

  @Override
  public final boolean isExclusive() {
    return false;
  }

  @Override
  public final boolean isListening() {
    return true;
  }

  @Override
  public final boolean isBusy() {
    return false;
  }

  @Override
  public final int getPriority() {
    return 0;
  }

  @Override
  public final boolean isDismissible() {
    return false;
  }

  @Override
  public final int compareTo(Object another) {
    return 1;
  }

  /**
   * Fades the activity's loading overlay in or out; the text is only set when showing, and a
   * textResId of 0 clears it. isResumed is checked before posting and again inside the posted
   * runnable, because the fragment may pause and its views may be cleared in between.
   */
  private void setLoadingState(final boolean isLoading, final int textResId) {
    if (!isResumed()) return;

    getView()
        .post(
            () -> {
              if (!isResumed()) return;

              if (isLoading) loadingText.setText((textResId != 0) ? getString(textResId) : null);
              ViewUtils.AnimationBuilder animation =
                  ViewUtils.AnimationBuilder.create(
                      loadingView,
                      isLoading
                          ? ViewUtils.AnimationType.ALPHA_IN
                          : ViewUtils.AnimationType.ALPHA_OUT);
              animation.interpolator = new android.support.v4.view.animation.FastOutSlowInInterpolator();
              animation.start();
            });
  }

  @Override
  public final void onDataChanged(Scene3dView.Destination... destinations) {}

  @Override
  public final boolean onEvent(Object event) {

    return false;
  }

  /**
   * Keys of the three tracker subscriptions; DISTANCE_STATE and ORIENTATION_STATE are used only
   * with Vuforia.
   */
  private enum SubscriptionKey {
    DISTANCE_STATE,
    ORIENTATION_STATE,
    TRACKING,
  }
}
