/*
 * Binds and drives the views of the visualization screen: onAttach looks up the containers, panels
 * and popup in the root view, and onDetach releases them, so every method that touches a view
 * expects to run between those two calls. updateButtons reads one ProjectState snapshot from the
 * scene controller and turns it into the visibility, activation and grouping of the bottom buttons
 * through ButtonManager. The state shared across calls is ButtonManager's buttons map and the
 * activated flags stored on each ButtonKey. Static helpers run fragment transactions for the
 * overlay, the camera fragment and the recap mapping, and share or delete the current screenshot
 * file. TutorialPanel shows one feedback view at a time for each TutorialState: inflateFeedback
 * builds it, layoutFeedback may size it, and showFeedback swaps it in.
 */
package com.talrerel.osmose.android.activities.recap;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.VideoActivity;
import com.talrerel.osmose.android.activities.fragments.ScreenshotatorFragment;
import com.talrerel.osmose.android.activities.recap.ButtonManager.ButtonKey;
import com.talrerel.osmose.android.presentation.activity.BaseActivityInterface;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.AnimatorManager;
import com.talrerel.osmose.android.util.ConnectivityUtils;
import com.talrerel.osmose.android.util.DisplayTexts;
import com.talrerel.osmose.android.util.TalrerelFileProvider;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.popup.ItemPopup;
import com.talrerel.osmose.android.util.UrlUtils;
import com.talrerel.osmose.android.util.video.VideoFragment;
import com.talrerel.osmose.android.util.views.TalrerelAnimatedView;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.android.util.views.ViewComponent;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonContainer;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.app.flow.RecapSettings;
import com.talrerel.osmose.core.mapping.ButtonState;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.analytics.AnalyticsService;
import com.talrerel.osmose.core.analytics.AnalyticsTracker;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.app.state.ArStateController;
import com.talrerel.osmose.core.database2.DataCaches;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.tracking.Tracker;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.ShapeEditorCallback;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The view fields below are filled by onAttach and set back to null by onDetach, so between a
 * detach and the next attach any method that reads them without checking attached will find null
 * references.
 */
@SuppressWarnings("AccessStaticViaInstance")
public final class VisualizationFragmentViews extends ViewComponent {
   /**
    * Glide options that scale the decoded size by ResourceUtils.memoryScale and keep Glide's
    * default caching; they are package-visible, so other classes in this package can share them.
    */
   static final RequestOptions plainRequestOptions = new RequestOptions()
      .sizeMultiplier(ResourceUtils.memoryScale);
   /**
    * Request options used to display screenshots on occultation view.
    */
   private static final RequestOptions screenshotRequestOptions = new RequestOptions()
      .sizeMultiplier(ResourceUtils.memoryScale)
      .skipMemoryCache(true)
      .diskCacheStrategy(DiskCacheStrategy.NONE);

   /**
    * Touch interception view.
    */
   ViewGroup touchInterceptView;
   /**
    * Occultation view. Also used to display screenshots.
    */
   ViewGroup occultationView;
   /**
    * Button layouts container.
    */
   TalrerelButtonContainer controlsContainer;
   /**
    * Container for left-side toolbox.
    */
   ViewGroup leftToolboxContainer;
   /**
    * Container for right-side toolbox.
    */
   ViewGroup rightToolboxContainer;
   /**
    * Top panel.
    */
   final VisualizationTopBanner topBarHelper = new VisualizationTopBanner();
   /**
    * Screenshot panel.
    */
   final ScreenshotPanel screenshotPanel = new ScreenshotPanel();
   /**
    * Tutorial panel. Contains different views.
    */
   final TutorialPanel tutorialPanel = new TutorialPanel();
   /**
    * The popup is created once with its fixed key string, and each onAttach binds it to the POI
    * container and resets its loaded flag.
    */
   final ItemPopup poiPopup = new ItemPopup("VisualisationPOIPopup");
   final Handler handler = new Handler();
   /**
    * A Handler built with the no-argument constructor binds to the constructing thread's Looper,
    * so marker updates posted here run on that thread. Only onArMarkerStateChanged posts to it,
    * which is why clearing all its callbacks drops nothing else.
    */
   private final Handler mainHandler = new Handler();
   /**
    * Manage the buttons displayed.
    */
   final ButtonManager buttonsController = new ButtonManager();

   /**
    * Close, help and settings button references are looked up in onAttach through the inherited
    * view field rather than through rootView.
    */
   View closeButton;
   View helpButton;
   /**
    * The settings button is only ever made visible here, when the enable_configurator_settings
    * resource is true; with the flag false it keeps the visibility set in the layout.
    */
   View settingsButton;

   /**
    * Must run before updateButtons, the tutorial calls or any screenshot display, since those read
    * controlsContainer, occultationView and the panel views that are bound here. The line count is
    * set first, before any button of this attach is built.
    */
   @Override
   public final void onAttach(
      @NonNull final View rootView,
      final Bundle savedInstanceState
   ) {
      // With the bottom UI, button labels are limited to one line. Otherwise the line count comes
      // from the resource.
      buttonsController.lineCount = isConfiguratorBottomUiEnabled()
         ? 1
         : context.getResources().getInteger(R.integer.configurator_buttons_text_lines);
      // These three lookups use the inherited view field, while the rest of the method uses
      // rootView.
      closeButton = view.findViewById(R.id.fragment_visualization_close);
      helpButton = view.findViewById(R.id.fragment_visualization_help);
      settingsButton = view.findViewById(R.id.fragment_visualization_settings);

      // The button is never hidden from here, so a layout that already shows it stays visible
      // whatever the flag.
      if (context.getResources().getBoolean(R.bool.enable_configurator_settings)) {
         settingsButton.setVisibility(View.VISIBLE);
      }

      // Top helper.
      topBarHelper.attach(rootView.findViewById(R.id.fragment_visualization_topbar), savedInstanceState);
      // Toolboxes containers.
      leftToolboxContainer = rootView.findViewById(R.id.visualization_toolbox_left_container);
      rightToolboxContainer = rootView.findViewById(R.id.visualization_toolbox_right_container);
      // Occultation layout.
      occultationView = rootView.findViewById(R.id.fragment_visualization_occultation);
      // Touch interception.
      touchInterceptView = rootView.findViewById(R.id.fragment_visualization_touch_intercept);
      // Bottom buttons.
      controlsContainer = rootView.findViewById(R.id.fragment_visualization_controls);
      // Both panels receive the same root view and each looks up its own children in their
      // onAttach.
      tutorialPanel.attach(rootView, savedInstanceState);
      screenshotPanel.attach(rootView, savedInstanceState);
      // The popup is attached to its own container view rather than to the whole root.
      poiPopup.attach(rootView.findViewById(R.id.visualization_poi_container), savedInstanceState);
      // Marks the popup as not loaded on every attach.
      poiPopup.loaded = false;

      // Tutorial container margins.
      controlsContainer.findLayout(TalrerelButtonLayout.Position.LEFT).setSizeListener((display, offset) -> {
         // The size listener's first value becomes the tutorial's left margin, and the offset is
         // ignored. The margin only takes effect while the current feedback is fullscreen; see
         // applyMargins.
         tutorialPanel.marginLeft = display;
         tutorialPanel.applyMargins();
      });
      // Same as the left side, for the right button layout and the right margin.
      controlsContainer.findLayout(TalrerelButtonLayout.Position.RIGHT).setSizeListener((display, offset) -> {
         tutorialPanel.marginRight = display;
         tutorialPanel.applyMargins();
      });
   }

   /**
    * Releases every view reference this class holds and detaches the sub-components, so a detached
    * instance keeps no views from the old layout; dispatchBackPress, updateDrawingButtons and
    * hideScreenshotPanel check attached for this reason.
    */
   @Override
   public final void onDetach() {
      closeButton = null;
      helpButton = null;
      leftToolboxContainer = null;
      rightToolboxContainer = null;
      touchInterceptView = null;
      occultationView = null;
      controlsContainer = null;
      // Each panel nulls its own fields in its onDetach; the tutorial panel also clears its
      // feedback references.
      tutorialPanel.detach();
      screenshotPanel.detach();

      topBarHelper.detach();

      poiPopup.detach();

      // Button caches are cleared with the views, so no ButtonInfo keeps a view from the detached
      // layout.
      buttonsController.buttonGroups.clear();
      buttonsController.buttons.clear();
   }

   /**
    * Refresh all buttons, and drawing buttons when in mask editor mode.
    */
   final void refreshMaskEditorButtons() {
      // Passing no filter to updateButtons refreshes every button group before the drawing buttons
      // are considered.
      updateButtons();
      // Drawing buttons are only refreshed in mask editor mode.
      if (ConfiguratorController.getPriceService().getSceneController().mode.equals(Mode3d.MASK_EDITOR)) {
         updateDrawingButtons();
      }
   }

   /**
    * Animate occultation view and hide touch interception view.
    *
    * @param animationType Animation type.
    */
   final void animateOccultation(final ViewUtils.AnimationType animationType) {
      // Cancels running animations first, so a new occultation animation does not compete with an
      // old one.
      AnimatorManager.cancelAnimations(occultationView);
      // The animation type given by the caller decides whether the occultation view fades in or
      // out.
      ViewUtils
         .AnimationBuilder.create(occultationView, animationType)
         .start();
      // Any animation still running on the intercept view is cancelled before it is set GONE.
      AnimatorManager.cancelAnimations(touchInterceptView);
      touchInterceptView.setVisibility(View.GONE);
   }

   /**
    * Returns true when the back press was used to close extra button groups, and false when
    * nothing was closed or the component is detached.
    */
   final boolean dispatchBackPress() {
      // Returns false when detached, so the caller falls back to its own back handling.
      if (attached) {
         // For example, with two layouts where the first removes nothing and the second removes a
         // group, result goes false and then true, and the method returns true.
         boolean result = false;
         // Back press is consumed if any layout dropped a group; "|| result" keeps an earlier true
         // and still visits every layout, so all extra groups close in one press.
         for (TalrerelButtonLayout layout : controlsContainer.findLayouts(Optional.absent())) {
            result = buttonsController.removeOtherGroups(layout, null) || result;
         }
         return result;
      }
      return false;
   }

   /**
    * Enables each drawing button only when its action is in the scene controller's displayed
    * elements. For example, a list holding only UNDO enables undo and disables redo and clear.
    */
   final void updateDrawingButtons() {
      // Drawing buttons are only updated while attached and when a shape editor exists. The edit
      // actions are read now and applied once attached.
      if (attached && ConfiguratorController.getPriceService().getSceneController().mode.equals(Mode3d.MASK_EDITOR)) {
         // The list is read now, in this call, and the deferred block below uses this same list
         // when it runs.
         final List<ShapeEditorCallback.EditAction> drawingAction = ConfiguratorController.getPriceService().getSceneController().displayedElements;
         runWhenAttached(() -> {
            // Clear.
            buttonsController.setButtonEnabled(ButtonKey.DRAWING_CLEAR, drawingAction.contains(ShapeEditorCallback.EditAction.CLEAR_ALL));
            // Redo.
            buttonsController.setButtonEnabled(ButtonKey.DRAWING_REDO, drawingAction.contains(ShapeEditorCallback.EditAction.REDO));
            // Undo.
            buttonsController.setButtonEnabled(ButtonKey.DRAWING_UNDO, drawingAction.contains(ShapeEditorCallback.EditAction.UNDO));
         });
      }
   }

   /**
    * Update buttons groups related to UI state (configuration, project, room...).
    * An empty filter updates every button.
    */
   final void updateButtons(final ButtonKey... buttonsFilters) {
      // An empty varargs call gives an empty list, which every section below treats as "update
      // everything"; a non-empty list limits the work to the keys it names.
      final List<ButtonKey> filters = Arrays.asList(buttonsFilters);
      // The project state is read once, so every section of this call works from the same
      // snapshot.
      final ProjectState projectState = ConfiguratorController.getPriceService().getSceneController().currentChange;

      // Multi-selection.
      if (filters.isEmpty() || filters.contains(ButtonKey.MULTI_SELECTION)) {
         // Three cases follow from this state: HIDDEN hides the button, ENABLED shows it
         // activated, and any other value shows it not activated.
         final ProjectState.MultiSelectionState multiSelectionState = projectState.getMultiSelectionState();
         final boolean displayMultiSelection = !multiSelectionState.equals(ProjectState.MultiSelectionState.HIDDEN);
         final boolean enableMultiSelection = multiSelectionState.equals(ProjectState.MultiSelectionState.ENABLED);
         final View multiSelectionButton = getButtonView(ButtonKey.MULTI_SELECTION);

         // The activated flag is kept on the enum key, so it outlives any button view; the view,
         // when one exists, is synced from the key.
         ButtonKey.MULTI_SELECTION.setIsActivated(enableMultiSelection);
         if (multiSelectionButton != null) {
            multiSelectionButton.setActivated(ButtonKey.MULTI_SELECTION.isActivated());
         }
         setButtonVisible(ButtonKey.MULTI_SELECTION, displayMultiSelection);
      }

      // Price display.
      if (filters.isEmpty() || filters.contains(ButtonKey.PRICE_TOGGLE)) {
         final View priceButton = getButtonView(ButtonKey.PRICE_TOGGLE);

         // The price button is activated whenever prices are not hidden in the project state.
         ButtonKey.PRICE_TOGGLE.setIsActivated(!projectState.isPriceHidden());
         if (priceButton != null) {
            priceButton.setActivated(ButtonKey.PRICE_TOGGLE.isActivated());
         }
      }

      // Themes.
      if (filters.isEmpty() || filters.contains(ButtonKey.THEMES)) {
         final boolean displayThemes;
         // When the global theme-button switch is off, the selection is never inspected and the
         // button is hidden.
         if (!ModelConfiguration.enableThemeButton) {
            displayThemes = false;
         }
         else {
            // A selected or single configuration takes precedence; the multi-selection list is
            // only read when this is absent.
            final Optional<Configuration> selected = projectState.selectedOrSingleConfiguration();
            ShadeConfig shadeConfig = ShadeConfig.NO_CONFIG;
            if (selected.isPresent()) {
               final Furniture furniture = selected.get().furniture();
               // A configuration without furniture gives NO_CONFIG, and so no themes button.
               if (furniture == null) {
                  shadeConfig = ShadeConfig.NO_CONFIG;
               }
               else {
                  shadeConfig = furniture.shadeConfig();
               }
            }
            else {
               // An empty selection list leaves shadeConfig at NO_CONFIG, which hides the button.
               final List<Configuration> selectedConfigurations = projectState.selectedConfigurations();
               if (!selectedConfigurations.isEmpty()) {
                  // Selected configurations share a shade config only if they share the same dressing.
                  Optional<Long> dressingId = Optional.absent();
                  final int size = selectedConfigurations.size();
                  // Stops at the first furniture whose dressing differs from the first one, or
                  // whose shade config cannot show the button. For example, with three selections
                  // where the second has another dressing, the loop exits at index 1 with
                  // NO_CONFIG and the third is never read.
                  for (int index = 0; index < size; index++) {
                     final Configuration selectedConfig = selectedConfigurations.get(index);
                     if (index == 0) {
                        // The first selected item sets both the shade config to display and the
                        // dressing id that every later item is compared against.
                        shadeConfig = selectedConfig.furniture().shadeConfig();
                        dressingId = selectedConfig.furniture().getDressingId();
                     }
                     else if (!dressingId.equals(selectedConfig.furniture().getDressingId())) {
                        dressingId = Optional.absent();
                        shadeConfig = ShadeConfig.NO_CONFIG;
                     }
                     // An absent dressing id on the first item also ends the loop, so the first
                     // item's shade config alone decides visibility.
                     if (!dressingId.isPresent() || !shadeConfig.canDisplayMainShadeButton) {
                        break;
                     }
                  }
               }
            }
            // Whichever branch ran, visibility is decided only by the final shade config's
            // canDisplayMainShadeButton flag.
            displayThemes = shadeConfig.canDisplayMainShadeButton;
         }
         setButtonVisible(ButtonKey.THEMES, displayThemes);
      }

      // Switch to AR.
      if (filters.isEmpty() || filters.contains(ButtonKey.SWITCH_AR)) {
         // The AR button is shown unless AR-on-rooms is enabled and the project already has a room
         // configuration.
         final boolean enableArButton = !DataLayer.version().getVersion().enableArOnRooms ||
                                        !projectState.project.roomConfiguration(false).isPresent();
         // For example, with AR on rooms enabled and a project that has a room configuration,
         // enableArButton is false and the button is hidden; with AR on rooms disabled, it is
         // always shown.
         setButtonVisible(ButtonKey.SWITCH_AR, enableArButton);
      }

      // Add furniture.
      if (filters.isEmpty() || filters.contains(ButtonKey.ADD_FURNITURE)) {
         // Compute buttons to use.
         final ProjectState.ConfigurationOperation operationFilter;
         // When multi-selection is not allowed, the operation is DISABLED whatever is selected.
         if (projectState.isMultiSelectionAllowed()) {

            final List<Configuration> selectedConfigurations = projectState.selectedConfigurations();
            final int selectedCount = selectedConfigurations.size();
            // With nothing selected, only the add button is offered.
            if (selectedCount == 0) {
               // Nothing is selected, display only add.
               operationFilter = ProjectState.ConfigurationOperation.ADD;
            }
            else {
               // Something is selected.
               final boolean elementCollection = selectedCount == 1 && selectedConfigurations.get(0).furniture().hasCollection();
               // Counts the basic configurations that would remain after removing the selection.
               // For example, 5 configurations with 2 selected gives 3, which allows removal.
               final int nonSelectedCount = projectState.project.basicConfigurations().size() - selectedCount;
               // Removal is allowed when a visible 3D room remains, when deleting the last
               // furniture is configured as allowed, or when at least one unselected configuration
               // would remain. The && binds tighter than the ||s, so only the room check needs
               // both parts.
               final boolean enableRemoveLastFurniture =
                  projectState.project.environment().type() == EnvironmentType.ROOM_3D &&
                     projectState.project.environment().room().isVisible() ||
                     ModelConfiguration.enableLastFurnitureDeletion ||
                     nonSelectedCount > 0;

               // Compute filter.
               if (enableRemoveLastFurniture) {
                  // For example, one selected item out of one basic configuration, no visible 3D
                  // room and last-furniture deletion off gives nonSelectedCount 0 and no removal;
                  // with a collection the filter is REPLACE, without one it is DISABLED.
                  if (elementCollection) {
                     // Remove and replace.
                     operationFilter = ProjectState.ConfigurationOperation.REMOVE_OR_REPLACE;
                  }
                  else {
                     // Remove only.
                     operationFilter = ProjectState.ConfigurationOperation.REMOVE;
                  }
               }
               else {
                  if (elementCollection) {
                     // Replace only.
                     operationFilter = ProjectState.ConfigurationOperation.REPLACE;
                  }
                  else {
                     // Disabled only.
                     operationFilter = ProjectState.ConfigurationOperation.DISABLED;
                  }
               }
            }
         }
         else {
            operationFilter = ProjectState.ConfigurationOperation.DISABLED;
         }

         // ADD and the remove/replace cases all swap the group anchored at ADD_FURNITURE. DISABLED
         // hides all three furniture buttons.
         switch (operationFilter) {
            // The group anchored at ADD_FURNITURE is replaced by a group holding only the add
            // button.
            case ADD:
               buttonsController.replaceGroup(
                  controlsContainer,
                  ButtonKey.ADD_FURNITURE,
                  Lists.newArrayList(ButtonKey.ADD_FURNITURE)
               );
               break;
            case REMOVE:
            case REMOVE_OR_REPLACE:
            case REPLACE:
               // The list gets REMOVE_FURNITURE for REMOVE, REPLACE_FURNITURE for REPLACE, and
               // both, remove first, for REMOVE_OR_REPLACE.
               final List<ButtonKey> foregroundOperations = Lists.newArrayList();
               if (operationFilter.equals(ProjectState.ConfigurationOperation.REMOVE) ||
                   operationFilter.equals(ProjectState.ConfigurationOperation.REMOVE_OR_REPLACE)) {
                  foregroundOperations.add(ButtonKey.REMOVE_FURNITURE);
               }
               if (operationFilter.equals(ProjectState.ConfigurationOperation.REPLACE) ||
                   operationFilter.equals(ProjectState.ConfigurationOperation.REMOVE_OR_REPLACE)) {
                  foregroundOperations.add(ButtonKey.REPLACE_FURNITURE);
               }
               // The remove or replace buttons take the place of the group anchored at
               // ADD_FURNITURE, so add is not shown next to them.
               buttonsController.replaceGroup(
                  controlsContainer,
                  ButtonKey.ADD_FURNITURE,
                  foregroundOperations
               );
               break;
            // Reached for DISABLED and for any other operation value, so no furniture button is
            // left visible.
            default:
               setButtonVisible(ButtonKey.ADD_FURNITURE, false);
               setButtonVisible(ButtonKey.REMOVE_FURNITURE, false);
               setButtonVisible(ButtonKey.REPLACE_FURNITURE, false);
               break;
         }
      }

      // Current project.
      if (filters.isEmpty() || filters.contains(ButtonKey.PROJECT_EDIT)) {
         // Puts PROJECT_CREATE_ROOM in place of the default button when a room can be created, and
         // swaps back otherwise. Both calls pass the same project button state.
         if (!projectState.isPersisted()) {
            // The two branches differ only in argument order: an unpersisted project passes
            // PROJECT_CREATE_ROOM first and the default key second, and a persisted one swaps
            // them.
            buttonsController.replaceButton(
               controlsContainer,
               ButtonKey.PROJECT_CREATE_ROOM,
               ButtonManager.defaultButtonKey(),
               projectState.hasProjectData()
            );
         }
         else {
            buttonsController.replaceButton(
               controlsContainer,
               ButtonManager.defaultButtonKey(),
               ButtonKey.PROJECT_CREATE_ROOM,
               projectState.hasProjectData()
            );
         }
      }

      // Point of interest category.
      if (filters.isEmpty() || filters.contains(ButtonKey.POIC)) {
         // The point-of-interest category button follows whether the current selection is
         // configurable.
         setButtonVisible(ButtonKey.POIC, projectState.isConfigurableSelection());
      }

      // Child configuration points of interest.
      if (filters.isEmpty() || filters.contains(ButtonKey.POII)) {
         // The child POI button follows the project state's own decision on whether POIs should be
         // displayed.
         setButtonVisible(ButtonKey.POII, projectState.shouldDisplayPois());
      }

      // Web button
      if (filters.isEmpty() || filters.contains(ButtonKey.WEB)) {
         // The && chain stops at the first false condition, so get() is only called after
         // isPresent returned true.
         final Optional<Configuration> selected = projectState.selectedOrSingleConfiguration();
         setButtonVisible(ButtonKey.WEB,
            selected.isPresent() &&
            !selected.get().isRoom() &&
            selected.get().hasFurniture() &&
            selected.get().furniture().hasUrl()
         );
      }

      // Bookmarks button.
      if (filters.isEmpty() || filters.contains(ButtonKey.BOOKMARKS)) {
         // Enabled means the furniture is bookmarked, Disabled means it is not, and Hidden covers
         // the feature being off or no furniture being selected.
         final ButtonState state;
         DataLayer.version();
         if (ModelConfiguration.enableConfiguratorBookmarks) {
            final Optional<Configuration> selected = projectState.selectedOrSingleConfiguration();
            if (selected.isPresent() && selected.get().furniture() != null) {
               final Configuration configuration = selected.get();
               // The bookmark lookup is by furniture id, so every configuration of the same
               // furniture shares one bookmark state.
               state = DataCaches.getBookmarkStorage().containsFurniture(configuration.furniture().id())
                  ? ButtonState.Enabled
                  : ButtonState.Disabled;
            }
            else {
               state = ButtonState.Hidden;
            }
         }
         else {
            state = ButtonState.Hidden;
         }

         final View bookmarkButton = getButtonView(ButtonKey.BOOKMARKS);
         // The activated flag is stored on the key even when the view does not exist yet, so a
         // view created later can read it.
         ButtonKey.BOOKMARKS.setIsActivated(state.equals(ButtonState.Enabled));
         // The view's activated state is only synced while the button is displayed.
         if (bookmarkButton != null && state.isButtonDisplayed()) {
            bookmarkButton.setActivated(ButtonKey.BOOKMARKS.isActivated());
         }
         // Visibility comes from the state's isButtonDisplayed flag, so the view is kept in step
         // with the key before it is shown.
         setButtonVisible(ButtonKey.BOOKMARKS, state.isButtonDisplayed());
      }

      // Datasheet button.
      if (filters.isEmpty() || filters.contains(ButtonKey.DATASHEET)) {
         DataLayer.version();
         boolean displayDatasheet = false;
         // The datasheet button shows only when the feature is on and the selected configuration's
         // catalog reports a datasheet; in every other case it stays false.
         if (ModelConfiguration.enableConfiguratorDatasheet) {
            final Optional<Configuration> selected = projectState.selectedOrSingleConfiguration();
            if (selected.isPresent() && selected.get().furniture().catalog().datasheet()) {
               displayDatasheet = true;
            }
         }
         setButtonVisible(ButtonKey.DATASHEET, displayDatasheet);
      }
   }

   /**
    * Set a button visibility.
    *
    * @param button Button to set.
    * @param display Display flag.
    */
   final void setButtonVisible(@NonNull final ButtonKey button, final boolean display) {
      // Local copies of the manager and the container are used for the rest of the call.
      final ButtonManager manager = buttonsController;
      final TalrerelButtonContainer container = controlsContainer;
      // Creates button info on first use, so visibility can be set before the button has a view.
      ButtonInstance buttonInfo = manager.buttons.get(button);
      if (buttonInfo == null) {
         buttonInfo = new ButtonInstance(button);
         manager.buttons.put(button, buttonInfo);
      }
      // For example, showing a new key creates its ButtonInstance, sets it enabled and visible;
      // hiding it later flips only visibility, and enabled stays true.
      if (display) {
         // A button once shown is marked enabled. Hiding it leaves it enabled.
         buttonInfo.enabled = true;
         buttonInfo.setVisible(true);
      }
      else {
         buttonInfo.setVisible(false);
      }
      // Every call ends by passing the key to removeGroup on the controls container with false and
      // null, whether the button was shown or hidden.
      manager.removeGroup(container, button, false, null);
   }

   /**
    * Returns null both when the key has never been registered and when its ButtonInstance has no
    * view yet, so callers must null-check, as updateButtons does.
    */
   final View getButtonView(@NonNull final ButtonKey button) {
      final ButtonInstance buttonInfo = buttonsController.buttons.get(button);
      if (buttonInfo != null) {
         return buttonInfo.view;
      }
      return null;
   }

   /**
    * The choice depends only on the scene controller's element state at the time of the call.
    */
   static void showHelp(final BaseActivityInterface activity) {
      // After the first load, the interactive help runs. Before that, the step-by-step help is
      // shown instead.
      if (ConfiguratorController.getPriceService().getSceneController().elementState.equals(ArStateController.LoadState.FIRST_LOAD_FINISHED)) {
         // The load state is set again to FIRST_LOAD_FINISHED, this time with true as the second
         // argument.
         ArStateController.setLoadState(ArStateController.LoadState.FIRST_LOAD_FINISHED, true);
      }
      else {
         // The showcase key string selects which step-by-step help the activity displays.
         activity.requestShowcase("MainVisualizationFragmentStepByStepHelp");
      }
   }

   /**
    * Returns a transaction that is not yet committed; the caller adds its fragment operations and
    * commits it, which is why the commit lint check is suppressed.
    */
   @SuppressLint("CommitTransaction")
   final FragmentTransaction createFragmentTransaction(final FragmentManager manager, final boolean useRightOut, final boolean forceBottom) {
      // The bottom UI, or a forced bottom, uses vertical slides. Otherwise the slide direction
      // follows useRightOut.
      final boolean depth = isConfiguratorBottomUiEnabled() || forceBottom;
      // For example, with the bottom UI off, forceBottom false and useRightOut true, the enter
      // animation is slide_in_right and the exit is slide_out_left; with useRightOut false they
      // are slide_in_left and slide_out_right.
      return manager
         .beginTransaction()
         .setCustomAnimations(
            depth ? R.anim.slide_from_bottom : useRightOut ? R.anim.slide_in_right : R.anim.slide_in_left,
            depth ? R.anim.slide_to_bottom : useRightOut ? R.anim.slide_out_left : R.anim.slide_out_right
         );
   }

   /**
    * Adds a new screenshot fragment to the activity's overlay container under a fixed tag, which
    * hideScreenshotator later uses to find it.
    */
   static void showScreenshotator(final BaseActivity activity, final FragmentManager manager) {
      final Fragment fragment = ScreenshotatorFragment.newInstance();
      // Clears whatever is in the overlay container before adding the new fragment, so only one
      // overlay is shown.
      activity.getOverlayContainer().removeAllViews();
      // commitNow applies the transaction synchronously, so the fragment is in place before the
      // overlay starts fading in.
      manager
         .beginTransaction()
         .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
         .add(activity.getOverlayContainer().getId(), fragment, "ScreenshotatorFragmentTag")
         .commitNow();
      ViewUtils.AnimationBuilder.create(activity.getOverlayContainer(), ViewUtils.AnimationType.ALPHA_IN).start();
   }

   /**
    * Finds the fragment by the tag that showScreenshotator used; a missing fragment skips the
    * transaction.
    */
   static void hideScreenshotator(final BaseActivity activity, final FragmentManager manager) {
      final Fragment fragment = manager.findFragmentByTag("ScreenshotatorFragmentTag");
      if (fragment != null) {
         manager
            .beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .remove(fragment)
            .commitNow();
      }
      // The overlay fades out even when no fragment with the tag was found.
      ViewUtils.AnimationBuilder.create(activity.getOverlayContainer(), ViewUtils.AnimationType.ALPHA_OUT).start();
   }

   /**
    * Removes the fragment tagged camera_fragment_tag at once with commitNow; when no such fragment
    * exists, nothing happens.
    */
   static void removeCameraFragment(final FragmentManager manager) {
      final Fragment cameraFragment = manager.findFragmentByTag("camera_fragment_tag");
      if (cameraFragment != null) {
         manager.beginTransaction().remove(cameraFragment).commitNow();
      }
   }

   /**
    * Maps each supported recap style to the controller type that handles it: CART to RECAP_CART,
    * DIRECT_SEND to RECAP_SEND, NONE to RECAP_ONLY.
    */
   static ActivityType.ControllerType toActivityType(final RecapSettings.RecapStyle recapMode) {
      final ActivityType.ControllerType target;
      switch (recapMode) {
         case CART:
            target = ActivityType.ControllerType.RECAP_CART;
            break;
         case DIRECT_SEND:
            target = ActivityType.ControllerType.RECAP_SEND;
            break;
         case NONE:
            target = ActivityType.ControllerType.RECAP_ONLY;
            break;
         default:
            // Any recap style other than CART, DIRECT_SEND or NONE is rejected with an exception.
            throw new IllegalArgumentException("Unsupported recap style : " + recapMode);
      }
      return target;
   }

   /**
    * Hides the screenshot panel and detaches the share and delete click handlers. Does nothing
    * when detached, because the panel views are null then.
    */
   final void hideScreenshotPanel(final ViewUtils.AnimationMode mode) {
      if (!attached) {
         return;
      }

      // The container fades out with the mode the caller supplies, for example an instant change
      // instead of an animated one.
      final ViewUtils.AnimationBuilder animation = ViewUtils.AnimationBuilder.create(screenshotPanel.container, ViewUtils.AnimationType.ALPHA_OUT);
      animation.mode = mode;
      animation.start();
      // Remove click listeners.
      screenshotPanel.shareButton.setOnClickListener(null);
      screenshotPanel.deleteButton.setOnClickListener(null);
   }

   /**
    * Display a screenshot on occultation view.
    * @param screenshotFile Screenshot. Set to null to remove.
    */
   final void showScreenshot(@Nullable final File screenshotFile) {
      // A null file fades the occultation view and removes its content only once the animation
      // ends, so the image stays visible during the fade.
      if (screenshotFile == null) {
         final ViewUtils.AnimationBuilder animation = ViewUtils.AnimationBuilder.create(occultationView, ViewUtils.AnimationType.ALPHA_OUT);
         // The field is copied into a local, so the end action still clears this view even if
         // onDetach nulls the field before the fade ends.
         final ViewGroup occultationView = this.occultationView;
         animation.endAction = occultationView::removeAllViews;
         animation.start();
      }
      else {
         // The capture image is looked up by id inside the occultation view, so a later call
         // reuses the view it inflated earlier.
         TalrerelImageView imageView = occultationView.findViewById(R.id.item_big_room_capture_image);
         // Inflates the capture image only when it is not already present. Other children are
         // removed first, so the image is the only child.
         if (imageView == null) {
            occultationView.removeAllViews();
            // The image is inflated with the occultation view as parent only for its layout params
            // and not attached, then added explicitly on the next line.
            imageView = (TalrerelImageView) LayoutInflater.from(context).inflate(
               R.layout.item_big_room_capture,
               occultationView,
               false
            );
            occultationView.addView(imageView);
         }
         ViewUtils.AnimationBuilder.create(occultationView, ViewUtils.AnimationType.ALPHA_IN).start();
         // The screenshot options skip both the memory and disk caches, so a file rewritten at the
         // same path is decoded again rather than served from cache.
         imageView.set(Glide.with(context).load(screenshotFile).apply(screenshotRequestOptions));
      }
   }

   /**
    * Receives AR tracker distance and orientation states and updates the marker-initializing
    * tutorial arrows and message to match.
    */
   final void onArMarkerStateChanged(
      final Tracker.DistanceState distanceState,
      final Tracker.OrientationState orientationState
   ) {
      // Drops any pending update, so only the latest marker state is applied.
      mainHandler.removeCallbacksAndMessages(null);
      // The panel is captured here, and the posted block checks its attached flag before touching
      // any of its views.
      final TutorialPanel target = tutorialPanel;
      mainHandler.post(() -> {
         // Runs later on the handler, so the panel may have detached or changed state meanwhile.
         // The update is skipped unless the tutorial and AR state are both still initializing.
         if (!target.attached ||
             !target.state.equals(TutorialState.AR_MARKER_INITIALIZING) ||
             !ConfiguratorController.getPriceService().getSceneController().partState.equals(ArStateController.ArState.AR_INITIALIZING)) {
            return;
         }

         // Distance is checked before orientation: too close shows both arrows and the step-back
         // hint whatever the orientation, and distance states other than these two change nothing.
         switch (distanceState) {
            case DISTANCE_NOT_ENOUGH:
               ViewUtils.AnimationBuilder.create(target.arrowLeft, ViewUtils.AnimationType.ALPHA_IN).start();
               ViewUtils.AnimationBuilder.create(target.arrowRight, ViewUtils.AnimationType.ALPHA_IN).start();
               ViewUtils.setTextAnimated(
                  target.messageText,
                  target.messageText.getResources().getString(R.string.guidance_3d_step_back)
               );
               break;
            case DISTANCE_ENOUGH:
               // Only a lacking orientation changes the UI. Other orientation states leave the
               // arrows and text as they are.
               switch (orientationState) {
                  case ORIENTATION_NOT_ENOUGH:
                     final ViewUtils.AnimationBuilder leftAnimation =
                        ViewUtils.AnimationBuilder.create(target.arrowLeft, ViewUtils.AnimationType.ALPHA_OUT);
                     // goneWhenDone removes the arrows from the layout after they fade, instead of
                     // leaving them invisible in place.
                     leftAnimation.goneWhenDone = true;
                     leftAnimation.start();
                     final ViewUtils.AnimationBuilder rightAnimation =
                        ViewUtils.AnimationBuilder.create(target.arrowRight, ViewUtils.AnimationType.ALPHA_OUT);
                     rightAnimation.goneWhenDone = true;
                     rightAnimation.start();
                     ViewUtils.setTextAnimated(
                        target.messageText,
                        target.messageText.getResources().getString(R.string.guidance_3d_tip_up)
                     );
                     break;
               }
               break;
         }
      });
   }

   /**
    * Shares the current screenshot through the platform share chooser, or reports to the
    * controller that no screenshot is available.
    */
   static final void shareScreenshot(final VisualizationFragment.ScreenshotController fh, final View v) {
      final Optional<File> screenshotFile = ConfiguratorController.getPriceService().screenshots.getScreenshotFile();
      if (screenshotFile.isPresent()) {
         // The share event is tracked only when a screenshot file exists, before the chooser
         // opens.
         AnalyticsTracker.trackEvent(AnalyticsService.AnalyticsEvent.SHARE_SCREENSHOT);
         final Intent intent = new Intent();
         intent.setAction(Intent.ACTION_SEND);
         // Grants the receiving app read access to the content URI of the shared file.
         intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         // The file is passed as a content URI from TalrerelFileProvider, not a file path, so the
         // read-permission flag above applies to it.
         intent.putExtra(
            Intent.EXTRA_STREAM,
            TalrerelFileProvider.getUri(fh.getFragment().getActivity(), screenshotFile.get())
         );
         intent.setType("image/*");
         fh.getFragment().startActivity(Intent.createChooser(intent, fh.getFragment().getString(R.string.share)));
      }
      else {
         fh.onScreenshotUnavailable();
      }
   }

   /**
    * Deletes the current screenshot file and its MediaStore entry, then tells the controller; the
    * View argument is not read.
    */
   static final void deleteScreenshot(final VisualizationFragment.ScreenshotController fh, final View v) {
      final Optional<File> screenshotFile = ConfiguratorController.getPriceService().screenshots.getScreenshotFile();
      if (screenshotFile.isPresent()) {
         // Deletes the file, then removes its MediaStore row matched by file path. The deleted
         // callback runs whether or not a screenshot existed.
         screenshotFile.get().delete();
         // Remove from MediaStore.
         fh.getFragment().getContext().getContentResolver().delete(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.DATA + "=?",
            new String[]{screenshotFile.get().getPath()}
         );
      }
      fh.onScreenshotDeleted();
   }

   /**
    * Holds references to the screenshot panel's container, image and action buttons; the outer
    * class fades the container and sets or clears the button listeners.
    */
   final static class ScreenshotPanel extends ViewComponent {
      View container;
      TalrerelImageView imageView;
      View deleteButton;
      View shareButton;
      View closeButton;

      @Override
      public final void onAttach(
         @NonNull View rootView,
         Bundle savedInstanceState
      ) {
         container = rootView.findViewById(R.id.fragment_visualization_screenshot_container);
         imageView = rootView.findViewById(R.id.fragment_visualization_screenshot_image);
         deleteButton = rootView.findViewById(R.id.fragment_visualization_screenshot_delete);
         shareButton = rootView.findViewById(R.id.fragment_visualization_screenshot_share);
         closeButton = rootView.findViewById(R.id.fragment_visualization_screenshot_close);
      }

      @Override
      public final void onDetach() {
         container = null;
         imageView = null;
         deleteButton = null;
         shareButton = null;
         closeButton = null;
      }
   }

   /**
    * Only the enclosing class can create the panel, because the constructor is private; it keeps
    * one feedback view in the center container and the tutorial state that view was built for.
    */
   final static class TutorialPanel extends ViewComponent {
      private ViewGroup centerContainer;
      /**
       * Set by the AR_MARKER_SEARCH feedback once its marker actions are open, and cleared by
       * hideFeedback or by runHideAction after it runs.
       */
      Runnable hideAction;
      View feedbackView;
      TalrerelAnimatedView arrowLeft;
      TalrerelAnimatedView arrowRight;
      TextView messageText;
      View finalizeButton;
      View takePhotoButton;
      /**
       * Starts as EMPTY and is updated at the end of every showTutorial call.
       */
      TutorialState state = TutorialState.EMPTY;
      private boolean fullscreen;
      /**
       * Both margins come from the size listeners set in the outer onAttach and are only applied
       * to fullscreen feedback.
       */
      private int marginLeft;
      private int marginRight;

      private TutorialPanel() {}

      /**
       * Only the center container is bound here; every other view reference is set per tutorial
       * state in showTutorial.
       */
      @Override
      public final void onAttach(@NonNull View rootView, Bundle savedInstanceState) {
         centerContainer = rootView.findViewById(R.id.fragment_visualization_centerview);
      }

      @Override
      public final void onDetach() {
         centerContainer = null;
         clearViews();
      }

      /**
       * Drops the references to the current feedback's children without removing any view from the
       * container.
       */
      private void clearViews() {
         feedbackView = null;
         arrowLeft = null;
         arrowRight = null;
         messageText = null;
         finalizeButton = null;
         takePhotoButton = null;
      }

      /**
       * Side margins apply only to fullscreen feedback. Other feedback spans the full width. The
       * params are changed in place without a new layout request.
       */
      private void applyMargins() {
         // The cast assumes the center container's parent gives it MarginLayoutParams.
         final ViewGroup.MarginLayoutParams centerLayoutParams = (ViewGroup.MarginLayoutParams)centerContainer.getLayoutParams();
         if (fullscreen) {
            centerLayoutParams.leftMargin = marginLeft;
            centerLayoutParams.rightMargin = marginRight;
         }
         else {
            centerLayoutParams.leftMargin = 0;
            centerLayoutParams.rightMargin = 0;
         }
      }

      /**
       * Hide tutorial feedback.
       *
       * @param animate Fade-out the center container.
       */
      private void hideFeedback(boolean animate) {
         // The view references are cleared before any animation, so the feedback's children can no
         // longer be reached through the fields.
         clearViews();
         hideAction = null;
         // A non-animated hide leaves the current child in place. showFeedback then fades it out
         // or replaces it.
         if (animate && centerContainer.getChildCount() > 0) {
            final ViewUtils.AnimationBuilder animation = ViewUtils.AnimationBuilder.create(centerContainer, ViewUtils.AnimationType.ALPHA_OUT);
            // Captures the container, so the end action still clears it even if the field is
            // nulled on detach.
            final ViewGroup centerContainer = this.centerContainer;
            animation.endAction = centerContainer::removeAllViews;
            animation.start();
         }
      }

      /**
       * Needs feedbackView already inflated. The corner call always passes true for the first two
       * corner flags, and the last two follow the bottom UI setting.
       */
      final void layoutFeedback() {
         final View tutorialFeedbackContent = feedbackView.findViewById(R.id.fragment_visualization_feedback_background);
         ViewUtils.applyCornerRadius(
            tutorialFeedbackContent,
            context.getResources().getDimensionPixelOffset(R.dimen.button_rounded_radius),
            true, true,
            isConfiguratorBottomUiEnabled(), isConfiguratorBottomUiEnabled()
         );

         // For example, with the bottom UI on a tablet, dpToPx(100) becomes the bottom margin; on
         // a phone it is dpToPx(80).
         final ViewGroup.MarginLayoutParams feedbackContentParams = (ViewGroup.MarginLayoutParams)feedbackView.getLayoutParams();
         // With the bottom UI, the feedback is lifted 100dp on tablets and 80dp on other devices,
         // to clear the bottom buttons. Otherwise it has no bottom margin.
         feedbackContentParams.bottomMargin = ResourceUtils.dpToPx(
            context,
            isConfiguratorBottomUiEnabled()
               ? isTablet() ? 100 : 80
               : 0
         );
      }

      /**
       * Inflate new feedback view.
       * @param context Context used to create layout.
       * @param layoutResId Layout resource.
       * @param fullscreen True if must be computed with left and right margins.
       *
       * @see #layoutFeedback()
       * @see #showFeedback()
       */
      final void inflateFeedback(final Context context, final int layoutResId, final boolean fullscreen) {
         // Clears the previous view references and the hide action before inflating, so fields
         // from the last state do not leak into the new one.
         hideFeedback(false);
         // Stored before inflation, so the next applyMargins, called by showFeedback, knows
         // whether side margins apply.
         this.fullscreen = fullscreen;
         // Inflated with the center container only for its layout params; the view is added later
         // by showFeedback.
         feedbackView = LayoutInflater.from(context).inflate(
            layoutResId, centerContainer, false
         );
      }

      /**
       * Display new feedback view.
       *
       *  @see #inflateFeedback(Context, int, boolean)
       *  @see #layoutFeedback()
       */
      final void showFeedback() {
         // Locals are captured so the end listener works on this view and container even if the
         // fields change before the old feedback finishes fading.
         final ViewGroup centerContainer = this.centerContainer;
         final View feedbackView = this.feedbackView;
         // Any running animation on the container is cancelled first, so the swap below does not
         // compete with an earlier one.
         ViewUtils.cancelAnimations(centerContainer);
         // With an empty container, the new view is added at alpha 0 and faded in over 200ms.
         // Otherwise the current child fades out over 100ms, and the listener handles the swap.
         final View currentFeedback = centerContainer.getChildAt(0);
         // getChildAt(0) returns null for an empty container; only that case adds the new view at
         // once.
         if (currentFeedback == null) {
            centerContainer.removeAllViews();
            feedbackView.setAlpha(0f);
            centerContainer.addView(feedbackView);
            AnimatorManager.animateProperty(
               feedbackView,
               AnimatorManager.AnimatedProperty.ALPHA,
               feedbackView.getAlpha(),
               1f
            ).setDuration(200).start();
         }
         else {
            final ObjectAnimator animation = AnimatorManager.animateProperty(
               currentFeedback,
               AnimatorManager.AnimatedProperty.ALPHA,
               currentFeedback.getAlpha(),
               0f
            ).setDuration(100);
            // The listener removes itself once it has fired, so it performs the swap a single
            // time.
            animation.addListener(new AnimatorListenerAdapter() {
               @Override
               public void onAnimationEnd(final Animator ended) {
                  // Swaps in the new feedback once the old one has faded out, then fades it in.
                  animation.removeListener(this);
                  // The fading child is removed with any other children, and the new view becomes
                  // the container's only child.
                  centerContainer.removeAllViews();
                  feedbackView.setAlpha(0f);
                  centerContainer.addView(feedbackView);
                  AnimatorManager.animateProperty(
                     feedbackView,
                     AnimatorManager.AnimatedProperty.ALPHA,
                     feedbackView.getAlpha(),
                     1f
                  ).setDuration(200).start();
               }
            });
            animation.start();
         }
         // Also fades in the container itself, which a prior ALPHA_OUT may have hidden.
         ViewUtils.AnimationBuilder.create(this.centerContainer, ViewUtils.AnimationType.ALPHA_IN).start();
         // Margins are applied after the swap is set up, using the fullscreen flag from the last
         // inflateFeedback.
         applyMargins();
      }

      /**
       * Display the feedback matching the given tutorial state.
       *
       * @param activity Activity used to inflate and start intents.
       * @param newState New tutorial state.
       */
      final void showTutorial(final Activity activity, final TutorialState newState) {
         // Every case that shows a new view calls inflateFeedback first and showFeedback last; the
         // two AR message states may instead reuse the current view.
         switch (newState) {
            case AR_MARKER_INITIALIZING: {
               inflateFeedback(activity, R.layout.fragment_visualization_tuto_ar_initializing, true);
               layoutFeedback();
               arrowLeft = feedbackView.findViewById(R.id.fragment_visualization_tuto_ar_arrow_left);
               arrowRight = feedbackView.findViewById(R.id.fragment_visualization_tuto_ar_arrow_right);
               messageText = feedbackView.findViewById(R.id.fragment_visualization_tuto_ar_text);
               // One painter instance is shared by both arrows, built with the arrow thickness
               // dimension.
               final TalrerelAnimatedView.ArrowPainter arrowPainter = new TalrerelAnimatedView.ArrowPainter(
                  feedbackView.getResources().getDimensionPixelSize(R.dimen.visualization_feedback_arrow_thickness)
               );
               arrowLeft.setPainter(arrowPainter);
               arrowRight.setPainter(arrowPainter);
               showFeedback();
               break;
            }
            case AR_MARKER_SEARCH: {
               inflateFeedback(activity, R.layout.fragment_visualization_tuto_ar_search, true);
               layoutFeedback();
               ((TalrerelAnimatedView) feedbackView.findViewById(R.id.fragment_visualization_tuto_ar_search_sight))
                  .setPainter(new TalrerelAnimatedView.CornerPainter(
                     activity.getResources().getDimensionPixelSize(R.dimen.visualization_feedback_search_marker_sight_size),
                     activity.getResources().getDimensionPixelSize(R.dimen.visualization_feedback_search_marker_sight_thickness)
                  ));
               // The marker actions are found inside the new feedback view and start gone until
               // the marker button is tapped.
               final View markerActions = feedbackView.findViewById(R.id.fragment_visualization_tuto_marker_actions);
               // Marker actions start hidden.
               final ViewUtils.AnimationBuilder hideActions = ViewUtils.AnimationBuilder.create(markerActions, ViewUtils.AnimationType.TO_THE_BOTTOM);
               // Hides the actions at once without animation, so they start hidden.
               hideActions.mode = ViewUtils.AnimationMode.INSTANT;
               hideActions.goneWhenDone = true;
               hideActions.start();
               // Slides the actions back down and turns the feedback background into a plain,
               // non-clickable view again.
               final Runnable hideMarkerActions = () -> {
                  ViewUtils.AnimationBuilder.create(markerActions, ViewUtils.AnimationType.TO_THE_BOTTOM).start();
                  feedbackView.setOnClickListener(null);
                  feedbackView.setClickable(false);
                  hideAction = null;
               };
               // Tapping the marker button slides the actions in and arms the hide action, which
               // the feedback background tap or back press can then run.
               feedbackView.findViewById(R.id.fragment_visualization_tuto_marker_button).setOnClickListener(button -> {
                  // Opening the actions also makes the whole feedback view clickable, so a tap
                  // anywhere on it closes them.
                  ViewUtils.AnimationBuilder.create(markerActions, ViewUtils.AnimationType.FROM_SIDE_VERTICAL).start();
                  feedbackView.setOnClickListener(clicked -> hideMarkerActions.run());
                  hideAction = hideMarkerActions;
               });
               // The video button is shown only when an intro video URL exists, and otherwise
               // removed from the layout.
               final View videoButton = feedbackView.findViewById(R.id.fragment_visualization_tuto_video_button);
               if (VideoFragment.findIntroVideoUrl(activity).isPresent()) {
                  videoButton.setOnClickListener(button -> {
                     // Without a connection the video activity is not started; a long toast
                     // explains why instead.
                     if (ConnectivityUtils.isConnected(activity)) {
                        VideoActivity.start(activity);
                        return;
                     }
                     Toast.makeText(activity, activity.getString(R.string.no_connection_for_video), Toast.LENGTH_LONG).show();
                  });
               }
               else {
                  videoButton.setVisibility(View.GONE);
               }
               // The back button inside the actions runs the same close action as a background
               // tap.
               markerActions.findViewById(R.id.fragment_visualization_tuto_back)
                  .setOnClickListener(button -> hideMarkerActions.run());
               markerActions.findViewById(R.id.fragment_visualization_tuto_mail).setOnClickListener(button -> {
                  // The intent uses ACTION_SEND with a mailto URI and an HTML type, and carries
                  // the marker link as its text.
                  final Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
                  intent.setType("text/html");
                  intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.guidance_3d_email_marker_subject));
                  // The body is an HTML anchor whose target is the marker URL and whose visible
                  // text is the displayed marker URL, turned into a Spanned by DisplayTexts.
                  intent.putExtra(
                     Intent.EXTRA_TEXT,
                     DisplayTexts.toSpanned(new StringBuilder(300)
                        .append("<a href=\"")
                        .append(DataLayer.version().getMarkerUrl())
                        .append("\">")
                        .append(DataLayer.version().getDisplayedMarkerUrl())
                        .append("</a>")
                        .toString())
                  );
                  activity.startActivity(intent);
               });
               // The print button opens the marker URL through UrlUtils.
               markerActions.findViewById(R.id.fragment_visualization_tuto_print)
                  .setOnClickListener(button -> UrlUtils.INSTANCE.openUrl(activity, DataLayer.version().getMarkerUrl()));
               showFeedback();
               break;
            }
            // For example, moving from AR_NEEDS_FURNITURE makes newFeedback false: the current
            // view is kept, its text changes with an animation, and showFeedback is not called.
            case AR_MARKERLESS_INIT: {
               // Reuse the current message view when already displayed.
               final boolean newFeedback = !state.equals(TutorialState.AR_NEEDS_FURNITURE) && !state.equals(TutorialState.AR_MARKERLESS_INIT);
               if (newFeedback) {
                  inflateFeedback(activity, R.layout.fragment_visualization_tuto_ar_message, true);
               }
               // When the view is reused, this looks up the text in the feedback view already on
               // screen.
               messageText = feedbackView.findViewById(R.id.fragment_visualization_tuto_ar_text);
               final String message = activity.getString(R.string.guidance_3d_step_back_markerless);
               if (newFeedback) {
                  messageText.setText(message);
               }
               else {
                  ViewUtils.setTextAnimated(messageText, message);
               }
               // Clears the tap action that AR_NEEDS_FURNITURE may have set on the reused text
               // view.
               messageText.setOnClickListener(null);
               if (newFeedback) {
                  showFeedback();
               }
               break;
            }
            // Same reuse rule as AR_MARKERLESS_INIT, so switching back and forth between these two
            // states keeps one message view.
            case AR_NEEDS_FURNITURE: {
               // Reuse the current message view when already displayed.
               final boolean newFeedback = !state.equals(TutorialState.AR_NEEDS_FURNITURE) && !state.equals(TutorialState.AR_MARKERLESS_INIT);
               if (newFeedback) {
                  inflateFeedback(activity, R.layout.fragment_visualization_tuto_ar_message, true);
               }
               messageText = feedbackView.findViewById(R.id.fragment_visualization_tuto_ar_text);
               final String message = activity.getString(R.string.guidance_3d_needs_furniture);
               if (newFeedback) {
                  messageText.setText(message);
               }
               else {
                  ViewUtils.setTextAnimated(messageText, message);
               }
               // Tapping the message dispatches the add-furniture action, and AR_MARKERLESS_INIT
               // later clears this listener.
               messageText.setOnClickListener(button -> ConfiguratorController.getPriceService()
                  .dispatch(ActionListener.Action.ADD_FURNITURE));
               if (newFeedback) {
                  showFeedback();
               }
               break;
            }
            case WHITEPAGE_CAMERA:
               // Whitepage feedback is not fullscreen and skips layoutFeedback, so neither side
               // margins nor the bottom-UI margin and corners are applied.
               inflateFeedback(activity, R.layout.fragment_visualization_tuto_whitepage_camera, false);
               ((TalrerelAnimatedView) feedbackView.findViewById(R.id.fragment_visualization_whitepage_camera_sight))
                  .setPainter(new TalrerelAnimatedView.DashedPainter(
                     activity.getResources().getDimensionPixelSize(R.dimen.visualization_whitepage_tuto_sight_thickness)
                  ));
               showFeedback();
               break;
            case WHITEPAGE_EDITION_STEP1:
               inflateFeedback(activity, R.layout.fragment_visualization_tuto_whitepage_edition_step1, false);
               // Tapping take photo dispatches the action that opens the whitepage camera.
               takePhotoButton = feedbackView.findViewById(R.id.fragment_visualization_whitepage_take_photo);
               takePhotoButton.setOnClickListener(button -> ConfiguratorController.getPriceService()
                  .dispatch(ActionListener.Action.WHITEPAGE_OPEN_CAMERA));
               showFeedback();
               break;
            case WHITEPAGE_EDITION_STEP2:
               inflateFeedback(activity, R.layout.fragment_visualization_tuto_whitepage_edition_step2, false);
               // Step 2 offers both finalizing the whitepage and taking another photo.
               finalizeButton = feedbackView.findViewById(R.id.fragment_visualization_whitepage_finalize);
               finalizeButton.setOnClickListener(button -> ConfiguratorController.getPriceService()
                  .dispatch(ActionListener.Action.WHITEPAGE_VALIDATE));
               takePhotoButton = feedbackView.findViewById(R.id.fragment_visualization_whitepage_take_photo);
               takePhotoButton.setOnClickListener(button -> ConfiguratorController.getPriceService()
                  .dispatch(ActionListener.Action.WHITEPAGE_OPEN_CAMERA));
               showFeedback();
               break;
            default:
               // Covers EMPTY, fading the current feedback out and clearing all references and the
               // hide action.
               hideFeedback(true);
               break;
         }
         // State is updated after the views are built, so the reuse checks above compare against
         // the previous state.
         state = newState;
      }

      /**
       * Run and clear the pending hide action, if any.
       *
       * @return True if an action was run.
       */
      final boolean runHideAction() {
         // Cleared after running in case the action itself did not clear it.
         if (hideAction != null) {
            // Returns true so a back-press handler can tell that the press was used to close the
            // marker actions.
            hideAction.run();
            hideAction = null;
            return true;
         }
         return false;
      }
   }

   /**
    * State used by tutorial panel.
    */
   enum TutorialState {
      /**
       * Initial state; showing it through showTutorial hides any feedback with a fade.
       */
      EMPTY,
      AR_MARKER_INITIALIZING,
      AR_MARKER_SEARCH,
      AR_NEEDS_FURNITURE,
      AR_MARKERLESS_INIT,
      WHITEPAGE_CAMERA,
      WHITEPAGE_EDITION_STEP1,
      WHITEPAGE_EDITION_STEP2
   }
}
