/*
 * Reads whether bookmarks are enabled and adds or removes furniture bookmarks through the project
 * service, checking the current state against the bookmark storage cache. toggleBookmark picks the
 * direction from isBookmarked. Both paths subscribe under one shared key, so a later request
 * replaces an earlier one in the caller's KeyedSubscriptions, and both report the new bookmark
 * state to onSuccess.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.database2.DataCaches;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.core.model.enums.category_child.ChildType;
import com.talrerel.osmose.core.model.objects.server.CategoryChild;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.function.Consumer;


import java.util.ArrayList;
import java.util.List;

public final class BookmarksHelper {

  public static boolean bookmarksEnabled(final Context context) {
    return context.getResources().getBoolean(R.bool.enable_bookmarks);
  }

  public static boolean isBookmarked(final Furniture child) {
    // A null item counts as not bookmarked.
    return child != null && DataCaches.getBookmarkStorage().containsFurniture(child.id());
  }

  public static void toggleBookmark(
    final Furniture child,
    final KeyedSubscriptions subscriptions,
    final Consumer<Boolean> onSuccess,
    final io.reactivex.functions.Consumer<Throwable> onError
  ) {
    if (child == null) {
      return;
    }

    // onSuccess receives the resulting state: false after removal, true after adding.
    if (isBookmarked(child)) {
      removeBookmarks(subscriptions, onSuccess, onError, child);
    } else {
      final List<Long> normChildren = new ArrayList<>(1);
      for (final CategoryChild c : new CategoryChild[] {child}) {
        // Rooms are left out when adding, so toggling a room that is not bookmarked sends an empty
        // id list.
        if (c != null && c.type() == ChildType.FURNITURE && !((Furniture) c).isRoom()) {
          normChildren.add(c.id());
        }
      }
      subscriptions.replaceSubscription(
        "BookmarksHelperSubscription",
        ConfiguratorController.getProjectService()
          .addBookmarks(normChildren)
          .subscribe(() -> onSuccess.accept(true), onError)
      );
    }
  }

  public static void removeBookmarks(
    final KeyedSubscriptions subscriptions,
    final Consumer<Boolean> onSuccess,
    final io.reactivex.functions.Consumer<Throwable> onError,
    final CategoryChild... objects
  ) {
    // Unlike adding, removal keeps rooms; null items and anything that is not furniture are
    // skipped, so a call with none left sends an empty list.
    final List<Long> normChildren = new ArrayList<>(objects.length);
    for (final CategoryChild c : objects) {
      if (c != null && c.type() == ChildType.FURNITURE) {
        normChildren.add(c.id());
      }
    }
    subscriptions.replaceSubscription(
      "BookmarksHelperSubscription",
      ConfiguratorController.getProjectService().removeBookmarks(normChildren).subscribe(() -> onSuccess.accept(false), onError)
    );
  }
}
