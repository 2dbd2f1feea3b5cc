/*
 * Drives a loading overlay found inside a given view. The factory looks up the overlay layout,
 * sets its message text and wraps it in a controller. The controller keeps the wanted visibility
 * in a flag and posts the fade animation; the posted task reads the flag when it runs, so a quick
 * show followed by hide ends in whichever state came last. A fade-out is delayed until at least
 * 150 ms have passed since the last fade-in began.
 */
package com.talrerel.osmose.android.util.views;

import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;

public final class LoadingOverlay {

    public static LoadingController create(final View view, final String message) {
        final LoadingController loadingController = new LoadingController(
                view.findViewById(R.id.item_loading_layout)
        );
        final TextView textView = loadingController.view.findViewById(R.id.item_loading_text);
        textView.setText(message);
        return loadingController;
    }

    public static final class LoadingController {
        /**
         * Time of the last fade-in in milliseconds; it stays 0 until the overlay has been shown
         * once.
         */
        private long shownAt;
        private final View view;
        private boolean visible;

        private LoadingController(final View overlayView) {
            view = overlayView;
            visible = false;
        }

        public final void showForItems(final SelectableAdapter<?> adapter) {
            // Count the items, leaving out a leading header and a trailing footer
            final int itemCount;
            // Example: items [HEADER, FOOTER] give 2 - 1 - 1 = 0, so the overlay shows; a lone
            // [HEADER] gives 1 - 1 - 0 = 0 as well.
            if (!adapter.items.isEmpty()) {
                final int firstIndex = adapter.items.get(0).type() == RecyclerItem.ItemType.HEADER ? 1
                        : 0;
                final int lastIndex = adapter.items.get(adapter.items.size() - 1).type()
                        == RecyclerItem.ItemType.FOOTER ? 1 : 0;
                itemCount = adapter.items.size() - firstIndex - lastIndex;
            } else {
                itemCount = 0;
            }
            // When any real item is present the call returns without touching the overlay; it does
            // not hide an overlay that is already showing.
            if (itemCount != 0) {
                return;
            }
            // Only a change from hidden to visible posts an animation, so repeated calls while
            // visible do nothing.
            final boolean state = !visible;
            visible = true;
            if (state) {
                view.post(() -> {
                    // The flag is read again when the task runs: if hide() was called in between,
                    // the overlay fades out instead.
                    if (visible) {
                        shownAt = System.currentTimeMillis();
                        ViewUtils.AnimationBuilder.create(view, ViewUtils.AnimationType.ALPHA_IN).start();
                    } else {
                        ViewUtils.AnimationBuilder.create(view, ViewUtils.AnimationType.ALPHA_OUT).start();
                    }
                });
            }
        }

        public final void show() {
            final boolean state = !visible;
            visible = true;
            if (state) {
                view.post(() -> {
                    if (visible) {
                        shownAt = System.currentTimeMillis();
                        ViewUtils.AnimationBuilder.create(view, ViewUtils.AnimationType.ALPHA_IN).start();
                    } else {
                        ViewUtils.AnimationBuilder.create(view, ViewUtils.AnimationType.ALPHA_OUT).start();
                    }
                });
            }
        }

        public final void hide() {
            // Only a change from visible to hidden schedules the fade.
            final boolean state = visible;
            visible = false;
            if (state) {
                view.postDelayed(
                        () -> {
                            if (visible) {
                                shownAt = System.currentTimeMillis();
                                ViewUtils.AnimationBuilder.create(view, ViewUtils.AnimationType.ALPHA_IN).start();
                            } else {
                                ViewUtils.AnimationBuilder.create(view, ViewUtils.AnimationType.ALPHA_OUT).start();
                            }
                        },
                        Math.max(0, 150 - (System.currentTimeMillis() - shownAt))
                );
            }
        }
    }
}
