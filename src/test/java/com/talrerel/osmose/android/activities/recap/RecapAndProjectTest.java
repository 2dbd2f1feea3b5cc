/*
 * Checks the configurator's recap, project menu and screenshot tools on the table with furniture
 * id 1000. Unlike VisualizationTest's helper, openTableIn3d here opens the table through
 * ConfiguratorOpener and not through the furniture sheet, then waits and builds the started
 * screen. Each panel is opened with VisualizationTest.pressButton, and the results are read from
 * visible texts, the started intents, the project store and the files the tools write. taken reads
 * each written file and then deletes it, because several tools write files with the same names.
 */
package com.talrerel.osmose.android.activities.recap;

import static com.talrerel.osmose.android.activities.clone.CartScreenTest.cartRows;
import static com.talrerel.osmose.android.activities.recap.VisualizationTest.configurator;
import static com.talrerel.osmose.android.activities.recap.VisualizationTest.pressButton;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.RunningAppTest;
import com.talrerel.osmose.android.Screens;
import com.talrerel.osmose.android.activities.CartActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.sealy.R;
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

import org.junit.Test;

/**
 * The configurator's recap, project menu and reports and exports, on the table opened in 3D from the
 * home screen; each panel is opened by the configurator's button for it.
 */
public class RecapAndProjectTest extends RunningAppTest {

  /**
   * The opener starts the 3D screen in the background: about 2 s of work lets it issue the intent,
   * startNext builds that activity, and 3 s more lets the scene load before the project is
   * checked.
   */
  public static VisualizationActivity openTableIn3d() throws Exception {
    AppLauncher.launch();
    // The keyed subscriptions are created fresh for this one call, and errors are printed, not
    // rethrown, so a failed open shows up only in the size assertion below.
    ConfiguratorOpener.openConfigurationById(new KeyedSubscriptions(), 1000L, Optional.absent(),
        ProjectState.ChangeType.CLEAN_LOAD_CONFIG, Optional.absent(), Throwable::printStackTrace);
    Screens.run(2000);
    final VisualizationActivity screen = (VisualizationActivity) Screens.startNext();
    Screens.run(3000);
    // The 3D view has loaded the table into the scene's project.
    assertEquals(1, ConfiguratorController.getPriceService().getSceneController().currentChange.project.configurations.size());
    return screen;
  }

  @Test
  public void recapShowsThePriceThenAddsToTheCart() throws Exception {
    final VisualizationActivity screen = openTableIn3d();
    // The cart button opens the recap panel and does not add anything to the cart yet.
    pressButton(configurator(screen), ButtonManager.ButtonKey.CART);
    Screens.run(1000);
    assertTrue(AppLauncher.visibleTexts(screen.getWindow().getDecorView()).contains("Table Oslo (Chêne)"));
    // The table's reference shows as text, its markup (bold) not shown.
    assertTrue(AppLauncher.visibleTexts(screen.getWindow().getDecorView()).toString(),
        AppLauncher.visibleTexts(screen.getWindow().getDecorView()).contains("Réf. T-OSLO")
        && AppLauncher.visibleTexts(screen.getWindow().getDecorView()).stream().noneMatch(text -> text.contains("<b>")));
    // Another variant chosen in the recap gives its own price (the catalogue lists the walnut one first).
    ((Spinner) screen.findViewById(com.talrerel.osmose.android.sealy.R.id.item_recap_furniture_variant_spinner)).setSelection(0);
    // After the variant changes, the recap recomputes its price; 349 is the walnut variant's
    // price.
    Screens.run(1000);
    assertTrue(AppLauncher.visibleTexts(screen.getWindow().getDecorView()).stream().anyMatch(text -> text.contains("349")));
    // The recap's add-to-cart button: the project's screenshot, handed to the recap, which fills the cart.
    Screens.tap(screen, screen.getString(com.talrerel.osmose.android.sealy.R.string.cart_add_button));
    // The add-to-cart step takes a screenshot before it fills the cart, which is why the wait here
    // is longer.
    Screens.run(3000);
    assertEquals(1000L, cartRows().get(0).getConfiguration().furniture().id());
    assertEquals(CartActivity.class.getName(), Screens.awaitNext());
  }

  /** Send directly: the configurator's send button opens the recap, whose send button mails the project's screenshot. */
  @Test
  public void recapSendsTheProjectDirectlyByMail() throws Exception {
    final VisualizationActivity screen = openTableIn3d();
    // The direct-send button opens the recap in its send mode, whose first button mails the
    // project.
    pressButton(configurator(screen), ButtonManager.ButtonKey.DIRECT_SEND);
    Screens.run(1000);
    screen.findViewById(R.id.fragment_recap_first_button).performClick();
    Screens.run(3000);
    final Intent mail = Screens.mailTo("client@example.com");
    // SEND_MULTIPLE is used even though the check below finds exactly one attachment.
    assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
    assertArrayEquals(new String[] {"client@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals(1, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    // The one attachment is the project's screenshot, and the mail lists the table.
    assertTrue(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).toString().contains("/project_screenshots/"));
    assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Table Oslo (Chêne)"));
  }

  /** The project menu, opened from the top bar's project label (this catalogue shows no project button in 3D), creates the project under the typed name. */
  public static void nameProject(final VisualizationActivity screen, final String typed) throws Exception {
    screen.findViewById(com.talrerel.osmose.android.sealy.R.id.fragment_visualization_top_title_layout).performClick();
    Screens.run(1000);
    // The name field is the first EditText in forward focus order in the window. The call fails
    // with NoSuchElementException if the menu shows no EditText.
    final EditText name = (EditText) screen.getWindow().getDecorView().getFocusables(View.FOCUS_FORWARD).stream()
        .filter(view -> view instanceof EditText).findFirst().get();
    name.setText(typed);
    // The create button is found by its localized string, so the tap works in whatever language
    // the test resources use.
    Screens.tap(screen, screen.getString(com.talrerel.osmose.android.sealy.R.string.create));
    Screens.run(2000);
  }

  @Test
  public void projectMenuCreatesTheProjectUnderTheTypedName() throws Exception {
    nameProject(openTableIn3d(), "Salon");
    // Passing means a project named "Salon" was stored; other projects in the store do not matter.
    assertTrue(DataLayer.projects().fetchProjects(null, false, Optional.absent()).stream()
        .anyMatch(project -> project.name().equals("Salon")));
  }

  /** The file a tool wrote, read back, then removed (the next tool writes its own). */
  static String taken(final ExternalDirectoryType directory, final String name) throws Exception {
    // The file is looked up in the directory the app's model uses for that type. Both the
    // directory and the name are relative to that model.
    final File file = new File(Model.files().externalDirectoryFor(directory), name);
    // A screenshot is written once its frame is drawn, which may come after its script ends.
    assertTrue(Screens.waitFor(file::exists, 10_000));
    // ISO-8859-1 maps each byte to exactly one char, so binary pictures read back without loss and
    // startsWith compares their raw leading bytes.
    final String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    // Deleting the file is required: both report tools write report.txt, and both Blender exports
    // write the same .txt, so a file left behind would let the next check pass on stale content.
    assertTrue(file.delete());
    return content;
  }

  /** Taps the tool in the screenshot tools, opened as their button opens them (shown where use_screenshot_generation is set). */
  static void useTool(final VisualizationActivity screen, final int tool) throws Exception {
    // A screenshot batch opens its configurations in the scene, which closes the panel.
    if (screen.getSupportFragmentManager().findFragmentByTag("ScreenshotatorFragmentTag") == null) {
      // The panel is opened only when its fragment is absent, because a screenshot batch closes it
      // while the previous tool runs.
      configurator(screen).dispatch(ActionListener.Action.SCREENSHOTATOR_TOOLS_OPENING);
    }
    Screens.tap(screen, screen.getString(tool));
    // The tool runs as a script, and the test waits until the runner stops before looking for its
    // output.
    assertTrue(Screens.waitFor(() -> !ConfiguratorController.getPriceService().scriptRunner.isRunning(), 10_000));
    Screens.run(1000);
  }

  @Test
  public void screenshotToolsWriteTheirReportsExportsAndScreenshots() throws Exception {
    final VisualizationActivity screen = openTableIn3d();
    useTool(screen, R.string.screenshotator_report_possibilities_current);
    // The report ends with the table's row: the shade line for T-OSLO, furniture 1000 and shade
    // 300.
    assertTrue(taken(ExternalDirectoryType.DOWNLOADS, "report.txt").endsWith("\"location\"\n\"shade\",\"T-OSLO\",\"1000\",\"300\"\n"));
    // The panel offers no dimension report, which nothing runs.
    assertFalse(AppLauncher.visibleTexts(screen.getWindow().getDecorView()).contains("Rapport des dimensions (tous les meubles)"));
    useTool(screen, R.string.screenshotator_report_possibilities_all_detailed);
    final String detailed = taken(ExternalDirectoryType.DOWNLOADS, "report.txt");
    // The table's shades and the console's lamps (its accessories on its lamp's place).
    assertTrue(detailed.contains("\"shade\",\"T-OSLO\",\"1000\",\"300\",\"WAL\"")
        && detailed.contains("\"accessory\",\"K-OSLO\",\"1003\",\"lampe\",\"L-OSLO-H\",\"Lampe haute\""));
    useTool(screen, R.string.screenshotator_report_ecolix_all);
    assertTrue(taken(ExternalDirectoryType.DOWNLOADS, "ecolix_report.html").contains("<h3>Meubles sans structure associee</h3><p>Chaise Oslo"));
    useTool(screen, R.string.screenshotator_export_json);
    assertTrue(taken(ExternalDirectoryType.DOWNLOADS, "project.proj").contains("1000"));
    // Both Blender exports write the same path, which taken removes between the two runs.
    for (final int tool : new int[] {R.string.screenshotator_export_blender, R.string.screenshotator_export_blender_all}) {
      useTool(screen, tool);
      assertTrue(taken(ExternalDirectoryType.DOWNLOADS, "T-OSLO_Ch_ne/__STR-OSLO.txt").contains("STR-OSLO"));
    }
    // Each screenshot tool's picture, named after the table, its theme (Chêne) or its shades (the walnut one not being its default).
    final int[] shooters = {R.string.screenshotator_screenshots_current_furniture, R.string.screenshotator_screenshots_furnitures,
        R.string.screenshotator_screenshots_themes, R.string.screenshotator_screenshots_themes_all_furnitures,
        R.string.screenshotator_screenshots_all_possibilities_current_furniture};
    // The pictures array runs in parallel with shooters: index i holds the path the i-th tool
    // writes in the screenshots directory.
    final String[] pictures = {"1000/T-OSLO_1000.jpg", "1000/T-OSLO_1000.jpg", "Ch_ne_500.jpg", "1000/Ch_ne_500.jpg", "T-OSLO_1000/WAL_301.jpg"};
    for (int i = 0; i < shooters.length; i++) {
      useTool(screen, shooters[i]);
      assertTrue(taken(ExternalDirectoryType.SCREENSHOTS, pictures[i]).startsWith("\u00ff\u00d8"));
    }
  }
}
