/*
 * Fills the local cache with one priced furniture and adds it twice to a project. It sends the
 * project recap into the cart and checks that the two alike configurations merge into one cart
 * line. It then builds the recap email from the cart lines and checks the subject and parts of the
 * HTML body. The send reports back through callbacks, so a latch makes the test wait for it before
 * the cart is read.
 */
package com.talrerel.osmose.core.cart;

import static com.talrerel.osmose.core.db.CoreData.fill;
import static com.talrerel.osmose.core.db.CoreData.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.analytics.CoreApp;
import com.talrerel.osmose.core.cache.DatabaseCache.CacheType;
import com.talrerel.osmose.core.cart.email.ProjectRecapService;
import com.talrerel.osmose.core.cart.email.ProjectRecapService.RecapOptions;
import com.talrerel.osmose.core.database2.DataCaches;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.support.KeyedSubscriptions;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CartEmailTest {

  @Test
  public void theCartIsFilledAndItsEmailBodyBuilt() throws Exception {
    // Boots the full app core, unlike the fixture install, so the accessory service below is
    // available.
    CoreApp.boot();
    // The version, catalogue and company rows must exist with the furniture for it to load.
    // display_price is set on the company.
    fill(CacheType.VERSION, row("version", 1));
    fill(CacheType.CATALOGS, row("id", 1, "name", "Kitchens", "company_id", 1));
    fill(CacheType.COMPANIES, row("id", 1, "display_price", true));
    fill(CacheType.FURNITURES, row("id", 100, "name", "Oak cabinet", "reference", "OAK-1", "price", 250, "catalog_id", 1));

    final Project project = new Project();
    project.setName("Kitchen");
    final List<ProjectRecapView> views = new ArrayList<>();
    // Loads the same furniture twice, giving two configurations with the same content.
    for (int i = 0; i < 2; i++) {
      final Configuration loaded = DataLayer.configurations().loadConfiguration(100L, Optional.absent());
      // The value addConfiguration returns is used to look the added configuration back up in the
      // project.
      views.add(ProjectRecapView.classicUsage(project.getConfiguration(project.addConfiguration(loaded), false).get(), project));
    }
    final ProjectRecapService recap = ConfiguratorController.getAccessoryService();
    // Both the success and the error callback count the latch down, so the wait ends either way.
    // The errors list tells the two apart.
    final CountDownLatch saved = new CountDownLatch(1);
    final List<Throwable> errors = new ArrayList<>();
    recap.sendProjectsRecap(new KeyedSubscriptions(), saved::countDown, e -> { errors.add(e); saved.countDown(); },
        views, Optional.absent(), true);
    // Fails rather than hanging if neither callback runs within 10 seconds.
    assertTrue(saved.await(10, TimeUnit.SECONDS));
    assertTrue(errors.toString(), errors.isEmpty());

    final CartTable cart = DataCaches.getCartStorage();
    final List<ProjectRecapView> inCart =
        Flowable.create(cart.new CartItemsSubscriber<ProjectRecapView>(), BackpressureStrategy.BUFFER).toList().blockingGet();
    // the two alike configurations make one cart line of quantity 2
    assertEquals(1, inCart.size());
    assertEquals(2, inCart.get(0).getQuantity());

    // The recap is built from the lines read back from the cart, not from the views sent, so it
    // reflects the merged quantity.
    final ProjectRecapService.ExportResult mail = recap.buildRecap(inCart, new RecapOptions(
        ProjectRecapService.UserInfoPosition.CLASSIC, ProjectRecapService.PartGrouping.CLASSIC,
        ProjectRecapService.ProductNameMode.PRODUCT_NAMES));
    assertEquals("Oak cabinet", mail.subject);
    // Label keys such as CART_EMAIL_QUANTITY appear in the body as they stand, next to the HTML
    // markup.
    assertTrue(mail.body, mail.body.contains("1. Oak cabinet</h2>CART_EMAIL_QUANTITY 2<br/>"));
    assertTrue(mail.body, mail.body.contains("<b>CART_EMAIL_PRICE_TOTAL 600"));
  }
}
