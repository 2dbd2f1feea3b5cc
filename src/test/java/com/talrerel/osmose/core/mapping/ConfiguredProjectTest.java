/*
 * Runs the configurator's path on cached data, from start to end. One furniture is loaded as a
 * configuration and added to the scene's project through a ProjectState change. It is then given a
 * shade, priced, saved and fetched back, and priced again. A second test adds the same furniture
 * twice and checks that project listeners receive the project holding both. Each test boots
 * CoreApp before filling the caches, and it waits on the asynchronous configuration load with a
 * latch before it applies the change.
 */
package com.talrerel.osmose.core.mapping;

import static com.talrerel.osmose.core.db.CoreData.fill;
import static com.talrerel.osmose.core.db.CoreData.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.analytics.CoreApp;
import com.talrerel.osmose.core.cache.DatabaseCache.CacheType;
import com.talrerel.osmose.core.configuration.FillMode;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.listener.ProjectListener;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.core.support.ProjectLoadHelper;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfiguredProjectTest {

  @Test
  public void aFurnitureIsAddedConfiguredPricedSavedAndLoadedAgain() throws Exception {
    // Boot comes first, so the fills below go into the booted app's caches.
    CoreApp.boot();
    fill(CacheType.VERSION, row("version", 1));
    fill(CacheType.CATALOGS, row("id", 1, "name", "Kitchens", "company_id", 1));
    fill(CacheType.COMPANIES, row("id", 1, "display_price", true));
    fill(CacheType.STRUCTURES, row("id", 20, "name", "Carcass", "catalog_id", 1, "reference", "S20"));
    // dressing_id 5 ties this furniture to the dressing configuration and shade link rows below,
    // which join dressing 5, zone 9 and shade 300.
    fill(CacheType.FURNITURES, row("id", 100, "name", "Oak cabinet", "reference", "OAK-1", "price", 250,
        "catalog_id", 1, "structure_id", 20, "dressing_id", 5, "categories", Arrays.asList(11.0)));
    // The option item points at the furniture by its reference OAK-1; option 70 hangs on that item
    // and carries the HANDLE reference that the test later finds selected.
    fill(CacheType.OPTION_ITEM, row("id", 7, "link_type", "furniture", "item_reference", "OAK-1"));
    fill(CacheType.OPTION, row("id", 70, "option_item_id", 7, "price", 30, "reference", "HANDLE", "catalog_id", 1));
    fill(CacheType.SHADES, row("id", 300, "name", "Walnut", "reference", "W1", "price", 12, "catalog_id", 1));
    fill(CacheType.ZONES, row("id", 9, "name", "Doors", "catalog_id", 1, "material_ids", Arrays.asList("doors")));
    fill(CacheType.DRESSING_CONFIGURATION, row("id", 1, "dressing_id", 5, "zone_id", 9, "override", true));
    fill(CacheType.DRESSING_SHADE_LINKS, row("id", 1, "dressing_id", 5, "zone_id", 9, "shade_id", 300));

    // the configuration is loaded as the configurator loads it, then added to the scene's project
    final List<Configuration> loaded = new ArrayList<>();
    // The latch counts down on success and on error alike, so a failed load ends the wait early;
    // loaded then stays empty and get(0) throws.
    final CountDownLatch done = new CountDownLatch(1);
    ProjectLoadHelper.loadConfiguration(100L, Optional.absent(), new KeyedSubscriptions(),
        c -> { loaded.add(c); done.countDown(); }, e -> done.countDown());
    assertTrue(done.await(10, TimeUnit.SECONDS));
    // The change carries its own project holding just the loaded configuration; applyProjectChange
    // with ADD_CONFIGURATIONS puts it into the scene, and the result is read back from
    // scene.currentChange.
    final ProjectState change = new ProjectState();
    change.changeType = ProjectState.ChangeType.ADD_CONFIGURATIONS;
    change.project.addConfiguration(loaded.get(0));
    final SceneController scene = ConfiguratorController.getPriceService().getSceneController();
    scene.applyProjectChange(change);
    final Project project = scene.currentChange.project;
    final Configuration configuration = project.allConfigurations().iterator().next();

    // The compatibility 5 and 9 matches the dressing and zone ids of the shade link row, so the
    // first shade returned is Walnut, shade 300.
    final Shade walnut = DataLayer.shades().loadShades(configuration, ShadeSearch.ShadeSearchOutput.empty(),
        PartInstance.from(Optional.absent(), new PartInstance.PartLocation(0L, -1L, Collections.emptyList()),
            new PartInstance.PartCompatibility(5L, 9L)), Optional.absent(), FillMode.NOTHING).get(0);
    // After the shade is applied as an added part, the furniture's option manager is expected to
    // have HANDLE selected.
    scene.applyPartAction(SceneController.PartAction.ADDED, configuration, walnut, Optional.absent());
    assertEquals("HANDLE", configuration.furniture().optionManager().selected().reference(""));
    final BigDecimal price = ProjectRecapView.classicUsage(configuration, project).totalPrice();
    // the option's price stands for the furniture's: (30 + 12) x 1.2
    assertEquals("50.4", price.stripTrailingZeros().toPlainString());

    // The name set here is the one checked on the reloaded project.
    project.setName("Kitchen");
    ConfiguratorController.getShadeService().saveProject(project);
    // The loop polls CoreApp.calls every 100 ms, at most 100 times (about ten seconds), and
    // carries on either way; a save that never finishes then fails on the project count below.
    for (int i = 0; i < 100 && !CoreApp.calls.contains("openDestinations"); i++) {
      Thread.sleep(100);
    }
    final List<Project> saved = DataLayer.projects().fetchProjects(null, false, Optional.absent());
    assertEquals(1, saved.size());
    final Project reloaded = saved.get(0);
    assertEquals("Kitchen", reloaded.name());
    final Configuration again = reloaded.allConfigurations().iterator().next();
    assertEquals("Walnut", again.shades().values().iterator().next().name());
    assertEquals(100L, again.furniture().id());
    // Options are loaded into the reloaded configuration before it is priced; compareTo ignores
    // scale, so 50.4 and 50.40 count as equal.
    DataLayer.currentOptions().loadConfiguration(again);
    assertEquals(0, price.compareTo(ProjectRecapView.classicUsage(again, reloaded).totalPrice()));
  }

  /** A second furniture added to the project: the screens get the whole project, both furniture. */
  @Test
  public void screensGetTheWholeProjectWhenAFurnitureIsAdded() throws Exception {
    CoreApp.boot();
    fill(CacheType.VERSION, row("version", 1));
    fill(CacheType.CATALOGS, row("id", 1, "name", "Kitchens", "company_id", 1));
    fill(CacheType.COMPANIES, row("id", 1, "display_price", true));
    fill(CacheType.STRUCTURES, row("id", 20, "name", "Carcass", "catalog_id", 1, "reference", "S20"));
    fill(CacheType.FURNITURES, row("id", 100, "name", "Oak cabinet", "reference", "OAK-1", "price", 250,
        "catalog_id", 1, "structure_id", 20, "dressing_id", 5, "categories", Arrays.asList(11.0)));
    // One scene controller serves both passes, so the second change adds to the project that the
    // first one built.
    final SceneController scene = ConfiguratorController.getPriceService().getSceneController();
    final List<Project> shown = new ArrayList<>();
    // The listener records every project that is passed to setProject; file actions are ignored.
    ConfiguratorController.getPriceService().listeners.projectListeners.add(new ProjectListener() {
      @Override
      public void onFileAction(Optional<File> file, com.talrerel.osmose.core.listener.ActionListener.Action action) {
      }

      @Override
      public void setProject(Project workingProject) {
        shown.add(workingProject);
      }
    });
    // Each pass loads a new configuration of furniture 100, with its own latch and its own
    // KeyedSubscriptions.
    for (int i = 0; i < 2; i++) {
      final List<Configuration> loaded = new ArrayList<>();
      final CountDownLatch done = new CountDownLatch(1);
      ProjectLoadHelper.loadConfiguration(100L, Optional.absent(), new KeyedSubscriptions(),
          c -> { loaded.add(c); done.countDown(); }, e -> done.countDown());
      assertTrue(done.await(10, TimeUnit.SECONDS));
      final ProjectState change = new ProjectState();
      change.changeType = ProjectState.ChangeType.ADD_CONFIGURATIONS;
      change.project.addConfiguration(loaded.get(0));
      scene.applyProjectChange(change);
    }
    assertEquals(2, scene.currentChange.project.allConfigurations().size());
    // The last project handed to the listeners holds both configurations, not only the one that
    // was just added.
    assertEquals(2, shown.get(shown.size() - 1).allConfigurations().size());
  }
}
