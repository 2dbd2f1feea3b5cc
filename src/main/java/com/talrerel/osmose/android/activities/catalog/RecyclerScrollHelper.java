/*
 * Static helpers that keep a RecyclerView's scroll position in a NavigationRequest across view
 * rebuilds, and fade the list out and back in. saveFirstVisiblePosition records the first visible
 * index. restoreScrollPosition consumes it once, scrolls there if the index is still below the
 * item count, and fades the list in after 100 ms. fadeOutInstant hides the list at once.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.navigation.content.NavigationRequest;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.views.ViewComponent;

final class RecyclerScrollHelper {
    static void fadeOutInstant(RecyclerView recycler) {
        ViewUtils.AnimationBuilder animation = ViewUtils.AnimationBuilder.create(recycler,
                ViewUtils.AnimationType.ALPHA_OUT);
        // INSTANT mode applies the fade-out without a visible transition.
        animation.mode = ViewUtils.AnimationMode.INSTANT;
        animation.start();
    }
    static void saveFirstVisiblePosition(
            NavigationRequest navigationRequest,
            ViewComponent viewComponent,
            RecyclerView recycler
    ) {
        // Nothing is saved while the view component is detached or there is no request.
        if (viewComponent.attached && navigationRequest != null) {
            // The cast assumes the recycler uses a LinearLayoutManager.
            int firstVisibleItem = ((LinearLayoutManager) recycler.getLayoutManager()).findFirstVisibleItemPosition();
            navigationRequest.position = Optional.of(firstVisibleItem);
        }
    }

    static void restoreScrollPosition(
            NavigationRequest navigationRequest,
            SelectableAdapter adapter,
            ViewComponent viewComponent,
            RecyclerView recycler
    ) {
        if (!viewComponent.attached) {
            return;
        }
        // The saved position is read before it is cleared on the next lines.
        Optional<Integer> position = navigationRequest != null
                ? navigationRequest.position
                : Optional.absent();
        if (navigationRequest != null) {
            // Clearing the position means it is used for at most one restore.
            navigationRequest.position = Optional.absent();
        }
        // A stale position is skipped. For example, a saved position of 12 with 10 items causes no
        // scroll, but the fade-in below still runs.
        if (position.isPresent() && position.get() < adapter.items.size()) {
            ViewUtils.scrollToPosition(viewComponent, recycler, position.get(), false, null);
        }
        // The fade-in runs whether or not a scroll happened. It is skipped only when the view
        // component is detached.
        ViewUtils.AnimationBuilder animation = ViewUtils.AnimationBuilder.create(recycler,
                ViewUtils.AnimationType.ALPHA_IN);
        // The fade-in starts 100 ms after this call.
        animation.delay = 100L;
        animation.start();
    }
}
