package com.talrerel.osmose.android.activities.recap;

import static com.talrerel.osmose.android.activities.clone.CartScreenTest.cartRows;
import static com.talrerel.osmose.android.activities.clone.CartScreenTest.idle;
import static com.talrerel.osmose.android.activities.clone.CartScreenTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.TestApplication;
import com.talrerel.osmose.android.activities.CartActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.support.ConfiguratorOpener;
import com.talrerel.osmose.core.support.KeyedSubscriptions;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The configurator's recap (job 22), project menu (job 23) and reports and exports (job 24), on the table opened in 3D from the
 * home screen; each panel is shown in the screen's overlay as the toolbox shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class RecapAndProjectTest {

  @BeforeClass
  public static void startServer() throws Exception {
    AppLauncher.startServer();
  }

  @AfterClass
  public static void stopServer() {
    AppLauncher.stopServer();
  }

  public static VisualizationActivity openTableIn3d() throws Exception {
    AppLauncher.launch();
    ConfiguratorOpener.openConfigurationById(new KeyedSubscriptions(), 1000L, Optional.absent(),
        ProjectState.ChangeType.CLEAN_LOAD_CONFIG, Optional.absent(), Throwable::printStackTrace);
    idle(2000);
    final VisualizationActivity screen = Robolectric.buildActivity(VisualizationActivity.class, nextStarted()).setup().get();
    idle(3000);
    // The 3D view has loaded the table into the scene's project.
    assertEquals(1, ConfiguratorController.getPriceService().getSceneController().currentChange.project.configurations.size());
    return screen;
  }

  public static void showPanel(final VisualizationActivity screen, final Fragment panel) throws InterruptedException {
    screen.getSupportFragmentManager().beginTransaction().add(screen.getOverlayContainer().getId(), panel).commitNow();
    idle(1000);
  }

  /** Clicks the button that shows the text. */
  public static void click(final View root, final String text) {
    View view = withText(root, text);
    while (!view.isClickable()) {
      view = (View) view.getParent();
    }
    view.performClick();
  }

  static TextView withText(final View view, final String text) {
    if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
      return (TextView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        final TextView found = withText(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  public void recapShowsThePriceThenAddsToTheCart() throws Exception {
    final VisualizationActivity screen = openTableIn3d();
    showPanel(screen, RecapFragment.newInstance(ControllerType.RECAP_CART));
    assertTrue(AppLauncher.visibleTexts(screen.getWindow().getDecorView()).contains("Table Oslo"));
    // The add-to-cart button's action ends with the project's screenshot handed to the recap.
    ConfiguratorController.getShadeService().dispatch(Optional.absent(), ActionListener.Action.ADD_TO_CART);
    idle(2000);
    assertEquals(1000L, cartRows().get(0).getConfiguration().furniture().id());
    final Intent next = nextStarted();
    assertEquals(CartActivity.class.getName(), next.getComponent().getClassName());
  }

  @Test
  public void projectMenuCreatesTheProjectUnderTheTypedName() throws Exception {
    final VisualizationActivity screen = openTableIn3d();
    showPanel(screen, new ProjectMenuFragment());
    final View menu = screen.getOverlayContainer();
    final EditText name = (EditText) menu.getFocusables(View.FOCUS_FORWARD).stream()
        .filter(view -> view instanceof EditText).findFirst().get();
    name.setText("Salon");
    click(menu, screen.getString(com.talrerel.osmose.android.sealy.R.string.create));
    idle(2000);
    assertTrue(DataLayer.projects().fetchProjects(null, false, Optional.absent()).stream()
        .anyMatch(project -> project.name().equals("Salon")));
  }

  static String downloaded(final String name) throws Exception {
    return new String(Files.readAllBytes(new File(Model.files().externalFileFor(ExternalDirectoryType.DOWNLOADS, name)).toPath()),
        StandardCharsets.UTF_8);
  }

  @Test
  public void reportAndProjectExportAreWrittenToDownloads() throws Exception {
    openTableIn3d();
    // What the report tools' buttons dispatch.
    ConfiguratorController.getPriceService().dispatch(ActionListener.Action.SCREENSHOTATOR_REPORT_POSSIBILITIES_CURRENT);
    idle(2000);
    ConfiguratorController.getPriceService().dispatch(ActionListener.Action.SCREENSHOTATOR_EXPORT_JSON);
    idle(2000);
    assertTrue(downloaded("report.txt").startsWith("\"opt_type\",\"furniture_reference\""));
    assertTrue(downloaded("project.proj").contains("1000"));
  }
}
