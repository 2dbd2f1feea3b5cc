/*
 * Drives the cache's download state through its stages on a freshly installed database. The first
 * test sets the download flag, adds a user row, marks post-processing done and writes refresh
 * dates, checking the state after each step. The second test changes the stored user language and
 * checks that reading the state twice moves it from outdated to empty. The refresh date is written
 * the same way a download writes it.
 */
package com.talrerel.osmose.core.cache;

import static com.talrerel.osmose.core.db.CoreData.cache;
import static com.talrerel.osmose.core.db.CoreData.fill;
import static com.talrerel.osmose.core.db.CoreData.row;
import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache.DatabaseCache.CacheType;
import com.talrerel.osmose.core.configuration.DataRequirement;
import com.talrerel.osmose.core.database.RefreshDatesTransformer;
import com.talrerel.osmose.core.db.CoreData;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.objects.server.Date;

import io.reactivex.Flowable;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadStateTest {

  @Test
  public void stateFollowsDownloadPostProcessAndCacheAge() {
    CoreData.install();
    // A fresh install has no flags and no rows.
    assertEquals(DownloadState.EMPTY, cache.getState(DataRequirement.ALL, false));

    cache.setCacheStateFlag("is_api_download_finished");
    fill(CacheType.USER_INFOS, row("user", new HashMap<>(row("id", 7))));
    // The finished-download flag plus a user row is not enough until post-processing is marked
    // done.
    assertEquals(DownloadState.NEEDS_POST_PROCESS, cache.getState(DataRequirement.ALL, false));

    cache.markPostProcessFinished();
    // Without any refresh date the cache counts as outdated.
    assertEquals(DownloadState.OUTDATED, cache.getState(DataRequirement.ALL, false));

    final long now = System.currentTimeMillis() / 1000;
    // Ten days old is past the fixture's 7-day refresh suggestion but inside its 30-day outdating
    // limit.
    saveRefreshDate(now - 10 * 86400L);
    assertEquals(DownloadState.REFRESH_RECOMMANDED, cache.getState(DataRequirement.ALL, false));
    saveRefreshDate(now);
    assertEquals(DownloadState.OK, cache.getState(DataRequirement.ALL, false));
  }

  @Test
  public void languageChangeOutdatesThenEmptiesTheCache() {
    CoreData.install();
    cache.setCacheStateFlag("is_api_download_finished");
    cache.markPostProcessFinished();
    fill(CacheType.USER_INFOS, row("user", new HashMap<>(row("id", 7))));
    cache.getDatabase().execute("UPDATE user_infos SET user_language = 'xx'");
    // Dropping the cached user info makes the next state read see the changed language row.
    DataLayer.userInfos().cachedUserInfo = Optional.absent();
    assertEquals(DownloadState.OUTDATED, cache.getState(DataRequirement.ALL, false));
    // The first state read itself changes the cache, so the same call now reports empty.
    assertEquals(DownloadState.EMPTY, cache.getState(DataRequirement.ALL, false));
  }

  /**
   * Passes one Date through RefreshDatesTransformer for catalogs, then writes the resulting
   * inserts with the catalogs table's write mapper and waits for the write.
   */
  private static void saveRefreshDate(long seconds) {
    new DatabaseCache.TableWriteMapper(cache, cache.fetch(CacheType.CATALOGS)).apply(
        Flowable.just(new Date(seconds)).compose(new RefreshDatesTransformer("catalogs")).toList().blockingGet())
        .blockingAwait();
  }
}
