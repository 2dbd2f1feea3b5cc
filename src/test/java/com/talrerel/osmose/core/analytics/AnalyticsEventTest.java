/*
 * Boots the core through CoreApp and fills the USER_INFOS cache with a user of id 7. It tracks two
 * events and checks the kept hits: the first carries category, action, label and the user id as a
 * custom dimension, and the second carries no label.
 */
package com.talrerel.osmose.core.analytics;

import static com.talrerel.osmose.core.db.CoreData.fill;
import static com.talrerel.osmose.core.db.CoreData.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.talrerel.osmose.core.cache.DatabaseCache.CacheType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnalyticsEventTest {

  @Test
  public void anEventIsRecordedWithItsLabelAndTheSignedInUser() {
    CoreApp.boot();
    // A nested row, user containing id 7. The custom dimension below holds it as the string "7".
    fill(CacheType.USER_INFOS, row("user", row("id", 7)));

    AnalyticsTracker.trackEventWithLabel(AnalyticsService.AnalyticsEvent.SEND_CART, "Kitchen");
    // Tracked with an empty label, to check how it is sent.
    AnalyticsTracker.trackEventWithLabel(AnalyticsService.AnalyticsEvent.START, "");

    final AnalyticsService.AnalyticsHit hit = CoreApp.hits.get(0);
    assertEquals("application", hit.category.get());
    assertEquals("sendCart", hit.action.get());
    assertEquals("Kitchen", hit.label.get());
    assertEquals("7", hit.customDimensions.get(AnalyticsService.AnalyticsField.USER_ID.actionId));
    // an empty label is left out rather than sent empty
    assertFalse(CoreApp.hits.get(1).label.isPresent());
  }
}
