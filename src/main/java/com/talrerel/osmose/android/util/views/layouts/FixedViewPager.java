/*
 * Extends a view pager with swipe gating, previous/next arrow icons, timed auto-scroll and a saved
 * position. A data observer recomputes whether swiping is allowed whenever the adapter changes,
 * and the touch handlers defer to the base pager only then. The page listener mirrors each
 * selection into pendingItem, which is saved and restored through FixedSavedState and reapplied by
 * syncPosition after layout, a restore or a new adapter. A java.util.Timer exists only while the
 * view is visible and attached; while looping is enabled, its task posts a page step to the UI
 * thread every four seconds, and a touch or an arrow press stops it.
 */
package com.talrerel.osmose.android.util.views.layouts;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.AbsSavedState;
import android.support.v4.view.InnersenseViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.popup.PopupArrows;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An enhanced {@link InnersenseViewPager} with the following features :<ul>
 * <li>Swiping is only enabled when the pages are at least as wide as the pager.</li>
 * <li>The current state can be saved and restored.</li>
 * </ul>
 */
public class FixedViewPager extends InnersenseViewPager implements PopupArrows.ArrowListener {
  /**
   * Milliseconds used both as the first delay and as the period of the auto-scroll task.
   */
  private final static int AUTO_SCROLL_INTERVAL = 4000;
  /**
   * Takes effect only once setAnimationDuration installs it; its duration starts at -1, which
   * keeps the durations asked for by callers.
   */
  private final DurationScroller scroller =
      new DurationScroller(getContext(), new DecelerateInterpolator());
  /**
   * Runs on the UI thread through post; while the view is not shown the tick is skipped but the
   * timer keeps firing.
   */
  private final Runnable autoScrollRunnable = () -> {
    if (isShown()) {
      advancePage(true);
    }
  };
  private final DataSetObserver dataObserver = new DataSetObserver() {
    private PagerAdapter adapter;

    @Override public final void onChanged() {
      super.onChanged();
      adapter = getAdapter();
      // Swiping needs the first page's width fraction times the page count to reach the pager
      // width: 4 pages of 0.25 give 1.0 and enable it, 2 pages of 0.4 give 0.8 and disable it. A
      // missing or empty adapter disables it.
      swipeEnabled = adapter != null &&
          adapter.getCount() != 0 &&
          adapter.getPageWidth(0) * adapter.getCount() >= 1;
    }
  };
  private boolean arrowAnimationEnabled = true;
  private PopupArrows arrows;
  private Timer timer;
  private TimerTask timerTask;
  /**
   * Position to show once the adapter has items; the listener keeps it equal to the selected page,
   * and a restore sets it from saved state.
   */
  public int pendingItem;
  private boolean swipeEnabled;
  /**
   * True only while visible and attached; a Timer exists exactly while this is set, and
   * auto-scroll can only start then.
   */
  private boolean timerArmed;
  private boolean loopEnabled;
  /**
   * True while a TimerTask is scheduled, so start and stop each act at most once per cycle.
   */
  private boolean autoScrolling;

  public FixedViewPager(final Context context) {
    super(context);
    init();
  }

  public FixedViewPager(final Context context, final AttributeSet attributeSet) {
    super(context, attributeSet);
    init();
  }

  /**
   * Listens to page selections and syncs the position once laid out.
   */
  private void init() {
    addOnPageChangeListener(new PageSelectionListener());
    // Applies pendingItem after the first layout, in addition to the calls from setAdapter and
    // onRestoreInstanceState.
    ViewUtils.runWhenLaidOut(this, this::syncPosition);
  }

  /**
   * Disable the arrows animation.
   */
  public final void disableArrowAnimation() {
    arrowAnimationEnabled = false;
    if (arrows != null) {
      arrows.hideIcons(ViewUtils.AnimationMode.ANIMATE);
    }
  }

  @Override public Parcelable onSaveInstanceState() {
    final Parcelable savedState = super.onSaveInstanceState();
    final FixedSavedState fixedSavedState = new FixedSavedState(savedState);
    // Only the current item is added to the base state; a restore treats it as pending, so it can
    // still be applied if the adapter is set later.
    fixedSavedState.position = getCurrentItem();
    return fixedSavedState;
  }

  @Override public void onRestoreInstanceState(final Parcelable state) {
    // The cast is unchecked, so the state must be one produced by this class's
    // onSaveInstanceState.
    final FixedSavedState fixedSavedState = (FixedSavedState) state;
    super.onRestoreInstanceState(fixedSavedState.getSuperState());
    pendingItem = fixedSavedState.position;
    syncPosition();
  }

  @Override public boolean onTouchEvent(final MotionEvent event) {
    // Any touch, even with swiping off, stops auto-scroll until setLoopEnabled(true) or a new
    // visible change restarts it.
    stopAutoScroll();
    if (swipeEnabled) {
      return super.onTouchEvent(event);
    }
    return false;
  }

  @Override public boolean onInterceptTouchEvent(final MotionEvent event) {
    try {
      if (swipeEnabled) {
        return super.onInterceptTouchEvent(event);
      }
      return false;
    } catch (final IllegalArgumentException ev) {
      return false;
    }
  }

  @Override protected void onVisibilityChanged(final View changedView, final int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // The visibility reported here is that of changedView, which may be this view or an ancestor;
    // a hide tears down the Timer and a show builds a new one.
    if (visibility == View.VISIBLE) {
      if (!timerArmed) {
        timerArmed = true;
        timer = new Timer();
        if (loopEnabled) {
          startAutoScroll();
        }
      }
    } else if (timerArmed) {
      stopAutoScroll();
      // A cancelled Timer cannot schedule again, which is why it is dropped here and a new one is
      // created on the next visible change.
      timer.cancel();
      timer.purge();
      timer = null;
      timerArmed = false;
    }
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // A detach cancels the Timer as a hide does; attaching again reports the visibility anew.
    onVisibilityChanged(this, View.GONE);
  }

  @Override public void setAdapter(final PagerAdapter adapter) {
    if (getAdapter() != null) {
      // The observer moves to the new adapter and is run at once, so swipeEnabled and the position
      // reflect it immediately.
      getAdapter().unregisterDataSetObserver(dataObserver);
    }
    super.setAdapter(adapter);
    adapter.registerDataSetObserver(dataObserver);
    dataObserver.onChanged();
    syncPosition();
  }

  @Override protected void onLayout(
      final boolean changed, final int left, final int top, final int right, final int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // A zero-length drag runs after a size change when there are items, and on every layout when
    // there is exactly one page.
    if (changed && getAdapter() != null && getAdapter().getCount() > 0) {
      fakeDragStep();
    } else if (getAdapter() != null && getAdapter().getCount() == 1) {
      fakeDragStep();
    }
  }

  /**
   * @param loopEnabled True if the picture should automatically rotate every {@value #AUTO_SCROLL_INTERVAL} ms.
   *                    False to disable the autoscroll.
   */
  public void setLoopEnabled(final boolean loopEnabled) {
    this.loopEnabled = loopEnabled;
    if (loopEnabled) {
      startAutoScroll();
    } else {
      stopAutoScroll();
    }
  }

  /**
   * Set the duration of the scrolling animation in milliseconds.
   *
   * @param duration The duration, in milliseconds.
   */
  public void setAnimationDuration(final int duration) {
    // Stored first; the reflection below swaps this scroller in for the base pager's private
    // mScroller, and if that field cannot be found or set the error is ignored and scroll timing
    // stays as it was.
    scroller.duration = duration;
    try {
      final Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
      scrollerField.setAccessible(true);
      scrollerField.set(this, scroller);
    } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException ignored) {
    }
  }

  /**
   * Bridge the pagerAdapter to the icons of the PopupArrows.
   *
   * @param arrows A PopupArrows that may be attached or not.
   */
  public void setAlbumArrows(final PopupArrows arrows) {
    this.arrows = arrows;
    if (arrows != null && arrows.attached) {
      arrows.nextIcon.setOnClickListener(v -> PopupArrows.onPreviousClick(this, v));
      arrows.previousIcon.setOnClickListener(v -> PopupArrows.onNextClick(this, v));

      // Shows the icons recorded in iconState at once, without animation.
      switch (arrows.iconState) {
        case NO_ICONS:
          arrows.fadeOutPreviousIcon(ViewUtils.AnimationMode.INSTANT);
          arrows.fadeOutNextIcon(ViewUtils.AnimationMode.INSTANT);
          break;
        case PREVIOUS_ICON:
          arrows.fadeInPreviousIcon(ViewUtils.AnimationMode.INSTANT);
          arrows.fadeOutNextIcon(ViewUtils.AnimationMode.INSTANT);
          break;
        case NEXT_ICON:
          arrows.fadeOutPreviousIcon(ViewUtils.AnimationMode.INSTANT);
          arrows.fadeInNextIcon(ViewUtils.AnimationMode.INSTANT);
          break;
        case ALL_ICONS:
          arrows.fadeInPreviousIcon(ViewUtils.AnimationMode.INSTANT);
          arrows.fadeInNextIcon(ViewUtils.AnimationMode.INSTANT);
          break;
        default:
          break;
      }
    }
  }

  private void startAutoScroll() {
    // Needs the Timer that exists only while armed; a call while hidden does nothing, and the
    // visibility handler starts the task later if loopEnabled is set.
    if (autoScrolling || !timerArmed) {
      return;
    }
    autoScrolling = true;
    timerTask = new TimerTask() {
      @Override
      public final void run() {
        // TimerTask runs on the Timer's background thread, so the page step is posted to the
        // view's UI thread.
        FixedViewPager.this.post(autoScrollRunnable);
      }
    };
    timer.scheduleAtFixedRate(timerTask, AUTO_SCROLL_INTERVAL, AUTO_SCROLL_INTERVAL);
  }

  private void stopAutoScroll() {
    if (!autoScrolling) {
      return;
    }
    // purge removes the cancelled task from the Timer's queue; the Timer itself is kept for later
    // restarts.
    timerTask.cancel();
    timerTask = null;
    timer.purge();
    autoScrolling = false;
  }

  public final void syncPosition() {
    final int itemsCount;

    itemsCount = getAdapter() == null ? 0 : getAdapter().getCount();

    // With no adapter or no pages nothing is applied, and pendingItem is kept for a later call.
    if (itemsCount <= 0) {
      return;
    }

    // A position past the end, for example 5 with 3 pages, falls back to the first page.
    if (pendingItem >= itemsCount) {
      pendingItem = 0;
    }

    // When the item is already current the arrows are refreshed directly, without animation;
    // otherwise the change goes through setCurrentItem.
    if (getCurrentItem() != pendingItem) {
      setCurrentItem(pendingItem, false);
    } else {
      updateArrows(getCurrentItem(), ViewUtils.AnimationMode.INSTANT);
    }
  }

  /**
   * Each branch moves the icons from the recorded iconState to what the page needs, fading only
   * the icons that change, then records the new state; some cases fall through, so from
   * PREVIOUS_ICON on page 0 the previous icon fades out and the next fades in. Page 0 or below
   * shows only next (or hides both when there is at most one page), the last page shows only
   * previous, and any other page shows both.
   */
  private void updateArrows(final int page, final ViewUtils.AnimationMode mode) {
    final PagerAdapter adapter = getAdapter();
    if (arrowAnimationEnabled && arrows != null && adapter != null) {
      if (page <= 0) {
        if (adapter.getCount() <= 1) {
          arrows.hideIcons(mode);
          return;
        }
        switch (arrows.iconState) {
          case ALL_ICONS:
            arrows.fadeOutPreviousIcon(mode);
            break;
          case PREVIOUS_ICON:
            arrows.fadeOutPreviousIcon(mode);
          case NO_ICONS:
            arrows.fadeInNextIcon(mode);
        }
        arrows.iconState = PopupArrows.IconState.NEXT_ICON;
      } else if (page >= adapter.getCount() - 1) {
        switch (arrows.iconState) {
          case NEXT_ICON:
            arrows.fadeInPreviousIcon(mode);
            arrows.fadeOutNextIcon(mode);
            break;
          case ALL_ICONS:
            arrows.fadeOutNextIcon(mode);
            break;
          case NO_ICONS:
            arrows.fadeInPreviousIcon(mode);
        }
        arrows.iconState = PopupArrows.IconState.PREVIOUS_ICON;
      } else {
        switch (arrows.iconState) {
          case NO_ICONS:
            arrows.fadeInPreviousIcon(mode);
          case PREVIOUS_ICON:
            arrows.fadeInNextIcon(mode);
            break;
          case NEXT_ICON:
            arrows.fadeInPreviousIcon(mode);
        }
        arrows.iconState = PopupArrows.IconState.ALL_ICONS;
      }
    }
  }

  @Override public final void onPrevious() {
    stopAutoScroll();
    advancePage(false);
  }

  @Override public final void onNext() {
    stopAutoScroll();
    if (getAdapter() != null) {
      // Steps one item back, clamped at 0.
      setCurrentItem(Math.max(0, getCurrentItem() - 1));
    }
  }

  /**
   * The flag only decides wrapping. With 3 items on item 2 the next is 3; wrapping turns it into
   * 0, while without wrapping the min clamps it back to 2, so the pager stays on the last page.
   */
  private void advancePage(final boolean loopEnabled) {
    final int itemsCount;

    itemsCount = getAdapter() == null ? 0 : getAdapter().getCount();

    if (itemsCount <= 0) {
      return;
    }
    int nextItem = getCurrentItem();
    nextItem++;
    if (loopEnabled) {
      nextItem = nextItem % itemsCount;
    }
    setCurrentItem(Math.min(itemsCount - 1, nextItem));
  }

  /**
   * Runs a fake drag of zero distance, so that the pager settles on a page.
   */
  private void fakeDragStep() {
    boolean needsUpdate = false;
    float xOffset = 0;
    // beginFakeDrag's result gates the rest, so fakeDragBy and endFakeDrag run only for a drag
    // that actually started here.
    if (!isFakeDragging()) {
      needsUpdate = beginFakeDrag();
    }

    // A zero-length fake drag settles the pager on the nearest page.
    if (needsUpdate) {
      fakeDragBy(xOffset);
      endFakeDrag();
    }
  }

  @SuppressWarnings("InnerClassMayBeStatic")
  static class FixedSavedState extends AbsSavedState {
    /**
     * The ClassLoaderCreator form passes the class loader on to the super state's constructor.
     */
    public static final Parcelable.Creator<FixedSavedState> CREATOR = new ClassLoaderCreator<FixedSavedState>() {
      @Override
      public FixedSavedState createFromParcel(final Parcel source, final ClassLoader loader) {
        return new FixedSavedState(source, loader);
      }

      @Override
      public FixedSavedState[] newArray(final int size) {
        return new FixedSavedState[size];
      }

      @Override
      public FixedSavedState createFromParcel(final Parcel source) {
        return new FixedSavedState(source);
      }
    };
    private int position;

    private FixedSavedState(final Parcelable superState) {
      super(superState);
    }

    @Override public void writeToParcel(final Parcel out, final int flags) {
      super.writeToParcel(out, flags);
      // position follows the super state and is read back in the same order by both Parcel
      // constructors.
      out.writeInt(this.position);
    }

    private FixedSavedState(final Parcel in) {
      super(in);
      this.position = in.readInt();
    }

    private FixedSavedState(final Parcel in, final ClassLoader loader) {
      super(in, loader);
      this.position = in.readInt();
    }
  }

  private static final class DurationScroller extends Scroller {
    /**
     * -1 means no override: both startScroll variants then keep the caller's duration or the
     * default.
     */
    private int duration = -1;

    private DurationScroller(final Context context, final Interpolator interpolator) {
      super(context, interpolator);
    }

    @Override
    public final void startScroll(
        final int startX, final int startY, final int dx, final int dy, final int duration) {
      if (this.duration < 0) {
        super.startScroll(startX, startY, dx, dy, duration);
      } else {
        super.startScroll(startX, startY, dx, dy, this.duration);
      }
    }

    @Override
    public final void startScroll(final int startX, final int startY, final int dx, final int dy) {
      if (duration < 0) {
        super.startScroll(startX, startY, dx, dy);
      } else {
        super.startScroll(startX, startY, dx, dy, duration);
      }
    }
  }

  @SuppressWarnings("InnerClassMayBeStatic")
  private final class PageSelectionListener extends SimpleOnPageChangeListener {
    @Override
    public final void onPageSelected(final int position) {
      // Keeping pendingItem equal to the selection lets a save, a restore or an adapter change
      // return to this page.
      pendingItem = position;
      updateArrows(position, ViewUtils.AnimationMode.ANIMATE);
    }
  }
}
