/*
 * Builds Project objects in memory on top of TestModel furniture. It checks configuration counts,
 * duplicate tag rejection, copies that are equal but deep, and sorting under the chosen project
 * ordering. It also checks how recap views are ordered and positioned. TestModel.install runs
 * before each test. Sorting reads the static TestModel.sorting, so each change of it is followed
 * by ItemSorting.invalidateProjectSorting before Collections.sort.
 */
package com.talrerel.osmose.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.talrerel.osmose.core.model.enums.project.ProjectSorting;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag.ProjectTagCategory;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView.ProjectRecapItemPosition;
import com.talrerel.osmose.core.model.objects.runtime.views.project.RecapViewsByProject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ProjectTest {
  @Before
  public void setUp() {
    TestModel.install();
  }

  /**
   * Gives the project one configuration holding a "Desk" furniture (id 10) at the given price.
   * That price is what the price-based ordering compares.
   */
  private static Project project(String name, String furniturePrice) {
    final Project project = new Project();
    project.setName(name);
    final Configuration configuration = new Configuration(-1, new Date());
    configuration.setFurniture(TestModel.furniture(10, "Desk", furniturePrice, "0"));
    project.addConfiguration(configuration);
    return project;
  }

  @Test
  public void copiesTagsAndSortsProjects() {
    final Project kitchen = project("Kitchen", "100");
    // Adding the project's existing configuration again is expected to make a second entry rather
    // than replace the first one.
    kitchen.addConfiguration(kitchen.basicConfigurations().iterator().next());
    assertEquals(2, kitchen.configurations.size());

    // The first "Smith" customer-name tag is accepted. An identical second tag in the same
    // category returns false.
    assertTrue(kitchen.addTagOfCategory(new LocalTag("Smith", ProjectTagCategory.CUSTOMER_NAME.dbValue),
        ProjectTagCategory.CUSTOMER_NAME));
    assertFalse(kitchen.addTagOfCategory(new LocalTag("Smith", ProjectTagCategory.CUSTOMER_NAME.dbValue),
        ProjectTagCategory.CUSTOMER_NAME));

    // The copy must equal the original and share its hash. Its configurations must be new objects
    // stored under the same instanceId keys.
    final Project copy = kitchen.copy();
    assertEquals(kitchen, copy);
    assertEquals(kitchen.hashCode(), copy.hashCode());
    final Configuration original = kitchen.configurations.values().iterator().next();
    assertNotSame(original, copy.configurations.get(original.instanceId()));
    assertEquals("Smith", copy.firstTagOfCategory(ProjectTagCategory.CUSTOMER_NAME).get().name());

    final Project bathroom = project("Bathroom", "500");
    final Project attic = project("Attic", "10");
    final List<Project> projects = new ArrayList<>(Arrays.asList(kitchen, bathroom, attic));
    TestModel.sorting = ProjectSorting.NAME;
    ItemSorting.invalidateProjectSorting();
    Collections.sort(projects);
    // The name ordering is alphabetical: Attic, Bathroom, Kitchen.
    assertEquals(Arrays.asList(attic, bathroom, kitchen), projects);

    TestModel.sorting = ProjectSorting.PRICE_INVERSED;
    ItemSorting.invalidateProjectSorting();
    Collections.sort(projects);
    // With PRICE_INVERSED the highest price comes first. Bathroom at 500 leads, the kitchen's two
    // 100 desks come next, and Attic at 10 comes last.
    assertEquals(Arrays.asList(bathroom, kitchen, attic), projects);
  }

  @Test
  public void aProjectsRecapViewsAreKeptInOrderWithTheLastAtTheBottom() {
    final Project kitchen = new Project();
    // The creation dates are 1000 ms and 2000 ms, so older really precedes newer.
    final Configuration older = new Configuration(1, new Date(1000));
    final Configuration newer = new Configuration(2, new Date(2000));
    for (final Configuration configuration : Arrays.asList(older, newer)) {
      configuration.setFurniture(TestModel.furniture(10, "Desk", "100", "0"));
      kitchen.addConfiguration(configuration);
    }
    // The views are passed newest first, so the group has to reorder them itself.
    final RecapViewsByProject group = new RecapViewsByProject(kitchen, new ArrayList<>(Arrays.asList(
        ProjectRecapView.classicUsage(newer, kitchen), ProjectRecapView.classicUsage(older, kitchen))));

    final List<ProjectRecapView> items = group.items();
    assertEquals(Arrays.asList(older, newer), Arrays.asList(items.get(0).getConfiguration(), items.get(1).getConfiguration()));
    // The earlier view is MIDDLE and the last one is BOTTOM.
    assertEquals(ProjectRecapItemPosition.MIDDLE, items.get(0).projectPosition());
    assertEquals(ProjectRecapItemPosition.BOTTOM, items.get(1).projectPosition());
  }
}
