package com.talrerel.osmose.android.activities.recap;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.catalog.MultiCatalogFragment;
import com.talrerel.osmose.android.activities.fragments.camera.CameraFragment;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.chooser.ViewerController;
import com.talrerel.osmose.core.listener.AccessoryRefreshListener;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.listener.ProjectListener;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.support.ScreenshotHelper;

import java.io.File;

/**
 * The configurator screen's fragment over the 3D view: its buttons, panels and toolboxes
 * ({@link VisualizationFragment2}), and the configurator's actions that the screen carries out.
 */
public final class VisualizationFragment extends BaseFragment
    implements ActionListener, ProjectListener, AccessoryRefreshListener {

  final VisualizationFragment2 fragment2 = new VisualizationFragment2();
  /** The screenshot panel's side: shares or deletes through this fragment, then hides the panel. */
  final ScreenshotController screenshotController = new ScreenshotController() {
    @Override
    public Fragment getFragment() {
      return VisualizationFragment.this;
    }

    @Override
    public void onScreenshotUnavailable() {
      fragment2.hideScreenshotPanel(ViewUtils.AnimationMode.ANIMATE);
    }

    @Override
    public void onScreenshotDeleted() {
      fragment2.hideScreenshotPanel(ViewUtils.AnimationMode.ANIMATE);
    }
  };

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
    fragment2.attach(view, savedInstanceState);
    showButtons();
    ConfiguratorController.getPriceService().addListener(this);
  }

  @Override
  public void onDestroyView() {
    ConfiguratorController.getPriceService().removeListener(this);
    fragment2.detach();
    super.onDestroyView();
  }

  /**
   * Lays out the buttons of the configurator's mode, then shows those the project allows; the
   * white-page camera mode shows the camera in the screen's overlay.
   */
  final void showButtons() {
    final Mode3d mode = ConfiguratorController.getPriceService().getSceneController().mode;
    final FragmentManager manager = getActivity().getSupportFragmentManager();
    if (mode != Mode3d.WHITEPAGE_CAMERA) {
      VisualizationFragment2.removeCameraFragment(manager);
    } else if (manager.findFragmentByTag("camera_fragment_tag") == null) {
      manager.beginTransaction()
          .add(((BaseActivity) getActivity()).getOverlayContainer().getId(), new CameraFragment(), "camera_fragment_tag")
          .commit();
    }
    ButtonManager.Companion.configureContainer(fragment2.buttonsController, fragment2.controlsContainer, mode);
    ButtonManager.Companion.animateLayouts(fragment2.buttonsController, fragment2.controlsContainer, true);
    fragment2.updateButtons();
  }

  @Override
  public void dispatch(final Action action) {
    final ViewerController service = ConfiguratorController.getPriceService();
    switch (action) {
      case ADD_FURNITURE:
        fragment2.createFragmentTransaction(getChildFragmentManager(), false, false)
            .replace(R.id.visualization_toolbox_left_container,
                MultiCatalogFragment.newInstance(ControllerType.MULTI_CATALOG_IN_VISUALIZATION, null))
            .commit();
        break;
      case REMOVE_FURNITURE:
        final ProjectState current = service.getSceneController().currentChange;
        final ProjectState removal = new ProjectState();
        current.prepareRemoval(removal, current.selectedIds);
        service.load(removal);
        break;
      case PHOTO:
        service.screenshots.takeScreenshot(ScreenshotHelper.ScreenshotType.SCREENSHOT, action);
        break;
      default:
        break;
    }
  }

  /** A screenshot was taken: the panel shows it, to share or delete. */
  @Override
  public void refreshAccessories() {
    final Optional<File> file = ConfiguratorController.getPriceService().screenshots.getScreenshotFile();
    handler.post(() -> {
      if (!fragment2.attached || !file.isPresent()) {
        return;
      }
      final VisualizationFragment2.ScreenshotPanel panel = fragment2.screenshotPanel;
      panel.imageView.set(Glide.with(this).load(file.get()).apply(VisualizationFragment2.plainRequestOptions));
      ViewUtils.AnimationBuilder.create(panel.container, ViewUtils.AnimationType.ALPHA_IN).start();
      panel.shareButton.setOnClickListener(clicked -> VisualizationFragment2.shareScreenshot(screenshotController, clicked));
      panel.deleteButton.setOnClickListener(clicked -> VisualizationFragment2.deleteScreenshot(screenshotController, clicked));
      panel.closeButton.setOnClickListener(clicked -> fragment2.hideScreenshotPanel(ViewUtils.AnimationMode.ANIMATE));
    });
  }

  @Override
  public void setProject(final Project workingProject) {
    handler.post(() -> {
      if (fragment2.attached) {
        showButtons();
      }
    });
  }

  @Override
  public void onFileAction(final Optional<File> file, final Action action) {}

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
