/*
 * Drives the configurator overlay above the 3D view. It inflates the layout and hands the views to
 * a VisualizationFragmentViews helper. From onViewCreated to onDestroyView it is registered as a
 * listener on the price service, which reaches it through the listener methods. Those callbacks
 * post to the handler and check views.attached before touching any view. dispatch turns actions
 * into toolbox mode toggles, scene loads, sends or button group changes. The show and hide methods
 * swap fragments into the left or right toolbox container. refreshOverlay keeps the step-by-step
 * help in line with the scene's load state.
 */
package com.talrerel.osmose.android.activities.recap;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.SettingsActivity;
import com.talrerel.osmose.android.activities.catalog.CatalogFragment;
import com.talrerel.osmose.android.activities.catalog.MultiCatalogFragment;
import com.talrerel.osmose.android.activities.description.FurnitureDescriptionFragment;
import com.talrerel.osmose.android.activities.fragments.camera.CameraFragment;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.activities.partchooser.PartChooserFragment;
import com.talrerel.osmose.android.adapters.RecapBannerAdapter;
import com.talrerel.osmose.android.navigation.content.NavigationRequest;
import com.talrerel.osmose.android.opencv.ImgCorrection;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.BookmarksHelper;
import com.talrerel.osmose.android.util.DirectSender;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.UrlUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.VisualizationHelpSteps;
import com.talrerel.osmose.android.util.popup.ItemPopup;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonContainer;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.app.flow.RecapSettings;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.app.state.ArStateController;
import com.talrerel.osmose.core.chooser.Toolbox.ToolboxMode;
import com.talrerel.osmose.core.chooser.ViewerController;
import com.talrerel.osmose.core.listener.AccessoryRefreshListener;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.listener.ExportListener;
import com.talrerel.osmose.core.listener.ProjectListener;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.mapping.SceneController;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewCategoryChooser;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;
import com.talrerel.osmose.core.persistence.SendType;
import com.talrerel.osmose.core.support.ScreenshotHelper;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiSelector.PoiEntry;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * The configurator screen's fragment over the 3D view: its buttons, panels and toolboxes
 * ({@link VisualizationFragmentViews}), and the configurator's actions that the screen carries out.
 */
public final class VisualizationFragment extends BaseFragment
    implements ActionListener, ProjectListener, AccessoryRefreshListener, ExportListener,
    ItemPopup.ItemPopupListener {

  /**
   * Holds every view reference. attach and detach bracket the view's life, and its attached flag
   * is what the posted callbacks test.
   */
  final VisualizationFragmentViews views = new VisualizationFragmentViews();
  final VisualizationHelpSteps helpSteps = new VisualizationHelpSteps();
  /** The step of the step-by-step help shown, -1 when none. */
  int helpStep = -1;
  /** The mode whose buttons are laid out. */
  Mode3d shownMode;
  /** The top bar's recap of the edited configuration. */
  RecapBannerAdapter recapAdapter;
  /** The screenshot panel's side: shares or deletes through this fragment, then hides the panel. */
  final ScreenshotController screenshotController = new ScreenshotController() {
    @Override
    public Fragment getFragment() {
      return VisualizationFragment.this;
    }

    @Override
    public void onScreenshotUnavailable() {
      // Both cases are handled the same way: the panel animates away.
      views.hideScreenshotPanel(ViewUtils.AnimationMode.ANIMATE);
    }

    @Override
    public void onScreenshotDeleted() {
      views.hideScreenshotPanel(ViewUtils.AnimationMode.ANIMATE);
    }
  };

  /**
   * No arguments are set; the fragment takes its state from ConfiguratorController and the views
   * it attaches.
   */
  public static VisualizationFragment newInstance() {
    return new VisualizationFragment();
  }

  @Override
  public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_visualization, container, false);
  }

  @Override
  public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // This must run before the listeners and showButtons below, because they use the views it
    // binds.
    views.attach(view, savedInstanceState);
    // The close button behaves like the system back button.
    views.closeButton.setOnClickListener(clicked -> getActivity().onBackPressed());
    views.helpButton.setOnClickListener(clicked -> VisualizationFragmentViews.showHelp(controller));
    // Sends the SETTINGS action to the price service. In this class's dispatch, that action
    // toggles the SETTINGS toolbox mode.
    views.settingsButton.setOnClickListener(clicked -> ConfiguratorController.getPriceService().dispatch(Action.SETTINGS));
    showButtons();
    recapAdapter = new RecapBannerAdapter(this);
    ((RecyclerView) view.findViewById(R.id.fragment_visualization_top_banner_recap)).setAdapter(recapAdapter);
    // Registered last, once the views and the recap adapter exist, because the callbacks use both.
    ConfiguratorController.getPriceService().addListener(this);
  }

  /** The point popup's state, which its attach reads back when the screen is recreated. */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    views.poiPopup.saveState(outState);
  }

  @Override
  public void onDestroyView() {
    // Unregistered before detaching, so no new callback is queued against views being torn down.
    // Callbacks already posted still check views.attached.
    ConfiguratorController.getPriceService().removeListener(this);
    views.detach();
    super.onDestroyView();
  }

  /**
   * Lays out the buttons of the configurator's mode, then shows those the project allows; the
   * white-page camera mode shows the camera in the screen's overlay.
   */
  final void showButtons() {
    final Mode3d mode = ConfiguratorController.getPriceService().getSceneController().mode;
    // Remembered so refreshOverlay can tell when the scene's mode has changed and the buttons need
    // laying out again.
    shownMode = mode;
    final FragmentManager manager = getActivity().getSupportFragmentManager();
    // Every mode except the white-page camera removes the camera fragment. In that mode the
    // fragment is added once, and the tag lookup stops a second copy when showButtons runs again.
    if (mode != Mode3d.WHITEPAGE_CAMERA) {
      VisualizationFragmentViews.removeCameraFragment(manager);
    } else if (manager.findFragmentByTag("camera_fragment_tag") == null) {
      manager.beginTransaction()
          .add(((BaseActivity) getActivity()).getOverlayContainer().getId(), new CameraFragment(), "camera_fragment_tag")
          .commit();
    }
    // The container is configured for the mode first, then animated, and then the buttons are
    // refreshed.
    ButtonManager.Companion.configureContainer(views.buttonsController, views.controlsContainer, mode);
    ButtonManager.Companion.animateLayouts(views.buttonsController, views.controlsContainer, true);
    views.updateButtons();
  }

  @Override
  public void dispatch(final Action action) {
    // Most actions only toggle a toolbox mode on the service, and the rest act directly. Actions
    // that are not listed do nothing here.
    final ViewerController service = ConfiguratorController.getPriceService();
    switch (action) {
      case ADD_FURNITURE:
        service.toolbox.toggleMode(ToolboxMode.CATALOG);
        break;
      case REPLACE_FURNITURE:
        service.toolbox.toggleMode(ToolboxMode.CATALOG_REPLACE);
        break;
      case CART:
        service.toolbox.toggleMode(ToolboxMode.RECAP_CART);
        break;
      case DIRECT_SEND:
        service.toolbox.toggleMode(ToolboxMode.RECAP_DIRECT_SEND);
        break;
      case PROJECT_TOP_PRICE:
        service.toolbox.toggleMode(ToolboxMode.RECAP_ONLY);
        break;
      case PROJECT_CREATE:
      // These four project actions share the one project edition mode.
      case PROJECT_EDIT:
      case PROJECT_SAVE:
      case PROJECT_TOP_LABEL:
        service.toolbox.toggleMode(ToolboxMode.PROJECT_EDITION);
        break;
      case THEMES:
        service.toolbox.toggleMode(ToolboxMode.THEMES);
        break;
      case DATASHEET:
        service.toolbox.toggleMode(ToolboxMode.DATASHEET);
        break;
      case SCREENSHOTATOR_TOOLS_OPENING:
        service.toolbox.toggleMode(ToolboxMode.SCREENSHOTATOR_TOOLS);
        break;
      case SETTINGS:
        service.toolbox.toggleMode(ToolboxMode.SETTINGS);
        break;
      case REMOVE_FURNITURE:
        final ProjectState current = service.getSceneController().currentChange;
        final ProjectState removal = new ProjectState();
        // Fills a fresh state with the current change minus the selected ids, and the service then
        // loads that state in place of the current one.
        current.prepareRemoval(removal, current.selectedIds);
        service.load(removal);
        break;
      case PHOTO:
        service.screenshots.takeScreenshot(ScreenshotHelper.ScreenshotType.SCREENSHOT, action);
        break;
      case POIC:
        service.toolbox.setToolboxDisplay(!service.toolbox.animating, true);
        break;
      case POII:
        service.toolbox.setFocused(!service.toolbox.focused, true);
        break;
      case EXPOSURE_FIX_BEGIN_INIT:
        // The first callback dispatches EXPOSURE_FIX_BEGIN to the service, and the second does
        // nothing.
        ImgCorrection.initOpenCv(getActivity(), () -> service.dispatch(Action.EXPOSURE_FIX_BEGIN), () -> {});
        break;
      case PRICE_TOGGLE:
        Model.togglePriceDisplay(service.getSceneController().currentChange.currentCatalog());
        // Only the price toggle button is refreshed after the price display flips.
        views.updateButtons(ButtonManager.ButtonKey.PRICE_TOGGLE);
        ConfiguratorController.getOptions().openDestinations(Scene3dView.Destination.PRICE_CONFIGURABLE);
        break;
      case CAMERA_MODES:
      case MENU_CONFIGURATOR:
      case MENU_END_ACTIONS:
      case MENU_GENERAL:
        // The action's name must also be a ButtonKey constant, because valueOf throws
        // IllegalArgumentException otherwise. For example, MENU_GENERAL removes the MENU_GENERAL
        // group.
        views.buttonsController.removeGroup(views.controlsContainer, ButtonManager.ButtonKey.valueOf(action.name()), true, null);
        break;
      case ADD_TO_CART:
        ConfiguratorController.getShadeService().send(SendType.CART, action);
        break;
      case DIRECT_SEND_BUTTON_MAIN:
        // A sender has to be present: Guava's Optional.get throws IllegalStateException when it is
        // absent.
        ConfiguratorController.getShadeService().send(DirectSender.getSender(getContext()).get(), action);
        break;
      case DIRECT_SEND_BUTTON_SECONDARY:
        ConfiguratorController.getShadeService().send(DirectSender.getEnabledSender(getContext()).get(), action);
        break;
      case BOOKMARKS:
        // Acts on the selected configuration, or on the only one. Success is ignored and errors go
        // to the options' report.
        BookmarksHelper.toggleBookmark(service.getSceneController().currentChange.selectedOrSingleConfiguration().get().furniture(),
            session, bookmarked -> {}, error -> ConfiguratorController.getOptions().onReport(ErrorReport.displayed(error).report));
        break;
      case WEB:
        // Needs a present configuration whose furniture has a URL, since both Optionals are read
        // with get().
        UrlUtils.openUrl(getActivity(), service.getSceneController().currentChange.selectedOrSingleConfiguration().get().furniture().url().get());
        break;
      case SWITCH_3D:
        // From AR or the frozen white page it switches to the viewer. From any other mode,
        // including the viewer, it switches to AR.
        service.supportsMode(shownMode == Mode3d.AR || shownMode == Mode3d.FREEZE_WHITE_PAGE ? Mode3d.VIEWER : Mode3d.AR);
        break;
      default:
        break;
    }
  }

  /** A screenshot was taken: the panel shows it, to share or delete. */
  @Override
  public void refreshAccessories() {
    // The file is read on the calling thread; only the view work is posted.
    final Optional<File> file = ConfiguratorController.getPriceService().screenshots.getScreenshotFile();
    handler.post(() -> {
      // Does nothing if the views were detached in the meantime or if there is no screenshot file.
      if (!views.attached || !file.isPresent()) {
        return;
      }
      final VisualizationFragmentViews.ScreenshotPanel panel = views.screenshotPanel;
      panel.imageView.set(Glide.with(this).load(file.get()).apply(VisualizationFragmentViews.plainRequestOptions));
      ViewUtils.AnimationBuilder.create(panel.container, ViewUtils.AnimationType.ALPHA_IN).start();
      // The listeners are set again for each new screenshot. They go through screenshotController,
      // whose callbacks hide the panel.
      panel.shareButton.setOnClickListener(clicked -> VisualizationFragmentViews.shareScreenshot(screenshotController, clicked));
      panel.deleteButton.setOnClickListener(clicked -> VisualizationFragmentViews.deleteScreenshot(screenshotController, clicked));
      panel.closeButton.setOnClickListener(clicked -> views.hideScreenshotPanel(ViewUtils.AnimationMode.ANIMATE));
    });
  }

  @Override
  public void setProject(final Project workingProject) {
    handler.post(() -> {
      if (views.attached) {
        // A new project can change which buttons are allowed, so they are laid out again and the
        // top bar's recap is refreshed.
        showButtons();
        views.topBarHelper.updateContent(recapAdapter);
      }
    });
  }

  @Override
  public void onFileAction(final Optional<File> file, final Action action) {}

  /** Shows the panel in the toolbox's container on that side, in place of the one shown there. */
  private void showPanel(final int containerId, final Fragment panel) {
    // The flag tells the transaction whether the panel is on the right side: true for settings or
    // themes, false for the catalog or datasheet. The last argument is always false here.
    views.createFragmentTransaction(getChildFragmentManager(), containerId == R.id.visualization_toolbox_right_container, false)
        .replace(containerId, panel)
        .commit();
  }

  private void hidePanel(final int containerId) {
    // Finds whatever fragment is in that container now. An empty container leaves nothing to
    // remove.
    final Fragment panel = getChildFragmentManager().findFragmentById(containerId);
    if (panel != null) {
      views.createFragmentTransaction(getChildFragmentManager(), containerId == R.id.visualization_toolbox_right_container, false)
          .remove(panel)
          .commit();
    }
  }

  /** The part chooser opened on the given filter. */
  private static Fragment partChooser(final Serializable filter) {
    final PartChooserFragment chooser = new PartChooserFragment();
    final Bundle arguments = new Bundle();
    // The filter has to be Serializable to travel in the arguments Bundle.
    arguments.putSerializable("ToolChooserPreloadKey", filter);
    chooser.setArguments(arguments);
    return chooser;
  }

  @Override
  public void showCatalog(final Optional<Configuration> configuration, final Optional category) {
    // Without a configuration, the catalog is given a null navigation request.
    showPanel(R.id.visualization_toolbox_left_container, MultiCatalogFragment.newInstance(
        ControllerType.MULTI_CATALOG_IN_VISUALIZATION,
        configuration.isPresent() ? NavigationRequest.forCollection(configuration.get()) : null));
  }

  @Override
  public void hideCatalog() {
    // The catalog, replacement and datasheet all use the left container, so each hide removes
    // whichever of them is shown there.
    hidePanel(R.id.visualization_toolbox_left_container);
  }

  @Override
  public void showCatalogReplace(final Configuration configuration) {
    showPanel(R.id.visualization_toolbox_left_container, CatalogFragment.newInstance(
        ControllerType.CATALOG_REPLACEMENT_IN_VISUALIZATION, NavigationRequest.forReplacement(configuration)));
  }

  @Override
  public void hideCatalogReplace() {
    hidePanel(R.id.visualization_toolbox_left_container);
  }

  @Override
  public void showCategoryChooser(final ConfigurationViewCategoryChooser chooser) {
    showPanel(R.id.visualization_toolbox_right_container, ShadeCategoryChooserFragment.newInstance(chooser));
  }

  @Override
  public void hideShadeCategoryChooser() {
    // The right container is shared in the same way, so each of its hide methods removes whatever
    // right panel is shown.
    hidePanel(R.id.visualization_toolbox_right_container);
  }

  @Override
  public void showConfiguration(final Configuration configuration, final PoiEntry entry) {
    showPanel(R.id.visualization_toolbox_right_container,
        partChooser(ConfiguratorController.getPriceService().getChooserService().loadFilter(entry, configuration)));
  }

  @Override
  public void hideConfiguration() {
    hidePanel(R.id.visualization_toolbox_right_container);
  }

  @Override
  public void showDatasheet(final Configuration configuration) {
    showPanel(R.id.visualization_toolbox_left_container, FurnitureDescriptionFragment.newInstance(
        NavigationRequest.forFurniture(configuration.furniture(), Optional.absent()), ControllerType.DATASHEET_IN_VISUALIZATION));
  }

  @Override
  public void hideDatasheet() {
    hidePanel(R.id.visualization_toolbox_left_container);
  }

  @Override
  public void showPoi(final PointOfInformation pointOfInformation) {
    // This fragment is passed as the popup's ItemPopupListener.
    views.poiPopup.show(this, new ItemPopup.PointOfInformationContent(pointOfInformation), ViewUtils.AnimationMode.ANIMATE);
  }

  @Override
  public void hidePoi() {
    views.poiPopup.hide(ViewUtils.AnimationMode.ANIMATE);
  }

  @Override
  public void showProjectEdition() {
    showPanel(R.id.visualization_toolbox_right_container, new ProjectMenuFragment());
  }

  @Override
  public void hideProjectEdition() {
    hidePanel(R.id.visualization_toolbox_right_container);
  }

  @Override
  public void showRecap(final ExportMode mode) {
    showPanel(R.id.visualization_toolbox_right_container, RecapFragment.newInstance(
        VisualizationFragmentViews.toActivityType(RecapSettings.RecapStyle.valueOf(mode.name()))));
  }

  @Override
  public void hideRecap() {
    hidePanel(R.id.visualization_toolbox_right_container);
  }

  @Override
  public void showScreenshot(final File file) {
    views.showScreenshot(file);
  }

  @Override
  public void clearScreenshot() {
    // Passing a null file is how the shown screenshot is cleared.
    views.showScreenshot(null);
  }

  @Override
  public void showScreenshotTools() {
    // Like the camera, the screenshot tools go through the activity's fragment manager rather than
    // this fragment's child manager.
    VisualizationFragmentViews.showScreenshotator((BaseActivity) getActivity(), getActivity().getSupportFragmentManager());
  }

  @Override
  public void hideScreenshotTools() {
    VisualizationFragmentViews.hideScreenshotator((BaseActivity) getActivity(), getActivity().getSupportFragmentManager());
  }

  @Override
  public void showSettings() {
    final SettingsActivity.SettingsFragment settings = new SettingsActivity.SettingsFragment();
    final Bundle arguments = new Bundle();
    // The settings panel opens in normal mode with the in-visualization settings controller type.
    putFragmentArguments(arguments, OpeningMode.NORMAL, ControllerType.SETTINGS_IN_VISUALIZATION);
    settings.setArguments(arguments);
    showPanel(R.id.visualization_toolbox_right_container, settings);
  }

  @Override
  public void hideSettings() {
    hidePanel(R.id.visualization_toolbox_right_container);
  }

  @Override
  public void showThemes() {
    showPanel(R.id.visualization_toolbox_right_container,
        partChooser(ConfiguratorController.getPriceService().getChooserService().getFilter()));
  }

  @Override
  public void hideThemes() {
    hidePanel(R.id.visualization_toolbox_right_container);
  }

  /** A full-screen panel slides the buttons out and hides the top bar; leaving it brings them back. */
  @Override
  public void enterFullscreen() {
    handler.post(() -> {
      if (views.attached) {
        SlideOutRunnable.create(views).run();
      }
    });
  }

  @Override
  public void exitFullscreen() {
    handler.post(() -> {
      if (views.attached) {
        ButtonManager.Companion.applyLayoutAnimation(views.controlsContainer, ViewUtils.AnimationMode.ANIMATE);
        // The buttons are animated back in before the top bar shows again.
        views.topBarHelper.show();
      }
    });
  }

  @Override
  public void clearSelection() {}

  @Override
  public void refreshBookmarks() {
    handler.post(() -> {
      if (views.attached) {
        views.updateButtons(ButtonManager.ButtonKey.BOOKMARKS);
      }
    });
  }

  @Override
  public void refreshConfiguration() {}

  /**
   * The step-by-step help shows while the first load is finished (the 3D tutorial), and goes when
   * that state ends (the configurator's help is then off, as a shown showcase). The tutorial panel
   * shows the guidance of the AR or white-page state.
   */
  @Override
  public void refreshOverlay() {
    handler.post(() -> {
      // A new mode lays out its own buttons (and the camera of the white-page camera mode).
      if (views.attached && ConfiguratorController.getPriceService().getSceneController().mode != shownMode) {
        showButtons();
      }
      if (views.attached) {
        showTutorial();
      }
      final boolean tutorial = ConfiguratorController.getPriceService().getSceneController().elementState
          .equals(ArStateController.LoadState.FIRST_LOAD_FINISHED);
      // Returns early when detached or when the help already matches the state: tutorial true with
      // helpStep at 0 or more, or tutorial false with helpStep at -1. So only a change starts or
      // ends the help.
      if (!views.attached || tutorial == helpStep >= 0) {
        return;
      }
      if (tutorial) {
        // This sets helpStep to 0, so later refreshes in the same state return early.
        showHelpStep(0);
      } else {
        helpStep = -1;
        // Resetting helpStep to -1 means a later return to the tutorial state starts again from
        // step 0.
        ButtonManager.Companion.clearContainer(views.controlsContainer);
        Preferences.disable("CONFIGURATOR_SCREEN_ID");
      }
    });
  }

  /**
   * The tutorial panel's guidance for the AR state: the marker's (Vuforia) or ARCore's
   * (markerless) search, the furniture asked for, the white-page steps; none otherwise.
   */
  private void showTutorial() {
    final SceneController scene = ConfiguratorController.getPriceService().getSceneController();
    // Read on every call. For the two AR start states it chooses between markerless and marker
    // guidance.
    final boolean markerless = Preferences.getBoolean(getContext(), "IS_AR_CORE_AVAILABLE");
    final VisualizationFragmentViews.TutorialState state;
    switch (scene.partState) {
      case AR_INITIALIZING:
        state = markerless ? VisualizationFragmentViews.TutorialState.AR_MARKERLESS_INIT : VisualizationFragmentViews.TutorialState.AR_MARKER_INITIALIZING;
        break;
      case AR_SEARCHING:
        // Markerless AR shows the same init guidance while initializing and while searching.
        state = markerless ? VisualizationFragmentViews.TutorialState.AR_MARKERLESS_INIT : VisualizationFragmentViews.TutorialState.AR_MARKER_SEARCH;
        break;
      case AR_NEEDS_FURNIURE:
        state = VisualizationFragmentViews.TutorialState.AR_NEEDS_FURNITURE;
        break;
      case WHITE_PAGE_CAMERA:
        state = VisualizationFragmentViews.TutorialState.WHITEPAGE_CAMERA;
        break;
      case WHITE_PAGE_EDITION_STEP1:
        state = VisualizationFragmentViews.TutorialState.WHITEPAGE_EDITION_STEP1;
        break;
      case WHITE_PAGE_EDITION_STEP2:
        state = VisualizationFragmentViews.TutorialState.WHITEPAGE_EDITION_STEP2;
        break;
      default:
        state = VisualizationFragmentViews.TutorialState.EMPTY;
    }
    // The panel is only redrawn on a state change, so repeated refreshes in one state leave it as
    // it is.
    if (state != views.tutorialPanel.state) {
      views.tutorialPanel.showTutorial(getActivity(), state);
    }
    // The distance and orientation indicators are updated on every refresh, even when the tutorial
    // state is unchanged.
    views.onArMarkerStateChanged(scene.distanceState, scene.orientationState);
  }

  @Override
  public void refreshParts() {
    handler.post(() -> {
      if (views.attached) {
        views.refreshMaskEditorButtons();
      }
    });
  }

  @Override
  public void refreshPoiLabels() {}

  @Override
  public void setDrawingMode(final boolean drawing) {}

  @Override
  public void setCaptureToolsVisible(final boolean visible) {}

  @Override
  public boolean hasUnsavedChanges() {
    return false;
  }

  @Override
  public boolean isBusy() {
    return false;
  }

  @Override
  public boolean showShowcase(final Object id) {
    if ("MainVisualizationFragmentStepByStepHelp".equals(id)) {
      // Setting FIRST_LOAD_FINISHED is what refreshOverlay treats as the tutorial state, which
      // starts the help at step 0.
      ArStateController.setLoadState(ArStateController.LoadState.FIRST_LOAD_FINISHED, true);
      return true;
    }
    return super.showShowcase(id);
  }

  /**
   * Shows that step of the step-by-step help next to its button (a tap shows the next one); past
   * the last step the help closes.
   */
  final void showHelpStep(final int index) {
    // The lambda gives the help steps the keys of active buttons found in the container's layouts.
    // A key is added once for each layout that holds it, so a button in two layouts is listed
    // twice.
    final VisualizationHelpSteps.HelpStepInfo info = helpSteps.getStepInfo(getContext(), index, () -> {
      final List<ButtonManager.ButtonKey> keys = Lists.newArrayList();
      for (final ButtonInstance button : views.buttonsController.buttons.values()) {
        for (final TalrerelButtonLayout layout : views.controlsContainer.findLayouts(Optional.absent())) {
          if (button.isActive() && layout.hasButton(button.key)) {
            keys.add(button.key);
          }
        }
      }
      return keys;
    });
    // finishFirstLoad ends the help. helpStep is not changed here, and refreshOverlay resets it to
    // -1 once the load state leaves FIRST_LOAD_FINISHED.
    if (info == null) {
      ArStateController.finishFirstLoad();
      return;
    }
    helpStep = index;
    // A button step anchors the help to that step's action's button. Any other step is centred and
    // carries no action.
    final boolean onButton = info.step.type == VisualizationHelpSteps.StepType.BUTTON;
    ButtonManager.Companion.addButtonView(views.controlsContainer, new TalrerelButtonContainer.HelpConfig(
        onButton ? Optional.of(info.step.action) : Optional.absent(),
        onButton ? TalrerelButtonContainer.HelpPosition.BUTTON : TalrerelButtonContainer.HelpPosition.CENTER,
        ResourceUtils.dpToPx(getContext(), 120), ResourceUtils.dpToPx(getContext(), 240), false), help -> {
          ((ViewGroup) help).removeAllViews();
          // The help view is emptied above and refilled with a title and a message each time a
          // step is shown.
          final TextView title = new TextView(getContext());
          title.setText(info.title);
          ((ViewGroup) help).addView(title);
          final TextView message = new TextView(getContext());
          message.setText(info.message);
          ((ViewGroup) help).addView(message);
          // helpStep is read when the tap happens, not when the listener is made, so tapping step
          // 2 shows step 3.
          help.setOnClickListener(clicked -> showHelpStep(helpStep + 1));
        });
  }

  @Override
  public void onInfosClicked(final ItemPopup.PopupContent content) {}

  @Override
  public void onVisualizeClicked(final ItemPopup.PopupContent content) {}

  @Override
  public void onClose() {
    // Closing the popup clears the toolbox's point of information.
    ConfiguratorController.getPriceService().getToolbox().setPointOfInformation(Optional.absent());
  }

  /**
   * The screen that shows the last screenshot: shares or deletes it through the fragment and is
   * told when there is none or when it is deleted.
   */
  public interface ScreenshotController {
    Fragment getFragment();

    void onScreenshotUnavailable();

    void onScreenshotDeleted();
  }
}
