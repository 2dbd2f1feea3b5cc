/*
 * Tests for the drawer's project screens in Robolectric: they rename and delete, sort and search,
 * import, and open projects. Each test launches the home screen, prepares projects through the
 * data layer or the cart, and drives the views directly. Results are checked against what the data
 * layer stores or against the configurator's state afterwards. The projects stay in the data layer
 * between tests unless a test removes them, so each assertion looks only for the names that test
 * created.
 */
package com.talrerel.osmose.android.activities.clone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.RunningAppTest;
import com.talrerel.osmose.android.Screens;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.CartAdder;
import com.talrerel.osmose.android.view.NavigationItem;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.app.state.ConfiguratorModel.ConfiguratorState;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.export.project.ProjectExporter;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.support.KeyedSubscriptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The project list and the project import, from the drawer of the home screen. */
public class ProjectsScreenTest extends RunningAppTest {

  /**
   * Reads the stored projects again from the data layer on each call, so assertions see what was
   * saved rather than what the list shows.
   */
  static List<Project> storedProjects() {
    return DataLayer.projects().fetchProjects(null, false, Optional.absent());
  }

  @Test
  public void projectListRenamesThenDeletesAProject() throws Exception {
    // Cast to BaseActivity because only that type offers onViewItemClicked, which opens drawer
    // entries.
    final BaseActivity home = (BaseActivity) AppLauncher.launch();
    // The cart keeps what it receives in a project of its own.
    CartAdder.addToCart(new KeyedSubscriptions(), home, home, 1000L, Optional.absent());
    // The projects screen is opened only after the cart add has had time to finish, so the list
    // already holds the cart's project.
    Screens.run(2000);
    home.onViewItemClicked(NavigationItem.forType(NavigationItem.NavigationType.PROJECTS));
    Screens.run(2000);
    RecyclerView list = home.findViewById(R.id.fragment_project_recycler);
    // findViewById returns the first match in the tree, so this clicks the edit button of the
    // first row shown.
    list.findViewById(R.id.item_project_button_edit).performClick();
    Screens.run(2000);
    final ViewGroup fields = home.findViewById(R.id.fragment_project_details_input_container);
    // The name field is taken as the first focusable view in forward order inside the details
    // container.
    final EditText name = (EditText) fields.getFocusables(ViewGroup.FOCUS_FORWARD).get(0);
    name.setText("Cuisine Dupont");
    // Leaving the details screen is what gets the typed name checked in storage below; the text
    // change alone is not asserted.
    home.onBackPressed();
    Screens.run(2000);
    assertTrue(storedProjects().stream().anyMatch(project -> project.name().equals("Cuisine Dupont")));

    // The sheet deletes the project.
    Screens.tap(home, home.getString(R.string.delete_a_project));
    Screens.run(2000);
    assertTrue(storedProjects().stream().noneMatch(project -> project.name().equals("Cuisine Dupont")));
  }

  @Test
  public void projectListIsSortedByNameThenSearched() throws Exception {
    final BaseActivity home = (BaseActivity) AppLauncher.launch();
    // Saved in reverse name order, so a correct sort by name has to change the order in which they
    // are stored.
    for (final String name : new String[] {"Salon", "Bureau"}) {
      final Project project = new Project();
      project.setName(name);
      DataLayer.projects().saveProject(project, true);
    }
    home.onViewItemClicked(NavigationItem.forType(NavigationItem.NavigationType.PROJECTS));
    Screens.run(2000);
    home.findViewById(R.id.fragment_project_list_sort).performClick();
    Screens.run(500);
    // The third order of the dialog: by name.
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
    Screens.confirm();
    Screens.run(1000);
    List<String> shown = AppLauncher.visibleTexts(home.findViewById(R.id.fragment_project_recycler));
    // Both positions are checked because indexOf returns -1 for a missing text. For example,
    // ["Bureau", "Salon"] gives 0 < 1 and passes, but if "Bureau" were missing the first check
    // would fail.
    assertTrue(shown.indexOf("Bureau") >= 0 && shown.indexOf("Bureau") < shown.indexOf("Salon"));

    ((EditText) home.findViewById(R.id.fragment_project_list_search_input)).setText("Sal");
    // The query is typed first and only then searched with the button, so the list filters on
    // "Sal" and keeps "Salon" only.
    home.findViewById(R.id.fragment_project_list_search).performClick();
    Screens.run(2000);
    shown = AppLauncher.visibleTexts(home.findViewById(R.id.fragment_project_recycler));
    assertTrue(shown.contains("Salon"));
    assertFalse(shown.contains("Bureau"));
  }

  @Test
  public void importedProjectFileOpensInTheConfigurator() throws Exception {
    final BaseActivity home = (BaseActivity) AppLauncher.launch();
    final Project project = new Project();
    project.setName("Import");
    project.addConfiguration(DataLayer.configurations().loadConfiguration(1000L, Optional.absent()));
    // The file goes in the app's cache directory under the name ProjectExporter gives it, so the
    // import reads it from a plain file URI.
    final File file = new File(home.getCacheDir(), ProjectExporter.fileName(project));
    Files.write(file.toPath(), ProjectExporter.export(project).getBytes(StandardCharsets.UTF_8));
    // The drawer's import entry asks for a file; the picker gives back the exported one.
    shadowOf(home.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
    home.onViewItemClicked(NavigationItem.forType(NavigationItem.NavigationType.PROJECT_IMPORT));
    // The next started activity is the picker intent the import sent; it comes back with RESULT_OK
    // and the file's URI, as if a user had picked it.
    shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    // The configurator it opens (the run's first 3D screen) loads the project's table.
    Screens.run(2000);
    assertTrue(Screens.startNext() instanceof VisualizationActivity);
    // Waits up to 20000 ms for the configurator to reach DISPLAYED with a configuration of
    // furniture 1000, the one added to the project above.
    assertTrue(Screens.waitFor(() -> ConfiguratorController.getPriceService().stateLoader.state == ConfiguratorState.DISPLAYED
        && ConfiguratorController.getPriceService().getSceneController().currentChange.project.allConfigurations().stream().anyMatch(configuration -> configuration.furniture().id() == 1000L), 20_000));
  }

  /** The picker gives back a content URI, as it does as a rule: the project it names opens all the same. */
  @Test
  public void importedProjectContentOpensInTheConfigurator() throws Exception {
    final BaseActivity home = (BaseActivity) AppLauncher.launch();
    final Project project = new Project();
    project.setName("Import");
    project.addConfiguration(DataLayer.configurations().loadConfiguration(1000L, Optional.absent()));
    final Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/42");
    // The content resolver's shadow answers this URI with the exported bytes, so the import has to
    // read the project through the resolver instead of a file path.
    shadowOf(home.getContentResolver()).registerInputStream(picked,
        new ByteArrayInputStream(ProjectExporter.export(project).getBytes(StandardCharsets.UTF_8)));
    shadowOf(home.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
    home.onViewItemClicked(NavigationItem.forType(NavigationItem.NavigationType.PROJECT_IMPORT));
    shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));

    // get(0) expects the imported project to hold at least one configuration, here the furniture
    // 1000 added before export.
    assertEquals(1000L, Screens.configuratorState().project.allConfigurations().get(0).furniture().id());
  }

  /** A project's button in the list opens it in the configurator. */
  @Test
  public void projectListOpensAProjectInTheConfigurator() throws Exception {
    final BaseActivity home = (BaseActivity) AppLauncher.launch();
    // The other tests' projects are kept: the list shows this one only.
    storedProjects().forEach(stored -> DataLayer.projects().deleteProject(stored.id()));
    final Project project = new Project();
    project.setName("Chambre");
    project.addConfiguration(DataLayer.configurations().loadConfiguration(1000L, Optional.absent()));
    DataLayer.projects().saveProject(project, Optional.absent(), true);
    home.onViewItemClicked(NavigationItem.forType(NavigationItem.NavigationType.PROJECTS));
    Screens.run(2000);
    home.findViewById(R.id.fragment_project_recycler).findViewById(R.id.item_project_visualize).performClick();
    // Both the name and the furniture id are compared, so the opened project is shown to be the
    // saved one and not an empty default.
    final ProjectState state = Screens.configuratorState();
    assertEquals("Chambre", state.project.name());
    assertEquals(1000L, state.project.allConfigurations().get(0).furniture().id());
  }
}
