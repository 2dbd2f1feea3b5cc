/*
 * Stores bookmarks and a cart line on a fresh database and reads them back. Bookmarks are plain
 * furniture ids, saved and observed in the same order. The cart line needs a real configuration,
 * so catalogue, company and furniture rows are filled first. The line is written by the cart's
 * save action and read back through its subscriber with its quantity and furniture.
 */
package com.talrerel.osmose.core.database2;

import static com.talrerel.osmose.core.db.CoreData.fill;
import static com.talrerel.osmose.core.db.CoreData.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache.DatabaseCache.CacheType;
import com.talrerel.osmose.core.cart.CartTable;
import com.talrerel.osmose.core.db.CoreData;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.runtime.views.project.RecapViewsByProject;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BookmarksAndCartTest {

  @Test
  public void bookmarksAndCartRowsAreStoredAndReadBack() throws Exception {
    CoreData.install();
    // blockingAwait makes the save complete before the lookups below.
    DataCaches.getBookmarkStorage().saveBookmarks(Arrays.asList(100L, 101L)).blockingAwait();
    assertTrue(DataCaches.getBookmarkStorage().containsFurniture(101L));
    // The ids come back in the order they were saved.
    assertEquals(Arrays.asList(100L, 101L), DataCaches.getBookmarkStorage().observeFurnitureIds().toList().blockingGet());

    // These rows are what loadConfiguration needs to build furniture 100.
    fill(CacheType.VERSION, row("version", 1));
    fill(CacheType.CATALOGS, row("id", 1, "name", "Kitchens", "company_id", 1));
    fill(CacheType.COMPANIES, row("id", 1));
    fill(CacheType.FURNITURES, row("id", 100, "name", "Oak cabinet", "reference", "OAK-1", "catalog_id", 1,
        "categories", Arrays.asList(11.0)));
    final Configuration configuration = DataLayer.configurations().loadConfiguration(100L, Optional.absent());
    final Project project = new Project();
    project.setName("Cart");
    project.addConfiguration(configuration);
    final ProjectRecapView item = ProjectRecapView.classicUsage(project.allConfigurations().get(0), project);
    // The quantity is set on the view and must survive the cart write.
    item.setQuantity(2);
    final CartTable cart = DataCaches.getCartStorage();
    // run executes the save on this thread, with the items grouped under their project, so the
    // rows exist before the read.
    new CartTable.CartSaveAction(cart, Collections.singletonList(new RecapViewsByProject(project, Collections.singletonList(item))),
        Optional.absent(), false).run();

    // BUFFER keeps every emitted line until toList collects them.
    final List<ProjectRecapView> read = Flowable.create(cart.new CartItemsSubscriber<ProjectRecapView>(),
        BackpressureStrategy.BUFFER).toList().blockingGet();
    assertEquals(1, read.size());
    assertEquals(2, read.get(0).getQuantity());
    assertEquals(100L, read.get(0).getConfiguration().furniture().id());
  }
}
