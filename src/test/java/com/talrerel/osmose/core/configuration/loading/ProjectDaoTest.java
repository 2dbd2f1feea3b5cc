/*
 * Exercises project storage in two ways: through DataLayer.projects() after CoreData.install, and
 * directly on a TestDatabase wrapped by StorageDatabase. In the second way, isValid is called with
 * a start and an end version to upgrade the schema. The upgrade tests hand-create the tables a
 * starting version needs, upgrade, insert rows and check the outcome through count.
 */
package com.talrerel.osmose.core.configuration.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cart.StorageDatabase;
import com.talrerel.osmose.core.database.TypedCursor;
import com.talrerel.osmose.core.db.CoreData;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.db.TestDatabase;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag.ProjectTagCategory;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProjectDaoTest {

  @Test
  public void projectsAreSavedListedWithTheirTagsAndDeleted() {
    CoreData.install();
    final Project kitchen = new Project();
    kitchen.setName("Kitchen");
    // The tag is built with the category's dbValue and added under that same category, which is
    // what firstTagOfCategory looks up after the round trip.
    kitchen.addTagOfCategory(new LocalTag("Smith", ProjectTagCategory.CUSTOMER_NAME.dbValue), ProjectTagCategory.CUSTOMER_NAME);
    // The assertion requires that saving gave the project a positive id, which deleteProject uses
    // at the end.
    DataLayer.projects().saveProject(kitchen, Optional.absent(), true);
    assertTrue(kitchen.id() > 0);

    // The listed project is fetched back, so its name and tag show what was stored.
    final List<Project> listed = DataLayer.projects().fetchProjects(null, false, Optional.absent());
    assertEquals(1, listed.size());
    assertEquals("Kitchen", listed.get(0).name());
    assertEquals("Smith", listed.get(0).firstTagOfCategory(ProjectTagCategory.CUSTOMER_NAME).get().name());

    DataLayer.projects().deleteProject(kitchen.id());
    assertTrue(DataLayer.projects().fetchProjects(null, false, Optional.absent()).isEmpty());
  }

  @Test
  public void aRoomProjectIsListedWithItsRoom() {
    CoreData.install();
    final Project living = new Project();
    living.setName("Living room");
    living.environment().setType(EnvironmentType.ROOM_3D);
    DataLayer.projects().saveProject(living, Optional.absent(), true);

    final List<Project> listed = DataLayer.projects().fetchProjects(null, false, Optional.absent());
    assertEquals(1, listed.size());
    assertEquals(EnvironmentType.ROOM_3D, listed.get(0).environment().type());
  }

  @Test
  public void anUpgradedDatabaseCleansUpTagsWithTheirLinksAndProjects() {
    final TestDatabase db = new TestDatabase();
    final StorageDatabase storage = new StorageDatabase();
    storage.setDatabaseImplementation(db);
    // The project table is created in its version-22 form as the start of the step to 23;
    // local_tag and local_tag_link are never created here, so the inserts below rely on that step
    // to add them.
    db.execute("CREATE TABLE project (_id INTEGER PRIMARY KEY,name TEXT,updated_at DATETIME NOT NULL,environment_type TEXT,project_photo TEXT,is_visible BOOLEAN )");
    storage.isValid(22, 23);
    db.execute("INSERT INTO project(_id,updated_at) VALUES (1,0)");
    db.execute("INSERT INTO local_tag(_id,name,category) VALUES (1,'Smith','customer_name'),(2,'Oak','other')");
    db.execute("INSERT INTO local_tag_link(taggable_type,taggable_id,tag_id) VALUES ('project',1,1),('project',1,2)");

    // Removing the only link of tag 1 must also remove tag 1, leaving the other tag.
    db.delete("local_tag_link", "tag_id = 1");
    assertEquals(1, count(db, "local_tag"));
    // Deleting project 1 must take its remaining link with it, and then the tag that link pointed
    // to, so both tables end empty.
    db.delete("project", "_id = 1");
    assertEquals(0, count(db, "local_tag_link"));
    assertEquals(0, count(db, "local_tag"));
  }

  @Test
  public void anUpgradedDatabaseKeepsTheDetectedPageOfWhitepageCaptures() {
    final TestDatabase db = new TestDatabase();
    final StorageDatabase storage = new StorageDatabase();
    storage.setDatabaseImplementation(db);
    // The helper leaves one capture whose detected page is A4, and the step to 31 must keep that
    // value.
    whitepageCaptureAtVersion30(db, storage);
    storage.isValid(30, 31);
    assertEquals(1, count(db, "whitepage_capture WHERE detected_page = 'A4'"));
  }

  @Test
  public void anUpgradedDatabaseKeepsTheCameraResolutionOfWhitepageCaptures() {
    final TestDatabase db = new TestDatabase();
    final StorageDatabase storage = new StorageDatabase();
    storage.setDatabaseImplementation(db);
    db.execute("CREATE TABLE furniture_configuration_accessory (_id INTEGER PRIMARY KEY,relationship_id INTEGER,configuration_id INTEGER,accessory_id INTEGER,parent_id INTEGER,location_id INTEGER,location_internal_id TEXT,location_internal_id_suffix TEXT,level INTEGER, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )");
    whitepageCaptureAtVersion30(db, storage);
    storage.isValid(30, 32);
    // The resolution columns exist once the step to 32 has run and are filled at that point, so
    // the check after 34 shows the later steps keep their values.
    db.execute("UPDATE whitepage_capture SET cam_max_resolution_x = 1920, cam_max_resolution_y = 1080");
    storage.isValid(32, 34);
    assertEquals(1, count(db, "whitepage_capture WHERE cam_max_resolution_x = 1920 AND cam_max_resolution_y = 1080"));
  }

  private static void whitepageCaptureAtVersion30(TestDatabase db, StorageDatabase storage) {
    // user_capture is created in its version-28 form as the input of the step to 30;
    // whitepage_capture, which the insert below fills, is not created here and so comes from that
    // step.
    db.execute("CREATE TABLE user_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,photo TEXT,original_photo TEXT NOT NULL,fov REAL NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )");
    storage.isValid(28, 30);
    // The last value, 'A4', is the detected page that the calling tests query.
    db.execute("INSERT INTO whitepage_capture VALUES (1,0,1,'page.jpg',null,60,null,null,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,'A4')");
  }

  /**
   * table may carry a trailing WHERE clause because it is appended right after FROM; COUNT(*)
   * returns one row, so one moveToNext reaches it and column 0 holds the count.
   */
  private static long count(TestDatabase db, String table) {
    final TypedCursor cursor = db.query("SELECT COUNT(*) FROM " + table, TypedCursor.ColumnType.LONG);
    cursor.moveToNext();
    final long count = cursor.getLong(0);
    cursor.close();
    return count;
  }
}
