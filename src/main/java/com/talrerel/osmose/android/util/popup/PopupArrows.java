/*
 * Manages a pair of next and previous arrow icons found by id in an attached view, fading each in
 * or out and remembering in iconState which ones should be visible. iconState is saved to and
 * restored from a Bundle under a key built from the owner's string, so it survives recreation. The
 * fade methods don't update iconState; callers set it, and hideIcons uses it to fade out only the
 * listed icons before resetting it to NO_ICONS. ItemPopup attaches it to its details layout and
 * hands it to the photo pager.
 */
package com.talrerel.osmose.android.util.popup;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.ViewComponent;

public final class PopupArrows extends ViewComponent {
    private final int nextIconId;
    public ImageView nextIcon;
    private final int previousIconId;
    public ImageView previousIcon;
    private final String stateTag;
    public IconState iconState = IconState.NO_ICONS;

    public PopupArrows(final Object owner, final int nextIconId, final int previousIconId) {
        super();
        // The owner string makes the key unique per owner. ItemPopup passes its own prefixed tag,
        // so each popup gets a separate entry.
        stateTag = "HOME_FRAGMENT_ICONS_STATE_TAG" + owner.toString();
        this.nextIconId = nextIconId;
        this.previousIconId = previousIconId;
    }

    @Override
    public final void onAttach(final View view, final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored from the same key that saveState writes.
            iconState = (IconState) savedInstanceState.getSerializable(stateTag);
        } else {
            iconState = IconState.NO_ICONS;
        }
        // Looked up in the view passed to onAttach, using the ids given to the constructor.
        nextIcon = view.findViewById(nextIconId);
        previousIcon = view.findViewById(previousIconId);
    }

    @Override
    public final void onDetach() {
        nextIcon = null;
        previousIcon = null;
    }

    public final void saveState(final Bundle outState) {
        // Writes nothing while detached.
        if (attached) {
            outState.putSerializable(stateTag, iconState);
        }
    }

    public interface ArrowListener {
        void onPrevious();

        void onNext();
    }

    /**
     * Static click helpers that forward to the listener and ignore the clicked view, so they can
     * be wired from any click handler.
     */
    public static final void onPreviousClick(final ArrowListener presenter, final View clicked) {
        presenter.onPrevious();
    }

    public static final void onNextClick(final ArrowListener presenter, final View clicked) {
        presenter.onNext();
    }

    public enum IconState {
        NO_ICONS, PREVIOUS_ICON, NEXT_ICON, ALL_ICONS
    }

    public final void hideIcons(final ViewUtils.AnimationMode animationMode) {
        // Only icons marked as visible are faded out, and NO_ICONS does nothing. The state is
        // reset even when detached, where the fades themselves are skipped.
        switch (iconState) {
            case PREVIOUS_ICON: {
                fadeOutPreviousIcon(animationMode);
                break;
            }
            case NEXT_ICON: {
                fadeOutNextIcon(animationMode);
                break;
            }
            case ALL_ICONS: {
                fadeOutPreviousIcon(animationMode);
                fadeOutNextIcon(animationMode);
                break;
            }
        }
        iconState = IconState.NO_ICONS;
    }

    public final void fadeInNextIcon(final ViewUtils.AnimationMode animationMode) {
        // Skipped when detached, because onDetach clears the icon references.
        if (!attached) {
            return;
        }
        final ViewUtils.AnimationBuilder animation = ViewUtils.AnimationBuilder.create(nextIcon,
            ViewUtils.AnimationType.ALPHA_IN);
        animation.mode = animationMode;
        animation.start();
    }

    public final void fadeOutNextIcon(final ViewUtils.AnimationMode animationMode) {
        // Same detached guard as the other three fade methods. Each starts one alpha animation on
        // a single icon with the caller's mode.
        if (!attached) {
            return;
        }
        final ViewUtils.AnimationBuilder animation = ViewUtils.AnimationBuilder.create(nextIcon,
            ViewUtils.AnimationType.ALPHA_OUT);
        animation.mode = animationMode;
        animation.start();
    }

    public final void fadeInPreviousIcon(final ViewUtils.AnimationMode animationMode) {
        if (!attached) {
            return;
        }
        final ViewUtils.AnimationBuilder animation = ViewUtils.AnimationBuilder.create(previousIcon,
            ViewUtils.AnimationType.ALPHA_IN);
        animation.mode = animationMode;
        animation.start();
    }

    public final void fadeOutPreviousIcon(final ViewUtils.AnimationMode animationMode) {
        if (!attached) {
            return;
        }
        final ViewUtils.AnimationBuilder animation = ViewUtils.AnimationBuilder.create(previousIcon,
            ViewUtils.AnimationType.ALPHA_OUT);
        animation.mode = animationMode;
        animation.start();
    }
}
