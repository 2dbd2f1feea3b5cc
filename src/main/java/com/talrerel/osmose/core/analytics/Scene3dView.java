/*
 * Declares what a 3D scene host must provide, and since it extends ReportListener every
 * implementation also receives reports. Most members are read-only queries for rendering, camera,
 * zoom, colour and feature settings. The rest are services the scene calls back into: saving
 * screenshots, entering and leaving busy states, applying UI settings, creating sensor fusion and
 * turning failures into retry decisions. Feature switches are looked up by FeatureFlag value,
 * while free-form options are read and written by string name through hasOption, hasOptionValue
 * and setOption.
 */
package com.talrerel.osmose.core.analytics;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.base.ReportListener;
import com.talrerel.osmose.core.chooser.ScreenView;
import com.talrerel.osmose.core.app.state.ProcessingState;
import com.talrerel.osmose.core.projectstate.QuoteExporter;
import com.talrerel.osmose.core.support.RetryObservable;
import com.talrerel.osmose.core.support.ScreenshotHelper;
import com.talrerel.osmose.core.configuration.DataRequirement;
import com.talrerel.osmose.core.model.enums.api.ApiMode;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.function.Action;
import com.talrerel.osmose.command.SensorFusion;
import com.talrerel.osmose.command.SensorListener;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiController;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

import io.reactivex.Scheduler;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

public interface Scene3dView extends ReportListener {

	boolean isReady();

	/**
	 * Returns an RxJava Scheduler on which callers can schedule reactive work.
	 */
	Scheduler getDisposable();

	ScreenshotHelper.ScreenshotOverlayMode getRenderSettings();
	/**
	 * Answers for a fixed FeatureFlag value, unlike hasOption, which takes an arbitrary string
	 * name.
	 */
	boolean isFeatureEnabled( FeatureFlag flag );
	boolean hasOption( String option );
	/**
	 * Checks a named option against one specific string value, so an option can carry more than
	 * the on or off state that hasOption reports.
	 */
	boolean hasOptionValue( String option, String value );
	boolean isMultiSelectionEnabled();
	boolean isSelectionGridEnabled();
	boolean isCartEnabled();
	boolean isStoreMode();
	Mode3d getMode3d();
	PoiController.DisplayMode getDisplayMode();
	DataRequirement getConfiguration();
	ApiMode getApiMode();
	boolean isDemoMode();
	boolean isAutoSaveEnabled();
	boolean isShadeSpringboardEnabled();
	boolean isProjectImportEnabled();
	boolean isProjectNamingEnabled();
	int getMaxZoom();
	float getCameraInitialViewAngleHorizontal();
	float getCameraInitialViewAngleVertical();
	float getDemoRotationDelay();
	int getMinZoom();
	Color getBackgroundColor();
	Color getHighlightColor();
	Color getSelectionColor();
	Color getShadeColor();
	int getViewportWidth();
	int getViewportHeight();
	Vector3 getTarget();
	Vector3 getCenter();

	/**
	 * Switches checked through isFeatureEnabled; the names starting with DISABLE or HIDE turn a
	 * behaviour off when their flag is enabled.
	 */
	enum FeatureFlag {
		CLOSE_TOOLBOX_ON_CONFIGURATION_EVENT,
		DISABLE_CART,
		DISABLE_I3DB_VERSION,
		DISABLE_POI_MOBILITY,
		DISPLAY_ACCESSORIES_IN_RECAP,
		DISPLAY_CONFIGURATOR_CATALOG_IN_FULLSCREEN,
		DISPLAY_SHADE_CATEGORIES_IN_CHOOSERS,
		DISPLAY_SHADE_REF_IN_CHOOSERS,
		ENABLE_ADVANCED_SELECTION_EFFECT,
		ENABLE_ALIGNMENT_FROM_BEHIND,
		ENABLE_ANTIALIAS,
		ENABLE_APPROXIMATIVE_ACCESSORY_MATCHING,
		ENABLE_AUTOMATIC_PROJECT_SAVING,
		ENABLE_CAMERA_COLLISION,
		ENABLE_CATALOG_OPENING_HINT,
		ENABLE_CONFIGURATOR_BANNER_RECAP,
		ENABLE_CONFIGURATOR_BOTTOM_UI,
		ENABLE_CONFIGURATOR_BOOKMARKS,
		ENABLE_CONFIGURATOR_DATASHEET,
		ENABLE_DIRECT_SEND,
		ENABLE_FURNITURE_ADJUSTMENT,
		ENABLE_INTERNAL_SCREENSHOTS,
		ENABLE_INTRODUCTIVE_VIDEO,
		ENABLE_LAST_FURNITURE_DELETION,
		ENABLE_MAGNETISM,
		ENABLE_MULTI_SELECTION,
		ENABLE_POIC_AT_STARTUP,
		ENABLE_SCENE_SCALE,
		ENABLE_SELECTION_GRID,
		ENABLE_SHADE_SPRINGBOARD,
		ENABLE_STORE_MODE,
		ENABLE_THEME_BUTTON,
		ENABLE_THEME_SEARCH,
		HIDE_DATASHEET_WEB_LINKS,
		HIDE_PARTS_TARGETS,
		HIDE_PRICE_DETAILS,
		HIDE_PRICES,
		HIDE_THEME_WITHOUT_PRICE,
		IS_A_SMARTPHONE,
		LINK_SHADE_PRICE_TO_FURNITURE_OPTION,
		NEEDS_3D_TUTORIAL,
		NEEDS_VUFORIA_DATA
	}
	/**
	 * Camera and timing values come back as BigDecimal keyed by CameraSetting, next to the float
	 * accessors declared above.
	 */
	BigDecimal getCameraSetting( CameraSetting setting );
	enum CameraSetting {
		CAMERA_INITIAL_POSITION_FACTOR,
		CAMERA_INITIAL_VIEW_ANGLE_HORIZONTAL,
		CAMERA_INITIAL_VIEW_ANGLE_VERTICAL,
		CONFIGURATOR_TOOLBOX_ANIM_DURATION,
		DEMO_ROTATION_DELAY,
		SCREENSHOTATOR_VIEW_ANGLE_HORIZONTAL,
		SCREENSHOTATOR_VIEW_ANGLE_VERTICAL
	}
	enum Destination {
		BOOKMARKS,
		CART,
		CATEGORY_CHILDREN,
		PART_CHOOSER_SELECTION,
		PRICE_CONFIGURABLE,
		PROJECTS,
		SETTINGS
	}
	/**
	 * Takes zero or more destinations in one call; called with none, it receives an empty array.
	 */
	void openDestinations( Destination... destinations );

	/**
	 * The target file is optional, so a caller can pass Optional.absent() and leave only the name.
	 */
	File saveScreenshot( Pixmap pixmap, Optional<String> file, String name );

	/**
	 * Unlike saveScreenshot, this takes a concrete File and a flag that asks for a transparent
	 * background.
	 */
	File saveScreenshotTo( Pixmap pixmap, File file, String name, boolean transparentBackground );

	/**
	 * The optional Action lets a caller be told when the state changes; the overload below omits
	 * it.
	 */
	void beginState( ProcessingState.BusyState state, Optional<Action> stateChangedListener );

	void beginState( ProcessingState.BusyState state );

	/**
	 * Takes the same BusyState type as beginState, so a state is begun and ended by naming the
	 * same value.
	 */
	void endState( ProcessingState.BusyState state );

	void setOption( String option, boolean value );

	QuoteExporter.ReferenceStyle getProjectState();

	void applySettings( Map<ScreenView.UiFlag, Serializable> settings );

	SensorFusion createSensors( SensorListener mergeListener, SensorListener.SensorType... sensors );

	/**
	 * Combines a RetryDecision with the Throwable in one Pair; errorEnum is a raw Class, and the
	 * two flags say whether the user is being waited on and whether a retry is allowed.
	 */
	Pair<RetryObservable.RetryDecision, Throwable> buildErrorResult(
		Class errorEnum,
		Throwable throwable,
		boolean waitingForUser,
		boolean canRetry
	);

	/**
	 * Unlike buildErrorResult, this returns nothing and attaches ErrorReport.ReportData to the
	 * throwable.
	 */
	void reportError( Throwable throwable, ErrorReport.ReportData data, boolean waitingForUser );

	void fitRectangles( Rectangle fbRect, Rectangle vpRect, Rectangle grcoRect );

	Model3D.MarkerCenter getMarkerCenter();

	Model3D.AxisPosition getFirstAxisPosition();

	Vector2 getScreenPosition();

	Model3D.AxisPosition getSecondAxisPosition();

	Model3D.AxisPosition getThirdAxisPosition();

	int getAnimationDuration();
}
