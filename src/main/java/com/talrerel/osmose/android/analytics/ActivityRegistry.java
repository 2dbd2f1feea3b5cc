/*
 * Acts as the single process-wide bridge between Android activities and the 3D scene core,
 * answering Scene3dView queries for settings, permissions, error handling and user feedback.
 * Activities report themselves through registerActivity and unregisterActivity, which keep the
 * current activity and the current BaseActivity up to date. Most queries read boolean, integer,
 * fraction or id resources, or Preferences, through the stored context. UI actions go to the
 * current activity, the BaseActivity or the chooser. The constructor must run before the static
 * registration calls, and chooser must be set before any call guarded by ensureChooser.
 */
package com.talrerel.osmose.android.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.util.Log;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.crashlytics.android.Crashlytics;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.LinkActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.chooser.Chooser;
import com.talrerel.osmose.android.opencv.ImgCorrection;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.android.util.ConnectivityUtils;
import com.talrerel.osmose.android.util.CroutonBuilder;
import com.talrerel.osmose.android.util.DirectSender;
import com.talrerel.osmose.android.util.ImageFiles;
import com.talrerel.osmose.android.util.PermissionRequests;
import com.talrerel.osmose.android.util.PhotoUtilsKt;
import com.talrerel.osmose.android.util.RenderModeDefaults;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ScreenshotOverlayMode;
import com.talrerel.osmose.android.util.UrlUtils;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.base.ErrorReport.Report;
import com.talrerel.osmose.core.base.ErrorReport.ReportData;
import com.talrerel.osmose.core.exception.CodedException;
import com.talrerel.osmose.core.exception.IoException;
import com.talrerel.osmose.core.exception.WrappedException;
import com.talrerel.osmose.core.chooser.ScreenView;
import com.talrerel.osmose.core.app.state.ProcessingState.BusyState;
import com.talrerel.osmose.core.projectstate.QuoteExporter;
import com.talrerel.osmose.core.support.RetryObservable.RetryDecision;
import com.talrerel.osmose.core.support.ScreenshotHelper;
import com.talrerel.osmose.core.configuration.DataRequirement;
import com.talrerel.osmose.core.model.enums.api.ApiMode;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.function.Action;
import com.talrerel.osmose.command.SensorFusion;
import com.talrerel.osmose.command.SensorListener;
import com.talrerel.osmose.command.SensorListener.SensorType;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraAnimator.CameraMode;
import com.talrerel.osmose.visualization.gdxengine.camera.TrackballManipulator.SensitivityLevel;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiController;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D.AxisPosition;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D.MarkerCenter;
import com.talrerel.osmose.visualization.gdxengine.overlay.ActionToolbar;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer.RenderQuality;

import io.reactivex.Scheduler;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import retrofit2.adapter.rxjava2.HttpException;
import io.reactivex.android.schedulers.AndroidSchedulers;

public final class ActivityRegistry implements Scene3dView {
  /**
   * Set once by the constructor and null before that, so the static register and unregister
   * methods throw NullPointerException if called before the registry exists.
   */
  public static ActivityRegistry instance;

  /**
   * The last activity registered wins: it replaces the current activity, and a BaseActivity also
   * replaces the stored BaseActivity. A plain Activity leaves the previous BaseActivity in place.
   */
  public static void registerActivity(final Activity activity) {
    if (activity instanceof BaseActivity) {
      instance.baseActivity = Optional.of((BaseActivity) activity);
    }
    instance.currentActivity = Optional.of(activity);
  }

  /**
   * Each slot is cleared only when it still holds this same object. For example, if A registers,
   * then B registers, then A unregisters late, B stays current.
   */
  public static void unregisterActivity(final Activity activity) {
    if (CommonUtils.objectsEqual(instance.baseActivity.orNull(), activity)) {
      instance.baseActivity = Optional.absent();
    }
    if (CommonUtils.objectsEqual(instance.currentActivity.orNull(), activity)) {
      instance.currentActivity = Optional.absent();
    }
  }

  /**
   * Constant value used to enforce a minimal time between two toasts.
   */
  private static final long MIN_TIME_BETWEEN_TOASTS = 4_000;

  /**
   * Public and filled from outside. While it is absent, isReady returns false and every method
   * that calls ensureChooser throws.
   */
  public Optional<Chooser> chooser = Optional.absent();
  private Optional<BaseActivity> baseActivity = Optional.absent();
  private Optional<Activity> currentActivity = Optional.absent();
  /**
   * Epoch milliseconds of the last toast actually shown. It starts at 0, so the first toast always
   * passes the four-second gate.
   */
  private long lastToastTime;
  /**
   * Held weakly so the registry does not keep a toast alive; it is used only to cancel the
   * previous toast before a new one appears.
   */
  private WeakReference<Toast> toastRef;
  private final Context context;

  /**
   * A second construction throws before touching any state, so the first instance and its context
   * stay registered.
   */
  ActivityRegistry(final Context context) {
    if (instance != null) {
      throw new IllegalStateException("Controller implementation is already created.");
    }
    this.context = context;
    instance = this;
  }

  /**
   * Guard for every call that needs the chooser; it fails fast with IllegalStateException instead
   * of an Optional.get failure later on.
   */
  private void ensureChooser() {
    if (!chooser.isPresent()) {
      throw new IllegalStateException("Callback implementation unavailable");
    }
  }

  /**
   * @return whether the boolean resource is true.
   */
  private boolean getBooleanResource(final int resId) {
    // Reads from the context given at construction, not from the current activity, so it works
    // with no activity registered.
    return context.getResources().getBoolean(resId);
  }

  @Override
  public final boolean isReady() {
    // Readiness means only that a chooser has been attached.
    return chooser.isPresent();
  }

  @Override
  public final void applySettings(final Map<ScreenView.UiFlag, Serializable> extraRequests) {
    // The activity is checked once here and again inside the runnable, because the runnable may
    // run later, after the permission prompt, when the activity may already be gone.
    if (!currentActivity.isPresent()) throw new IllegalStateException("No activity currently running, cannot launch the configurator !");
    final Runnable run = () -> {
      if (currentActivity.isPresent()) {
        final Intent intent = new Intent(currentActivity.get(), VisualizationActivity.class);
        LinkActivity.applyLinkFlags(currentActivity.get(), intent);
        // Each UI flag's enum name becomes the extra key, so the launched activity must read
        // extras by those names. The values are passed as Serializable extras.
        for (final Map.Entry<ScreenView.UiFlag, Serializable> extraRequest : extraRequests.entrySet()) {
          intent.putExtra(extraRequest.getKey().name(), extraRequest.getValue());
        }
        currentActivity.get().startActivity(intent);
      }
    };
    // When requestCamera returns true, the launch happens right away. Otherwise the launch depends
    // only on the runnable handed to requestCamera.
    if (PermissionRequests.requestCamera(currentActivity.get(), run)) {
      run.run();
    }
  }

  @Override
  public final Scheduler getDisposable() {
    // Hands back the Android main-thread scheduler, so work scheduled with it runs on the UI
    // thread.
    return AndroidSchedulers.mainThread();
  }

  @Override
  public final Pair<RetryDecision, Throwable> buildErrorResult(final Class errorClass, final Throwable throwable, final boolean mandatory, final boolean isFirstOccurrence) {
    final int code;
    if (errorClass.equals(HttpException.class) || errorClass.equals(retrofit2.HttpException.class)) {
      code = ((retrofit2.HttpException) throwable).code();
    } else if (errorClass.equals(CodedException.class)) {
      code = ((CodedException) throwable).code;
    } else {
      code = 0;
    }
    // Both candidate decisions are chosen before the switch. When mandatory is true, 403 and 404
    // log and continue, using the debug variant in debug builds. For 500, the first occurrence
    // logs and continues and later ones retry. When mandatory is false, all three codes give
    // ERROR.
    final RetryDecision optionalRecoveryDecision, timerDecision;
    if (mandatory) {
      optionalRecoveryDecision = TalrerelApplication.isDebug() ? RetryDecision.DEBUG_LOG_AND_CONTINUE : RetryDecision.LOG_AND_CONTINUE;
      if (isFirstOccurrence) {
        timerDecision = TalrerelApplication.isDebug() ? RetryDecision.DEBUG_LOG_AND_CONTINUE : RetryDecision.LOG_AND_CONTINUE;
      } else {
        timerDecision = RetryDecision.RETRY;
      }
    } else {
      optionalRecoveryDecision = RetryDecision.ERROR;
      timerDecision = RetryDecision.ERROR;
    }
    switch (code) {
      case 403:
        Log.e("CacheService", "Failed to download file", throwable);
        // Example: a mandatory 403 gives LOG_AND_CONTINUE and wraps the throwable in
        // WrappedException. A non-mandatory 403 gives ERROR and keeps the original throwable.
        return new Pair<>(optionalRecoveryDecision, mandatory ? new WrappedException(throwable) : throwable);
      case 404:
        Log.e("CacheService", "Failed to download file", throwable);
        return new Pair<>(optionalRecoveryDecision, throwable);
      case 500:
        Log.e("CacheService", "Server error", throwable);
        // Example: a non-mandatory 500 gives ERROR with the throwable wrapped in IoException. A
        // mandatory 500 after the first occurrence gives RETRY with the original throwable.
        return new Pair<>(timerDecision, mandatory ? throwable : new IoException(throwable));
      default:
        // Any other code, including 0, retries unless an activity is present and reports no
        // connectivity. A 502 while online therefore retries, while the same error offline gives
        // ERROR. With no activity registered, it always retries.
        if (currentActivity.isPresent() && !ConnectivityUtils.isConnected(currentActivity.get())) {
          return new Pair<>(RetryDecision.ERROR, throwable);
        } else {
          return new Pair<>(RetryDecision.RETRY, throwable);
        }
    }
  }

  @Override
  public final boolean isMultiSelectionEnabled() {
    // Returns false without prompting when no BaseActivity is registered. Otherwise it returns the
    // result of requestCameraPhoto, and the callback shows a crouton with the camera-photo
    // permission message.
    return baseActivity.isPresent() && PermissionRequests.requestCameraPhoto(baseActivity.get(), () -> baseActivity.get()
        .showCrouton(new CroutonBuilder().setLayout(R.layout.crouton_message)
            .setText(baseActivity.get().getString(R.string.permission_granted_camera_photo)).config)
    );
  }

  @Override
  public final boolean isSelectionGridEnabled() {
    // Same pattern as above, using requestWriteScreenshot; the callback shows the write-screenshot
    // granted message.
    return baseActivity.isPresent() && PermissionRequests.requestWriteScreenshot(baseActivity.get(), () -> baseActivity.get()
        .showCrouton(new CroutonBuilder().setLayout(R.layout.crouton_message)
            .setText(baseActivity.get().getString(R.string.permission_granted_write_screenshot)).config));
  }

  @Override
  public final boolean isCartEnabled() {
    // Uses requestWriteFileReport; its callback shows the permission_granted_write_project string.
    return baseActivity.isPresent() && PermissionRequests.requestWriteFileReport(baseActivity.get(), () -> baseActivity.get()
        .showCrouton(new CroutonBuilder().setLayout(R.layout.crouton_message)
            .setText(baseActivity.get().getString(R.string.permission_granted_write_project)).config));
  }

  @Override
  public final boolean isStoreMode() {
    // Uses requestWriteProject; its callback shows the permission_granted_write_file_report
    // string.
    return baseActivity.isPresent() && PermissionRequests.requestWriteProject(baseActivity.get(), () -> baseActivity.get()
        .showCrouton(new CroutonBuilder().setLayout(R.layout.crouton_message)
            .setText(baseActivity.get().getString(R.string.permission_granted_write_file_report)).config));
  }

  @Override
  public final boolean isFeatureEnabled(final FeatureFlag featureFlag) {
    // Most flags map one-to-one to a bool resource. The exceptions are IS_A_SMARTPHONE, which
    // negates is_tablet; ENABLE_DIRECT_SEND, ENABLE_STORE_MODE and ENABLE_ANTIALIAS, which read
    // runtime state; NEEDS_3D_TUTORIAL, which combines two help checks; and
    // ENABLE_INTERNAL_SCREENSHOTS, which is always true.
    switch (featureFlag) {
      case CLOSE_TOOLBOX_ON_CONFIGURATION_EVENT:
        return getBooleanResource(R.bool.close_toolbox_on_configuration_event);
      case DISABLE_POI_MOBILITY:
        return getBooleanResource(R.bool.disable_poi_mobility);
      case IS_A_SMARTPHONE:
        return !getBooleanResource(R.bool.is_tablet);
      case HIDE_THEME_WITHOUT_PRICE:
        return getBooleanResource(R.bool.hide_themes_without_prices);
      case NEEDS_VUFORIA_DATA:
        // True only when both resource switches are on and the stored IS_AR_CORE_AVAILABLE
        // preference is false. For example, if that preference is true, the result is false
        // whatever the resources say.
        return getBooleanResource(R.bool.enable_ar_support) && getBooleanResource(R.bool.enable_vuforia_support) && !Preferences.getBoolean(context, "IS_AR_CORE_AVAILABLE");
      case ENABLE_AUTOMATIC_PROJECT_SAVING:
        return getBooleanResource(R.bool.enable_automatic_project_saving);
      case DISABLE_I3DB_VERSION:
        return getBooleanResource(R.bool.disable_i3db);
      case DISABLE_CART:
        return getBooleanResource(R.bool.disable_cart);
      case ENABLE_APPROXIMATIVE_ACCESSORY_MATCHING:
        return getBooleanResource(R.bool.configurator_enable_approximative_accessory_matching);
      case ENABLE_SCENE_SCALE:
        return getBooleanResource(R.bool.enable_scene_scale);
      case ENABLE_INTRODUCTIVE_VIDEO:
        return getBooleanResource(R.bool.enable_introductive_video);
      case ENABLE_CONFIGURATOR_BANNER_RECAP:
        return getBooleanResource(R.bool.enable_configurator_top_recap_banner);
      case ENABLE_LAST_FURNITURE_DELETION:
        return getBooleanResource(R.bool.enable_configurator_last_furniture_deletion);
      case ENABLE_MAGNETISM:
        return getBooleanResource(R.bool.enable_magnetism);
      case ENABLE_FURNITURE_ADJUSTMENT:
        return getBooleanResource(R.bool.enable_furniture_adjustment);
      case ENABLE_POIC_AT_STARTUP:
        return getBooleanResource(R.bool.enable_poic_at_startup);
      case DISPLAY_CONFIGURATOR_CATALOG_IN_FULLSCREEN:
        return getBooleanResource(R.bool.enable_configurator_fullscreen_catalog);
      case ENABLE_ALIGNMENT_FROM_BEHIND:
        return getBooleanResource(R.bool.enable_alignment_from_behind);
      case ENABLE_CAMERA_COLLISION:
        return getBooleanResource(R.bool.enable_camera_collision);
      case ENABLE_DIRECT_SEND:
        return DirectSender.isEnabled(context);
      case ENABLE_STORE_MODE:
        return Preferences.getBoolean(context, "STORE_MODE");
      case ENABLE_THEME_SEARCH:
        return getBooleanResource(R.bool.enable_theme_chooser_search);
      case DISPLAY_SHADE_CATEGORIES_IN_CHOOSERS:
        return getBooleanResource(R.bool.display_shade_categories_in_choosers);
      case LINK_SHADE_PRICE_TO_FURNITURE_OPTION:
        return getBooleanResource(R.bool.link_shade_price_to_furniture_option);
      case DISPLAY_ACCESSORIES_IN_RECAP:
        return getBooleanResource(R.bool.display_accessories_in_recap);
      case ENABLE_CONFIGURATOR_BOTTOM_UI:
        return getBooleanResource(R.bool.enable_configurator_bottom_ui);
      case ENABLE_CONFIGURATOR_BOOKMARKS:
        return getBooleanResource(R.bool.enable_configurator_bookmarks);
      case ENABLE_CONFIGURATOR_DATASHEET:
        return getBooleanResource(R.bool.enable_configurator_datasheet);
      case ENABLE_CATALOG_OPENING_HINT:
        return getBooleanResource(R.bool.enable_configurator_catalog_opening_hint);
      case HIDE_PARTS_TARGETS:
        return getBooleanResource(R.bool.hide_parts_targets);
      case ENABLE_ANTIALIAS:
        return Preferences.getBoolean(context, "ANTIALIAS_ACTIVATION");
      case DISPLAY_SHADE_REF_IN_CHOOSERS:
        return getBooleanResource(R.bool.display_shade_reference_as_subtitle);
      case HIDE_PRICES:
        return getBooleanResource(R.bool.hide_prices);
      case HIDE_PRICE_DETAILS:
        return getBooleanResource(R.bool.hide_price_details);
      case ENABLE_SHADE_SPRINGBOARD:
        return getBooleanResource(R.bool.enable_shade_chooser_springboard);
      case HIDE_DATASHEET_WEB_LINKS:
        return getBooleanResource(R.bool.hide_datasheet_web_links);
      case ENABLE_ADVANCED_SELECTION_EFFECT:
        return getBooleanResource(R.bool.enable_advanced_selection_effect);
      case ENABLE_SELECTION_GRID:
        return getBooleanResource(R.bool.enable_selection_grid);
      case ENABLE_THEME_BUTTON:
        return getBooleanResource(R.bool.enable_configurator_theme_button);
      case ENABLE_MULTI_SELECTION:
        return getBooleanResource(R.bool.enable_configurator_multi_selection);
      case NEEDS_3D_TUTORIAL:
        return Preferences.isHelpEnabled() && Preferences.isEnabled("CONFIGURATOR_SCREEN_ID");
      case ENABLE_INTERNAL_SCREENSHOTS:
        return true;
    }
    // Reached only for a flag value with no case in the switch, which turns an unhandled flag into
    // an IllegalArgumentException instead of a silent default.
    throw new IllegalArgumentException("Unrecognized preference : " + featureFlag);
  }

  @Override
  public final BigDecimal getCameraSetting(final CameraSetting cameraSetting) {
    // Values come from three places: stored preferences, app integer resources, and the platform's
    // config_longAnimTime for the toolbox animation.
    switch (cameraSetting) {
      case CAMERA_INITIAL_POSITION_FACTOR:
        // BigDecimal built from a float keeps its exact binary value. For example, a stored 0.1f
        // becomes 0.100000001490116119384765625, not 0.1.
        return new BigDecimal(Preferences.getFloat(context, "CONFIGURATOR_INITIAL_ZOOM"));
      case CAMERA_INITIAL_VIEW_ANGLE_HORIZONTAL:
        return new BigDecimal(context.getResources().getInteger(R.integer.configurator_camera_angle_horizontal));
      case CAMERA_INITIAL_VIEW_ANGLE_VERTICAL:
        return new BigDecimal(context.getResources().getInteger(R.integer.configurator_camera_angle_vertical));
      case CONFIGURATOR_TOOLBOX_ANIM_DURATION:
        return new BigDecimal(context.getResources().getInteger(android.R.integer.config_longAnimTime));
      case DEMO_ROTATION_DELAY:
        return new BigDecimal(context.getResources().getInteger(R.integer.configurator_demo_rotation_delay));
      case SCREENSHOTATOR_VIEW_ANGLE_HORIZONTAL:
        return new BigDecimal(Preferences.getInt(context, "SCREENSHOTATOR_VIEW_ANGLE_HORIZONTAL"));
      case SCREENSHOTATOR_VIEW_ANGLE_VERTICAL:
        return new BigDecimal(Preferences.getInt(context, "SCREENSHOTATOR_VIEW_ANGLE_VERTICAL"));
    }
    throw new IllegalArgumentException("Unrecognized preference : " + cameraSetting);
  }

  @Override
  public final Mode3d getMode3d() {
    return Preferences.getVisualizationMode(context);
  }

  @Override
  public final PoiController.DisplayMode getDisplayMode() {
    final PoiController.DisplayMode result;
    // The menu mode is chosen only when the configured id resolves to the
    // add-POI-and-accessory-menu id. Every other value gives FULL_POI.
    if (R.id.point_of_configuration_mode_add_poi_accessory_menu == ResourceUtils.resolveResourceId(context, R.id.point_of_configuration_mode_value)) {
      // Get menu display
      result = PoiController.DisplayMode.ADD_POI_AND_ACCESSORY_MENU;
      // Unknown toolbar ids fall back to VERTICAL.
      switch (ResourceUtils.resolveResourceId(context, R.id.accessory_menu_display)) {
        case R.id.accessory_menu_display_circle_arc:
          result.setToolbarModeDisplay(ActionToolbar.ToolbarMode.CIRCLE_ARC);
          break;
        case R.id.accessory_menu_display_horizontal:
          result.setToolbarModeDisplay(ActionToolbar.ToolbarMode.HORIZONTAL);
          break;
        default:
          result.setToolbarModeDisplay(ActionToolbar.ToolbarMode.VERTICAL);
          break;
      }
    } else {
      result = PoiController.DisplayMode.FULL_POI;
    }

    // Applied in both branches. It is true when the resource says the accessory menu does not need
    // a POI button.
    result.setEnterConfigWithoutButton(!context.getResources().getBoolean(R.bool.accessory_menu_needs_poic_button));
    return result;
  }

  @Override
  public final DataRequirement getConfiguration() {
    // Any id other than the three listed modes, including an unset one, downloads ALL data.
    switch (ResourceUtils.resolveResourceId(context, R.id.download_mode)) {
      case R.id.download_mode_required_only:
        return DataRequirement.REQUIRED;
      case R.id.download_mode_required_with_photos:
        return DataRequirement.REQUIRED_WITH_PHOTOS;
      case R.id.download_mode_required_with_minimal_data:
        return DataRequirement.REQUIRED_WITH_MINIMAL_DATA;
      default:
        return DataRequirement.ALL;
    }
  }

  @Override
  public final ApiMode getApiMode() {
    // Only the one listed id selects the alternative API mode; everything else uses TALREREL.
    switch (ResourceUtils.resolveResourceId(context, R.id.api_mode_value)) {
      case R.id.api_mode_homebyme:
        return ApiMode.HOME_BY_ME;
      default:
        return ApiMode.TALREREL;
    }
  }

  @Override
  public final SensorFusion createSensors(final SensorListener sensorListener, final SensorType... sensorTypes) {
    // Sensors are tied to the current activity, so this throws when no activity is registered
    // instead of falling back to the application context.
    if (!currentActivity.isPresent()) throw new IllegalStateException("Could not create sensors : no activity found");
    return new com.talrerel.osmose.sensors.android.AndroidSensorProvider(currentActivity.get(), sensorListener, sensorTypes);
  }

  @Override
  public final boolean isAutoSaveEnabled() {
    // True exactly when the stored list of available visualization modes contains AR.
    return Preferences.getAvailableModes(context).contains(Mode3d.AR);
  }

  @Override
  public final boolean isProjectImportEnabled() {
    return getBooleanResource(R.bool.enable_project_import);
  }

  @Override
  public final boolean isProjectNamingEnabled() {
    return getBooleanResource(R.bool.enable_project_naming);
  }

  @Override
  public final boolean isShadeSpringboardEnabled() {
    // Answers from the use_screenshot_generation resource.
    return getBooleanResource(R.bool.use_screenshot_generation);
  }

  @Override
  public final int getMaxZoom() {
    // Returns the stored CONFIGURATION_MAX_COUNT integer as it is.
    return Preferences.getInt(context, "CONFIGURATION_MAX_COUNT");
  }

  @Override
  public final float getCameraInitialViewAngleHorizontal() {
    // Returns the stored CONTRAST_VALUE image adjustment narrowed to float.
    return (float) Preferences.getImageAdjustment(context, "CONTRAST_VALUE");
  }

  @Override
  public final float getCameraInitialViewAngleVertical() {
    // Returns the stored LUMINOSITY_VALUE image adjustment narrowed to float.
    return (float) Preferences.getImageAdjustment(context, "LUMINOSITY_VALUE");
  }

  @Override
  public final float getDemoRotationDelay() {
    // Returns the stored SATURATION_VALUE image adjustment narrowed to float.
    return (float) Preferences.getImageAdjustment(context, "SATURATION_VALUE");
  }

  @Override
  public final int getMinZoom() {
    // The stored value is an index into RenderQuality.values(). An index at or past the end falls
    // back to the default, so with three qualities a stored 5 yields DEFAULT_RENDER_MODE.
    final int qualitati = Preferences.getInt(context, "RENDERER_QUALITY");
    if (RenderQuality.values().length <= qualitati) {
      return RenderModeDefaults.DEFAULT_RENDER_MODE;
    }
    return RenderQuality.values()[qualitati];
  }

  @Override
  public final Color getBackgroundColor() {
    // Colours are read from resources through the context and converted to libGDX Color, so they
    // follow the app's resource qualifiers.
    return ResourceUtils.toGdxColor(context, R.color.selection_color);
  }

  @Override
  public final Color getHighlightColor() {
    return ResourceUtils.toGdxColor(context,  R.color.poicBack_color);
  }

  @Override
  public final Color getSelectionColor() {
    return ResourceUtils.toGdxColor(context, R.color.poicTop_color);
  }

  @Override
  public final Color getShadeColor() {
    return ResourceUtils.toGdxColor(context, R.color.color_control_activated);
  }

  @Override
  public final int getViewportWidth() {
    // A fixed 4 dp converted to pixels for the current screen density.
    return ResourceUtils.dpToPx(context, 4);
  }

  @Override
  public final int getViewportHeight() {
    // Same index-with-fallback scheme as getMinZoom, using SensitivityLevel values and
    // DEFAULT_VIEW_MODE.
    final int cameraSensibility = Preferences.getInt(context, "RENDERER_CAMERA_SENSIBILITY");
    if (SensitivityLevel.values().length <= cameraSensibility) {
      return RenderModeDefaults.DEFAULT_VIEW_MODE;
    }
    return SensitivityLevel.values()[cameraSensibility];
  }

  @Override
  public final Vector3 getTarget() {
    // Built from the three light_direction fraction resources, in order, as x, y and z.
    return new Vector3(
        ResourceUtils.getFloatResource(context, R.fraction.light_direction_1),
        ResourceUtils.getFloatResource(context, R.fraction.light_direction_2),
        ResourceUtils.getFloatResource(context, R.fraction.light_direction_3)
    );
  }

  @Override
  public final QuoteExporter.ReferenceStyle getProjectState() {
    // Only one quote style id is accepted; any other configured value throws, including an unset
    // one.
    if (R.id.quote_style_ecolix_configuration_reference == ResourceUtils.resolveResourceId(context, R.id.quote_style_value)) {
      return QuoteExporter.ReferenceStyle.CONFIGURATION_REFERENCE;
    }
    throw new IllegalArgumentException("Unsuported quote style value");
  }

  @Override
  public final void fitRectangles(final Rectangle configurator, final Rectangle configuratorParts, final Rectangle configuratorCarousel) {
    ensureChooser();
    final BaseActivity activity = chooser.get().getActivity();
    final Resources res = activity.getResources();
    final boolean hasNewBottomUi = res.getBoolean(R.bool.enable_configurator_bottom_ui);
    final Point screenSize = new Point(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    final float overlayMargin = ResourceUtils.dpToPx(activity, 80);
    final float carouselHeight = res.getDimensionPixelOffset(R.dimen.popup_detail_photo_size) + ResourceUtils.dpToPx(activity, 12);
    // The widest column count among the three chooser grids decides the side width. Any grid with
    // more than one column selects the multiple-columns width.
    final int multipleColumnsCount = Math.max(res.getInteger(R.integer.part_chooser_accessories_recyclers_columns),
                                              Math.max(res.getInteger(R.integer.part_chooser_shades_recyclers_columns),
                                                       res.getInteger(R.integer.part_chooser_themes_recyclers_columns)));
    // With the bottom UI, this offset is the chooser's height, measured vertically. Without it,
    // the offset is the chooser's width, subtracted horizontally.
    final float partChooserOffset = res.getDimensionPixelOffset(hasNewBottomUi ? R.dimen.visualization_skin_chooser_height
                                                                : (multipleColumnsCount > 1 ? R.dimen.visualization_skin_chooser_multiple_columns_width
                                                                   : R.dimen.visualization_skin_chooser_width));
    final float topBarHeight = res.getDimensionPixelOffset(R.dimen.visualization_top_bar_height);
    // Bottom-UI layout: all rectangles span the full width and start above a bottom band. Example:
    // on a 1080x1920 screen with a 150 px top bar and a 240 px margin, configurator has y 240 and
    // height 1920 - 150 - 240 = 1530.
    if (hasNewBottomUi) {
      configurator.setX(0);
      configurator.setWidth(screenSize.x);
      configurator.setY(overlayMargin);
      configurator.setHeight(Math.max(0, screenSize.y - topBarHeight - overlayMargin));
      configuratorParts.setX(0);
      configuratorParts.setWidth(screenSize.x);
      configuratorParts.setY(partChooserOffset);
      configuratorParts.setHeight(Math.max(0, screenSize.y - topBarHeight - partChooserOffset));
      configuratorCarousel.setX(configurator.x);
      configuratorCarousel.setWidth(configurator.width);
      // The carousel starts at carouselHeight, capped at the screen height, and takes the space
      // left under the top bar. Both layouts share this rule.
      configuratorCarousel.setY(Math.min(screenSize.y, carouselHeight));
      configuratorCarousel.setHeight(Math.max(0, screenSize.y - topBarHeight - carouselHeight));
    } else {
      // Side layout: configurator is inset by the margin on both sides. Example: a width of 1920
      // with a 240 px margin gives x 240 and width 1920 - 480 = 1440. The min keeps x on screen.
      configurator.setX(Math.min(screenSize.x, overlayMargin));
      configurator.setWidth(Math.max(0, screenSize.x - 2 * overlayMargin));
      configurator.setY(0);
      configurator.setHeight(Math.max(0, screenSize.y - topBarHeight));
      configuratorParts.setX(0);
      // The parts rectangle starts at the left edge and leaves the chooser's width free on the
      // right.
      configuratorParts.setWidth(Math.max(0, screenSize.x - partChooserOffset));
      configuratorParts.setY(0);
      configuratorParts.setHeight(Math.max(0, screenSize.y - topBarHeight));
      configuratorCarousel.setX(configurator.x);
      configuratorCarousel.setWidth(configurator.width);
      configuratorCarousel.setY(Math.min(screenSize.y, carouselHeight));
      configuratorCarousel.setHeight(Math.max(0, screenSize.y - topBarHeight - carouselHeight));
    }
  }

  @Override
  public final boolean hasOption(final String optionName) {
    // False when no activity is registered; otherwise it returns whatever openUrl reports for the
    // given string.
    return currentActivity.isPresent() && UrlUtils.openUrl(currentActivity.get(), optionName);
  }

  @Override
  public final void openDestinations(final Destination... destinations) {
    // Silently does nothing when no BaseActivity is registered.
    if (baseActivity.isPresent()) {
      baseActivity.get().openDestinations(destinations);
    }
  }

  @Override
  public final File saveScreenshotTo(final Pixmap pixmap, final File folder, final String fileName, final boolean overwrite) {
    return ImageFiles.savePixmapAsJpeg(pixmap, folder, fileName, overwrite);
  }

  @Override
  public final File saveScreenshot(final Pixmap pixmap, final Optional<String> subfolderName, final String fileName) {
    // Saves into the public screenshots directory, or into a named subfolder of it, and always
    // overwrites an existing file of the same name.
    final File dcim = PhotoUtilsKt.screenshotsPublicDirectory(context);
    final File subfolder = subfolderName.isPresent() ? new File(dcim, subfolderName.get()) : dcim;
    final File file = ImageFiles.savePixmapAsJpeg(pixmap, subfolder, fileName, true);
    // A null result means nothing was saved, so the media scan runs only for a written file, which
    // then becomes visible to gallery apps.
    if (file != null) {
      final String filePath = file.getPath();
      MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
    }
    return file;
  }


  @Override
  public final int getAnimationDuration() {
    // Maps the configured animation id to a camera mode. The none id gives OVERVIEW, moderate
    // gives ORBIT, and anything else gives FOLLOW.
    switch (ResourceUtils.resolveResourceId(context, R.id.configurator_camera_animation_mode_value)) {
      case R.id.configurator_camera_animation_mode_none:
        return CameraMode.OVERVIEW;
      case R.id.configurator_camera_animation_mode_moderate:
        return CameraMode.ORBIT;
      default:
        return CameraMode.FOLLOW;
    }
  }

  @Override
  public final MarkerCenter getMarkerCenter() {
    // Nine ids map to the nine anchor positions; any other configured id throws.
    switch (ResourceUtils.resolveResourceId(context, R.id.marker_position_value)) {

      case R.id.marker_position_center:
        return MarkerCenter.CENTER;
      case R.id.marker_position_nw:
        return MarkerCenter.NORTH_WEST;
      case R.id.marker_position_n:
        return MarkerCenter.NORTH;
      case R.id.marker_position_ne:
        return MarkerCenter.NORHT_EAST;
      case R.id.marker_position_e:
        return MarkerCenter.EAST;
      case R.id.marker_position_se:
        return MarkerCenter.SOUTH_EAST;
      case R.id.marker_position_s:
        return MarkerCenter.SOUTH;
      case R.id.marker_position_sw:
        return MarkerCenter.SOUTH_WEST;
      case R.id.marker_position_w:
        return MarkerCenter.WEST;
    }
    throw new IllegalArgumentException("Could not find marcker center for " + ResourceUtils.resolveResourceId(baseActivity.get(), R.id.marker_position_value));
  }

  @Override
  public final Vector3 getCenter() {
    return new Vector3(
      ResourceUtils.getFloatResource(context, R.fraction.furniture_offset_1),
      ResourceUtils.getFloatResource(context, R.fraction.furniture_offset_2),
      ResourceUtils.getFloatResource(context, R.fraction.furniture_offset_3)
    );
  }

  @Override
  public final AxisPosition getFirstAxisPosition() {
    return getAxisPosition(R.id.furniture_position_x_value);
  }

  @Override
  public final AxisPosition getSecondAxisPosition() {
    return getAxisPosition(R.id.furniture_position_y_value);
  }

  @Override
  public final AxisPosition getThirdAxisPosition() {
    return getAxisPosition(R.id.furniture_position_z_value);
  }

  /**
   * Shared by the three axis getters; each passes its own setting id, and only back, center and
   * front are accepted.
   */
  private AxisPosition getAxisPosition(final int rId) {
    switch (ResourceUtils.resolveResourceId(context, rId)) {
      case R.id.furniture_position_back:
        return AxisPosition.BACK;
      case R.id.furniture_position_center:
        return AxisPosition.CENTER;
      case R.id.furniture_position_front:
        return AxisPosition.FRONT;
    }
    // The message includes the resolved id, so the offending configuration value is visible in the
    // exception.
    throw new IllegalArgumentException("Could not find marcker center for " + ResourceUtils.resolveResourceId(context, rId));
  }

  @Override
  public final Vector2 getScreenPosition() {
    // The first component comes from the height fraction and the second from the width fraction,
    // in that order.
    return new Vector2(
      ResourceUtils.getFloatResource(context, R.fraction.whitepage_size_height),
      ResourceUtils.getFloatResource(context, R.fraction.whitepage_size_width)
    );
  }

  @Override
  public final ScreenshotHelper.ScreenshotOverlayMode getRenderSettings() {
    // The overlay mode is read from the app's own ScreenshotOverlayMode helper using the stored
    // context.
    return ScreenshotOverlayMode.getOverlayMode(context);
  }

  @Override
  public final void onReport(final Report dest) {
    if (baseActivity.isPresent()) {
      baseActivity.get().onReport(dest);
    } else {
      ensureChooser();
      chooser.get().showReport(dest);
    }
  }

  @Override
  public final void reportError(final Throwable throwable, final ReportData reportData, final boolean logError) {
    // Crash logging runs only when crash reporting is enabled. Each non-null, non-empty list is
    // added under a section header in a fixed order. Example: two catalogs and nothing else give 5
    // header lines plus 2 entries, 7 lines in all.
    if (TalrerelApplication.isCrashReportingEnabled()) {
      final List<String> lst = Lists.newArrayList();
      if ((reportData.catalogs != null) && (!reportData.catalogs.isEmpty())) {
        appendSection("Liste de catalogues", lst);
        lst.addAll(reportData.catalogs);
      }
      if ((reportData.furnitures != null) && (!reportData.furnitures.isEmpty())) {
        appendSection("Liste de meubles", lst);
        lst.addAll(reportData.furnitures);
      }
      if ((reportData.categories != null) && (!reportData.categories.isEmpty())) {
        appendSection("Liste de catégories", lst);
        lst.addAll(reportData.categories);
      }
      if ((reportData.accessories != null) && (!reportData.accessories.isEmpty())) {
        appendSection("Liste d'accessoires ajoutés en plus des configs/pièces", lst);
        lst.addAll(reportData.accessories);
      }
      if ((reportData.shades != null) && (!reportData.shades.isEmpty())) {
        appendSection("Liste de coloris ajoutés en plus des configs/pièces", lst);
        lst.addAll(reportData.shades);
      }
      if ((reportData.configurations != null) && (!reportData.configurations.isEmpty())) {
        appendSection("Configuration(s) détaillée(s)", lst);
        lst.addAll(reportData.configurations);
      }
      if ((reportData.projects != null) && (!reportData.projects.isEmpty())) {
        appendSection("Projet(s) et leur contenu", lst);
        lst.addAll(reportData.projects);
      }
      if ((reportData.notes != null) && (!reportData.notes.isEmpty())) {
        appendSection("Autre(s) message(s)", lst);
        lst.addAll(reportData.notes);
        // Only the notes section gets a trailing blank line after its entries.
        lst.add("");
      }
      // Lines are logged before the exception, so they appear as breadcrumbs on that exception's
      // report.
      for (final String line : lst) {
        Crashlytics.log(line);
      }
      Crashlytics.logException(throwable);
    }
    // Local logging depends only on logError and is independent of crash reporting, so both,
    // either or neither may happen.
    if (logError) {
      Log.e("TalrerelError", throwable.getLocalizedMessage(), throwable);
    }
  }

  /**
   * Adds exactly five lines: a blank, a rule, the title, a rule and a blank.
   */
  private static void appendSection(final String title, final List<String> lst) {
    lst.add("");
    lst.add("------------------------------------------------------------");
    lst.add(title);
    lst.add("------------------------------------------------------------");
    lst.add("");
  }

  @Override
  public final boolean hasOptionValue(final String optionName, final String optionValue) {
    // Delegates entirely to ImgCorrection.correctExposure with the two strings.
    return ImgCorrection.correctExposure(optionName, optionValue);
  }

  @Override
  public final void setOption(final String message, final boolean show) {
    if (currentActivity.isPresent()) {
      // The work is posted to the UI thread. Inside the lambda, this is the registry, so
      // concurrent posts are serialized on it.
      currentActivity.get().runOnUiThread(() -> {
        synchronized (this) {
          // Toasts inside the four-second window are dropped, not queued. Example: after a toast
          // at t=10000, a request at 13000 is skipped and one at 14000 is shown.
          final long current = System.currentTimeMillis();
          // We don't want too many toasts, wait a bit between each of them
          if (current - lastToastTime < MIN_TIME_BETWEEN_TOASTS) return;

          // Now that we're ready to show a toast, reset the previous reference if needed
          if (toastRef != null) {
            // The previous toast is cancelled, if it still exists, only once a new one is allowed,
            // so a skipped request never hides the visible toast.
            final Toast t = toastRef.get();
            if (t != null) t.cancel();
          }
          toastRef = null;

          // The activity may have been unregistered meanwhile, check it again
          if (currentActivity.isPresent()) {
            // The activity may have been unregistered between posting and running, so it is
            // checked again here.
            final Toast t = Toast.makeText(currentActivity.get(), message,
                show? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toastRef = new WeakReference<>(t);
            // The timestamp advances only when a toast is really shown; a failed recheck leaves
            // the gate open.
            lastToastTime = current;
            t.show();
          }
        }
      });
    }
  }

  @Override
  public final void beginState(final BusyState busyState, final Optional<Action> cancelAction) {
    ensureChooser();
    chooser.get().beginState(busyState, cancelAction);
  }

  @Override
  public final void beginState(final BusyState busyState) {
    // Same as the two-argument form with no cancel action.
    beginState(busyState, Optional.absent());
  }

  @Override
  public final void endState(final BusyState busyState) {
    ensureChooser();
    // Ends the busy state on the chooser; pairs with beginState and needs the chooser to be
    // attached.
    chooser.get().endState(busyState);
  }

  @Override
  public final boolean isDemoMode() {
    ensureChooser();
    // Answers from the chooser's isActive and throws when no chooser is attached.
    return chooser.get().isActive();
  }

}
