/*
 * Arranges keyed rows of button views along one edge (left, right, top or bottom). Each row gets a
 * slot, its first button is centered or packed in that slot, and its other buttons stack away from
 * the edge, starting at the first. addRow and replaceRow keep the rows list and both key maps in
 * step; when a row really changes, replaceRow slides and fades the old buttons out and the new
 * ones in. onMeasure fills the shared MeasureState through one or two measureRows passes; onLayout
 * reads it, calls LayoutState setup, then runs placeChild, layout, readChildBounds and advance for
 * each row. Buttons still animating out are positioned separately as RemovingView entries.
 */
package com.talrerel.osmose.android.util.views.layouts;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.activities.recap.ButtonManager;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.core.util.CommonUtils;

import java.util.List;
import java.util.Map;

/**
 * A very flexible layout that makes it easy to put and arrange buttons and add exit and enter
 * animation on them.
 */
public class TalrerelButtonLayout extends ViewGroup {

    /**
     * Length of the slide-out, slide-in and fade animations used when rows are replaced.
     */
    private static final long ANIMATION_DURATION_MILLIS = 250L;

    /**
     * Buttons fading out after replaceRow. They stay child views until their fade ends, and
     * onLayout pins them to their old place instead of laying them out with the rows.
     */
    private final List<RemovingView> removingViews = Lists.newArrayList();
    /**
     * Rows in display order. onLayout walks this list, backwards when anchored to the far edge,
     * and replaceRow reinserts a new row at the old row's index so it keeps its place.
     */
    private final List<ButtonRow> rows = Lists.newArrayList();
    /**
     * Index from row key to row, kept in step with rows by insertRow, replaceRow and
     * removeAllViews; hasRow and replaceRow look rows up here.
     */
    private final Map<ButtonManager.ButtonKey, ButtonRow> rowsByKey = Maps.newHashMap();
    /**
     * Index from button key to holder for the buttons of inserted rows, filled by insertRow and
     * emptied per button when replaceRow drops the old row.
     */
    final Map<ButtonManager.ButtonKey, ButtonHolder> buttonsByKey = Maps.newHashMap();

    /**
     * Written by measureRows during onMeasure, then read by onLayout for the band bounds and by
     * replaceRow for the borders recorded in each RemovingView.
     */
    final MeasureState measures = new MeasureState();
    /**
     * Placement cursor, reset by setup at the start of each onLayout and advanced row by row.
     */
    final LayoutState layoutState = new LayoutState();
    /**
     * The edge the buttons hug. It also picks the axis along which rows spread and the default
     * child layout params; assigning it directly triggers no relayout.
     */
    public Position position;
    /**
     * Told the unresolved candidate size at the end of every onMeasure call.
     */
    private SizeListener sizeListener;
    /**
     * How slot space is split: EVEN gives every row an equal share, while START and END pack the
     * rows against the near or far end of the row axis.
     */
    private Repartition repartition;
    /**
     * CLASSIC measures once. STRECH measures a second time with the cross size forced to the
     * largest first button, so wrap-content buttons all match it.
     */
    private ExpandPolicy expandPolicy;

    /**
     * Each constructor runs initFromAttributes after super, so position, repartition and
     * expandPolicy are set before any measure.
     */
    public TalrerelButtonLayout(final Context context) {
        super(context);
        initFromAttributes(null);
    }

    public TalrerelButtonLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(attrs);
    }

    public TalrerelButtonLayout(final Context context, final AttributeSet attrs,
                                  final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(attrs);
    }

    /**
     * The four-argument ViewGroup constructor exists only from API 21, hence the TargetApi marker.
     */
    @TargetApi(21)
    public TalrerelButtonLayout(final Context context, final AttributeSet attrs,
                                  final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initFromAttributes(attrs);
    }

    /**
     * Runs from every constructor. attrs is null only for the code-only constructor, and then the
     * defaults apply.
     */
    private void initFromAttributes(final AttributeSet attrs) {
        // Some clean-up :
        setClipChildren(false);
        // With clipping off, children drawn past this layout's edges or padding stay visible
        // instead of being cut, such as buttons sliding out.
        setClipToPadding(false);

        // Impact of the attributes :
        final int positionIndex;
        if (attrs != null) {
            final TypedArray a =
                getContext().obtainStyledAttributes(attrs, R.styleable.TalrerelButtonLayout);
            // The attribute defaults to index 0, which is LEFT.
            positionIndex = a.getInt(R.styleable.TalrerelButtonLayout_buttonLayoutPosition, 0);
            // TypedArray instances are pooled and must be recycled once read.
            a.recycle();
        } else {
            positionIndex = 0;
        }
        // Clamps the raw index into the enum range, so -1 maps to LEFT and 7 maps to BOTTOM rather
        // than throwing.
        position = Position.values()[Math.min(Math.max(positionIndex, 0), Position.values().length - 1)];

        // Set others defaults :
        repartition = Repartition.EVEN;
        // The setters below can change these later. They only store the value and do not request a
        // layout.
        expandPolicy = ExpandPolicy.CLASSIC;
    }

    /**
     * The listener is called from onMeasure, not from the view's onSizeChanged.
     */
    public void setSizeListener(final SizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    /**
     * Only stored; it takes effect at the next measure and layout pass.
     */
    public void setRepartition(final Repartition repartition) {
        this.repartition = repartition;
    }

    public void setExpandPolicy(final ExpandPolicy expandPolicy) {
        this.expandPolicy = expandPolicy;
    }

    /**
     * Appends the key of each row, in display order, to the caller's list. The list is not cleared
     * first, so existing entries stay in front.
     */
    public final void fillItems(final List<ButtonManager.ButtonKey> keys) {
        for (final ButtonRow row : rows) {
            keys.add(row.key);
        }
    }

    /**
     * Inserts at the end, so the new row is placed last in display order.
     */
    public final void addRow(final ButtonRow row) {
        insertRow(row, rows.size());
    }

    /**
     * Swaps the row stored under currentKey for newRow at the same index, or only removes it when
     * newRow is null. Animations run only when the rows differ by key or by button keys in order;
     * an equal row is swapped instantly. done runs after the last new button has faded in, after
     * the last old button is gone when newRow is null, or at once when no row has currentKey.
     */
    public final void replaceRow(final ButtonManager.ButtonKey currentKey,
                                 final ButtonRow newRow, final Runnable done) {
        // Get all appropriate bounds :
        final ButtonRow row = rowsByKey.remove(currentKey);
        if (row != null) {
            // ButtonRow.equals compares the key and the button keys in order, so a null newRow or
            // any changed button makes this true.
            final boolean withAnimation = !row.equals(newRow);
            // The index is taken before removal so the new row goes back into the same slot.
            final int index = rows.indexOf(row);
            rows.remove(row);
            rowsByKey.remove(row.key);
            // The old first button is passed to removeButton so that it only fades, while the
            // others also slide out.
            final ButtonHolder firstButton = row.getFirstButton();
            // Old bounds per button key, so a new button with the same key can start at the spot
            // its predecessor had.
            final Map<ButtonManager.ButtonKey, Integer> lefts = Maps.newHashMapWithExpectedSize(row.getButtonCount());
            final Map<ButtonManager.ButtonKey, Integer> tops = Maps.newHashMapWithExpectedSize(row.getButtonCount());
            final Map<ButtonManager.ButtonKey, Integer> rights = Maps.newHashMapWithExpectedSize(row.getButtonCount());
            final Map<ButtonManager.ButtonKey, Integer> bottoms = Maps.newHashMapWithExpectedSize(row.getButtonCount());
            // Borders captured once, before any removal. Each RemovingView stores its distance to
            // these, and onLayout uses them to pin RIGHT and BOTTOM exits.
            int measureHeight = measures.contentHeight;
            int measureContentHeight = measures.maxHeight;
            for (int i = 0; i < row.buttons.size(); i++) {
                final Runnable doneForButton;
                // Only when the row is removed without a replacement does the last old button
                // carry done; otherwise done waits for the new buttons.
                if (newRow != null || i != row.buttons.size() - 1) {
                    doneForButton = null;
                } else {
                    doneForButton = done;
                }
                final ButtonHolder button = row.buttons.get(i);
                lefts.put(button.key, button.view.getLeft());
                tops.put(button.key, button.view.getTop());
                rights.put(button.key, button.view.getRight());
                bottoms.put(button.key, button.view.getBottom());
                // Dropped from the key index now, even though an animated view stays a child until
                // its fade ends.
                buttonsByKey.remove(button.key);
                removeButton(button, firstButton, measureHeight, measureContentHeight, withAnimation,
                        doneForButton);
            }
            // The new row is inserted before the loop, which re-adds its views and refills both
            // indexes before their bounds are set below.
            if (newRow != null) {
                // Nominal case...
                insertRow(newRow, index);
                final ButtonHolder newFirstButton = newRow.getFirstButton();
                final List<ButtonHolder> buttons = newRow.buttons;
                for (int i = 0; i < buttons.size(); i++) {
                    final Runnable doneForButton;
                    // Only the last new button carries done, so done fires once.
                    if (i != buttons.size() - 1) {
                        doneForButton = null;
                    } else {
                        doneForButton = done;
                    }
                    final ButtonHolder buttonHolder = buttons.get(i);
                    final Integer left = lefts.get(buttonHolder.key);
                    // A button with no predecessor of the same key keeps whatever bounds its view
                    // had until the next layout.
                    if (left != null) {
                        final int top = tops.get(buttonHolder.key);
                        final int right = rights.get(buttonHolder.key);
                        final int bottom = bottoms.get(buttonHolder.key);
                        // Presetting the bounds makes the enter animation start from where the
                        // matching old button sat.
                        buttonHolder.view.layout(left, top, right, bottom);
                    }

                    // A fixed button is sent straight through the animated removal path, so it
                    // slides and fades out and gets no enter animation; when it is last, it still
                    // carries done.
                    if (buttonHolder.fixed) {
                        removeButton(buttonHolder, newFirstButton, measureHeight, measureContentHeight, true, doneForButton);
                        continue;
                    }

                    // Replaced by a no-op when null, so the animation end action can run it
                    // without a check.
                    final Runnable doneForAntoher = doneForButton != null ? doneForButton : () -> {
                        // no-op.
                    };

                    // Animated path: the view is hidden at once so it does not show at full
                    // opacity before runWhenLaidOut starts the animations.
                    if (withAnimation) {
                        // Animation : exit for the removed button(s), enter for the others.
                        buttonHolder.view.setAlpha(0f);
                        // The animations wait for the view to be laid out so they act on its real
                        // bounds.
                        ViewUtils.runWhenLaidOut(buttonHolder.view, () -> {
                            // The first button only fades in. The others are first moved with the
                            // exit animation in INSTANT mode, then slide in from the side along
                            // the position's axis with a decelerating curve.
                            if (buttonHolder != newFirstButton) {
                                final ViewUtils.AnimationBuilder exitAnimation =
                                        ViewUtils.AnimationBuilder.create(buttonHolder.view, getExitAnimation());
                                exitAnimation.goneWhenDone = true;
                                exitAnimation.mode = ViewUtils.AnimationMode.INSTANT;
                                exitAnimation.start();
                                final ViewUtils.AnimationType type;
                                // TOP and BOTTOM slide vertically and LEFT and RIGHT horizontally,
                                // the same axis getExitAnimation uses for that position.
                                switch (position) {
                                    case TOP:
                                    case BOTTOM:
                                        type = ViewUtils.AnimationType.FROM_SIDE_VERTICAL;
                                        break;
                                    case LEFT:
                                    case RIGHT:
                                        type = ViewUtils.AnimationType.FROM_SIDE_HORIZONTAL;
                                        break;
                                    default:
                                        throw new IllegalArgumentException("Unsuported position : " + position);
                                }
                                final ViewUtils.AnimationBuilder enterAnimation =
                                        ViewUtils.AnimationBuilder.create(buttonHolder.view, type);
                                enterAnimation.interpolator = new DecelerateInterpolator(1.9f);
                                enterAnimation.duration = ANIMATION_DURATION_MILLIS;
                                enterAnimation.start();
                            }
                            buttonHolder.view.setAlpha(0f);
                            final ViewUtils.AnimationBuilder alphaAnimation =
                                    ViewUtils.AnimationBuilder.create(buttonHolder.view, ViewUtils.AnimationType.ALPHA_IN);
                            alphaAnimation.duration = ANIMATION_DURATION_MILLIS;
                            // The fade-in's end action carries done, so done runs once the last
                            // button is fully visible.
                            alphaAnimation.endAction = doneForAntoher;
                            alphaAnimation.start();
                        });
                    } else {
                        // No animation: the view is shown fully opaque at once and done runs
                        // synchronously.
                        buttonHolder.view.setAlpha(1f);
                        doneForAntoher.run();
                    }
                }
            }
            // Needed because the row set changed; the new buttons get their final place only in
            // the next onLayout.
            requestLayout();
        } else if (done != null) {
            // No row under currentKey: nothing changes, but done still runs so the caller is not
            // left waiting.
            done.run();
        }
    }

    /**
     * Takes one button out of the layout. Animated, it stays a child pinned through a
     * RemovingView, fades out (and also slides out unless it is the row's first button), and is
     * removed only when the fade ends, after which done runs. Not animated, it is removed and done
     * runs immediately.
     */
    private void removeButton(final ButtonHolder button, final ButtonHolder firstButton,
                              final int measureHeight, final int measureContentHeight,
                              final boolean withAnimation, final Runnable done) {
        // Replaced by a no-op when null, so both branches can run it without a check.
        final Runnable doneContainer = done != null ? done : () -> {
            // no-op.
        };
        if (withAnimation) {
            // Records the view's left, top and its gaps to the captured borders before it starts
            // moving.
            final RemovingView removingView =
                new RemovingView(button.view, measureHeight, measureContentHeight);
            removingViews.add(removingView);
            // The first button stays in place and only fades; every other button also slides
            // toward the edge given by getExitAnimation.
            if (button != firstButton) {
                final ViewUtils.AnimationBuilder userInputsAnimation =
                    ViewUtils.AnimationBuilder.create(button.view, getExitAnimation());
                userInputsAnimation.interpolator = new DecelerateInterpolator(1.9f);
                userInputsAnimation.duration = ANIMATION_DURATION_MILLIS;
                userInputsAnimation.start();
            }
            final ViewUtils.AnimationBuilder hideButtonAnimationBuilder =
                ViewUtils.AnimationBuilder.create(button.view, ViewUtils.AnimationType.ALPHA_OUT);
            hideButtonAnimationBuilder.duration = ANIMATION_DURATION_MILLIS;
            hideButtonAnimationBuilder.goneWhenDone = true;
            // The entry leaves removingViews before the view is detached, so onLayout stops
            // pinning it; done runs last.
            hideButtonAnimationBuilder.endAction = () -> {
                removingViews.remove(removingView);
                removeView(button.view);
                doneContainer.run();
            };
            hideButtonAnimationBuilder.start();
        } else {
            removeView(button.view);
            doneContainer.run();
        }
    }

    /**
     * Maps each position to the slide that moves a button toward that edge, for example LEFT to
     * TO_THE_LEFT.
     */
    private ViewUtils.AnimationType getExitAnimation() {
        switch (position) {
            default:
                throw new IllegalArgumentException("Unsuported position : " + position);
            case LEFT:
                return ViewUtils.AnimationType.TO_THE_LEFT;
            case RIGHT:
                return ViewUtils.AnimationType.TO_THE_RIGHT;
            case TOP:
                return ViewUtils.AnimationType.TO_THE_TOP;
            case BOTTOM:
                return ViewUtils.AnimationType.TO_THE_BOTTOM;
        }
    }

    /**
     * Looks up the key index, which insertRow fills and replaceRow empties for the buttons of the
     * row it replaces.
     */
    public final boolean hasButton(final ButtonManager.ButtonKey key) {
        return buttonsByKey.containsKey(key);
    }

    public final boolean hasRow(final ButtonManager.ButtonKey key) {
        return rowsByKey.containsKey(key);
    }

    /**
     * Registers the row and each of its buttons in the indexes, then adds each view with addView.
     * addView is where foreign layout params get converted through checkLayoutParams and
     * generateLayoutParams.
     */
    @SuppressLint("RtlHardcoded")
    private void insertRow(final ButtonRow row, final int index) {
        rows.add(index, row);
        rowsByKey.put(row.key, row);
        for (final ButtonHolder button : row.buttons) {
            buttonsByKey.put(button.key, button);
            addView(button.view);
        }
    }

    /**
     * The indexes are cleared first so later hasRow, hasButton and replaceRow calls see no rows.
     */
    @Override
    public void removeAllViews() {
        rows.clear();
        rowsByKey.clear();
        buttonsByKey.clear();
        super.removeAllViews();
    }

    /**
     * The main axis takes the full spec size and the cross axis the measured content. TOP and
     * BOTTOM use the whole width and measures.maxHeight; LEFT and RIGHT use the whole height and
     * measures.contentHeight. Children are measured with AT_MOST specs, narrowed per row under
     * EVEN.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // These hold the candidate width and height: the main-axis one is the full size now, and
        // the cross-axis one is filled in after measuring.
        int horizontalPadding = position.isHorizontal ? width : 0;
        int verticalPadding = position.isHorizontal ? 0 : height;

        // Default measure specs.
        int widthMeasureSpecCopy = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int heightMeasureSpecCopy = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        // With an even repartition, each row gets an equal share of the space.
        if (!rows.isEmpty() && repartition.equals(Repartition.EVEN)) {
            // Example: TOP with a width of 300 and three rows lets each child be at most 100 px
            // wide.
            if (position.isHorizontal) {
                widthMeasureSpecCopy =
                    MeasureSpec.makeMeasureSpec(horizontalPadding / rows.size(), MeasureSpec.AT_MOST);
            } else {
                heightMeasureSpecCopy =
                    MeasureSpec.makeMeasureSpec(verticalPadding / rows.size(), MeasureSpec.AT_MOST);
            }
        }

        // Do the heavy-lifting pass:
        int mdMeasuredState =
            measureRows(widthMeasureSpecCopy, heightMeasureSpecCopy, width, height);

        // With the stretch policy, measure again using the measured cross size as an exact size.
        if (expandPolicy == ExpandPolicy.STRECH) {
            // Second pass for STRECH. TOP and BOTTOM force the height to measures.maxWidth, the
            // tallest first button; LEFT and RIGHT force the width to measures.contentWidth, the
            // widest first button. measureRows resets the totals, so this pass replaces the first.
            if (position.isHorizontal) {
                heightMeasureSpecCopy = MeasureSpec.makeMeasureSpec(measures.maxWidth, MeasureSpec.EXACTLY);
            } else {
                widthMeasureSpecCopy = MeasureSpec.makeMeasureSpec(measures.contentWidth, MeasureSpec.EXACTLY);
            }
            mdMeasuredState = measureRows(widthMeasureSpecCopy, heightMeasureSpecCopy, width, height);
        }

        // The cross size comes from the last pass: the largest summed row height for TOP and
        // BOTTOM, and the largest summed row width for LEFT and RIGHT.
        if (position.isHorizontal) {
            verticalPadding = measures.maxHeight;
        } else {
            horizontalPadding = measures.contentHeight;
        }

        // Set the final measure.
        final int measuredHeight = Math.max(verticalPadding, getSuggestedMinimumHeight());
        final int measuredWidth = Math.max(horizontalPadding, getSuggestedMinimumWidth());
        // Child states are merged so that a child flagged as too small marks this view too; the
        // height state is shifted into the height bits as resolveSizeAndState expects.
        setMeasuredDimension(resolveSizeAndState(measuredWidth, widthMeasureSpec, mdMeasuredState),
            resolveSizeAndState(measuredHeight, heightMeasureSpec,
                mdMeasuredState << MEASURED_HEIGHT_STATE_SHIFT));
        // The listener gets the size before it is resolved against the parent specs, so it can
        // differ from what setMeasuredDimension stored.
        if (sizeListener != null) {
            sizeListener.onSizeChanged(measuredWidth, measuredHeight);
        }
    }

    /**
     * Measures each visible child of each row and accumulates per-row totals into measures. The
     * two spec copies bound wrap-content and fixed-size children, while measuredWidth and
     * measuredHeight, this view's full spec sizes, size MATCH_PARENT ones. Returns the merged
     * child measured states.
     */
    private int measureRows(int widthMeasureSpecCopy, int heightMeasureSpecCopy,
                            int measuredWidth, int measuredHeight) {
        // Cleared so that a second STRECH pass does not add onto the first pass's totals.
        measures.reset();
        // rowWidth and rowHeight cover only the first button; the rowAlways pair covers all
        // visible buttons of the row.
        int rowWidth;
        int rowHeight;
        int rowAlwaysHeight;
        int rowAlwaysWidth;

        int childWidthMeasureSpecCopy;
        int childHeightMeasureSpecCopy;

        int measuredWidthAbs = MeasureSpec.getSize(widthMeasureSpecCopy);
        int measuredHeightAbs = MeasureSpec.getSize(heightMeasureSpecCopy);

        int mdMeasuredState = 0;
        for (ButtonRow row : rows) {
            rowWidth = 0;
            rowHeight = 0;
            rowAlwaysHeight = 0;
            rowAlwaysWidth = 0;
            for (int i = 0; i < row.getButtonCount(); i++) {
                final boolean first = i == 0;
                final ButtonHolder holder = row.getButton(i);
                View child = holder.view;
                // GONE children take no space and are skipped, as they are again in onLayout.
                if (child.getVisibility() != GONE) {
                    // The cast holds because checkLayoutParams rejects other params and addView
                    // then converts them with generateLayoutParams.
                    MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                    // Special handling for view with given sizes on layout
                    if (lp.height >= 0) {
                        // A fixed size is honoured exactly but capped at the available size; for
                        // example, lp.height 80 under a 60 px limit gives exactly 60.
                        childHeightMeasureSpecCopy =
                            MeasureSpec.makeMeasureSpec(Math.min(measuredHeightAbs, lp.height), MeasureSpec.EXACTLY);
                    } else if (holder.view.getLayoutParams().height == LayoutParams.MATCH_PARENT) {
                        // MATCH_PARENT fills the full height from this view's own spec minus the
                        // margins, not the per-row share.
                        childHeightMeasureSpecCopy = MeasureSpec.makeMeasureSpec(
                            measuredHeight - lp.bottomMargin - lp.topMargin, MeasureSpec.EXACTLY);
                    } else {
                        childHeightMeasureSpecCopy = heightMeasureSpecCopy;
                    }

                    if (lp.width >= 0) {
                        childWidthMeasureSpecCopy =
                            MeasureSpec.makeMeasureSpec(Math.min(measuredWidthAbs, lp.width), MeasureSpec.EXACTLY);
                    } else if (holder.view.getLayoutParams().width == LayoutParams.MATCH_PARENT) {
                        childWidthMeasureSpecCopy = MeasureSpec.makeMeasureSpec(
                            measuredWidth - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY);
                    } else {
                        childWidthMeasureSpecCopy = widthMeasureSpecCopy;
                    }
                    // Measure children.
                    child.measure(childWidthMeasureSpecCopy, childHeightMeasureSpecCopy);
                    // Update rowSize to accommodate children.
                    int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                    int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                    // For TOP and BOTTOM a row's buttons stack vertically, so heights add up and
                    // the width is the widest. For LEFT and RIGHT they stand side by side, so
                    // widths add up and the height is the tallest.
                    if (position.isHorizontal) {
                        if (first) {
                            rowHeight += childHeight;
                            rowWidth = Math.max(rowWidth, childWidth);
                        }
                        rowAlwaysHeight += childHeight;
                        rowAlwaysWidth = Math.max(rowAlwaysWidth, childWidth);
                    } else {
                        if (first) {
                            rowHeight = Math.max(rowHeight, childHeight);
                            rowWidth += childWidth;
                        }
                        rowAlwaysHeight = Math.max(rowAlwaysHeight, childHeight);
                        rowAlwaysWidth += childWidth;
                    }
                    // Combine the measured states of the children.
                    mdMeasuredState = combineMeasuredStates(mdMeasuredState, child.getMeasuredState());
                }
            }
            // Example for BOTTOM: a row with buttons of 80x50 and then 80x40 gives a first-button
            // size of 80x50 and a whole-row size of 80x90.
            measures.accumulate(rowWidth, rowHeight, rowAlwaysWidth, rowAlwaysHeight, position);
        }
        return mdMeasuredState;
    }

    /**
     * Uses the measured size, not l, t, r and b, to find the band for the first buttons. It then
     * places the rows and finally pins the views that are still fading out.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Band per position: RIGHT is the rightmost measures.contentWidth pixels and BOTTOM the
        // lowest measures.maxWidth pixels. TOP runs from the top padding down to y =
        // measures.maxWidth, and LEFT from the left padding to x = measures.contentWidth.
        switch (position) {
            case RIGHT:
                measures.setBounds(
                    getMeasuredWidth() - getPaddingRight() - measures.contentWidth,
                    getPaddingTop(),
                    getMeasuredWidth() - getPaddingRight(),
                    getMeasuredHeight() - getPaddingBottom());
                break;
            case TOP:
                measures.setBounds(
                    getPaddingLeft(),
                    getPaddingTop(),
                    getMeasuredWidth() - getPaddingRight(),
                    measures.maxWidth);
                break;
            case BOTTOM:
                measures.setBounds(
                    getPaddingLeft(),
                    getMeasuredHeight() - getPaddingBottom() - measures.maxWidth,
                    getMeasuredWidth() - getPaddingRight(),
                    getMeasuredHeight() - getPaddingBottom());
                break;
            default:
            case LEFT:
                measures.setBounds(
                    getPaddingLeft(),
                    getPaddingTop(),
                    measures.contentWidth,
                    getMeasuredHeight() - getPaddingBottom());
                break;
        }

        // setup must follow setBounds, because slot sizes and origins come from the bounds just
        // stored.
        layoutState.setup(rows.size(), position.isHorizontal, measures, position, repartition);

        // When the origin sits at the right or bottom end, rows are walked from last to first, so
        // the first row still ends up nearest the left or top.
        final boolean reversedLayout = (position.isHorizontal && !layoutState.anchoredLeft) ||
            (!position.isHorizontal && !layoutState.anchoredTop);
        final int dir = reversedLayout ? -1 : 1;
        for (int index = reversedLayout ? rows.size() - 1 : 0; reversedLayout ? index >= 0 : index < rows.size(); index += dir) {
            final ButtonRow row = rows.get(index);
            // Empty rows are skipped without advancing, so they take no slot under START or END.
            // Under EVEN they still shrink the slot size, because setup divides by rows.size().
            if (row.isEmpty()) {
                continue;
            }
            final ButtonHolder firstButton = row.getButton(0);
            MarginLayoutParams firstMarginsParams = null;
            for (final ButtonHolder buttonHolder : row.buttons) {
                boolean first = buttonHolder == firstButton;
                final View child = buttonHolder.view;
                if (child.getVisibility() == GONE) {
                    continue;
                }
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                // The index comes from indexOfButton, so only the row's first button is centered
                // or packed in the slot; the rest are placed from the row cursor.
                layoutState.placeChild(child, lp, position, row.indexOfButton(buttonHolder));
                if (first) {
                    firstMarginsParams = lp;
                }
                // Place child.
                if (first) {
                    // The first button takes the bounds computed against the slot, and each later
                    // button takes the row cursor bounds next to the previous one.
                    child.layout(layoutState.childLeft, layoutState.childTop, layoutState.childRight, layoutState.childBottom);
                } else {
                    child.layout(layoutState.rowLeft, layoutState.rowTop, layoutState.rowRight, layoutState.rowBottom);
                }
                // Moves the row cursor to the outer edge of this button's margin box, so the next
                // button stacks beyond it.
                layoutState.readChildBounds(child, lp, position);
            }
            // advance needs the first button's margins, so a row whose first button is GONE does
            // not move the origin.
            if (firstMarginsParams != null) {
                layoutState.advance(position.isHorizontal, firstMarginsParams, measures, repartition);
            }
        }

        // Exiting views keep their recorded left and top. For RIGHT and BOTTOM these are rebuilt
        // from the stored gap, so the view keeps its distance to that edge when the content size
        // changes. Example for RIGHT: a gap of 20, a width of 40 and measures.contentHeight of 150
        // give a left of 90.
        for (final RemovingView removingView : removingViews) {
            final int height = removingView.view.getMeasuredHeight();
            final int width = removingView.view.getMeasuredWidth();
            final int leftPos;
            final int topPos;
            switch (position) {
                default:
                    throw new IllegalArgumentException("Unsuported position : " + position);
                case LEFT:
                    leftPos = removingView.left;
                    topPos = removingView.top;
                    break;
                case RIGHT:
                    leftPos = measures.contentHeight - removingView.rightGap - width;
                    topPos = removingView.top;
                    break;
                case TOP:
                    leftPos = removingView.left;
                    topPos = removingView.top;
                    break;
                case BOTTOM:
                    leftPos = removingView.left;
                    topPos = measures.maxHeight - removingView.bottomGap - height;
                    break;
            }
            // Uses the view's measured size, so the pinned view keeps its size while it fades.
            removingView.view.layout(leftPos, topPos, leftPos + width, topPos + height);
        }
    }

    /**
     * By default, TOP and BOTTOM children get wrap-content width and MATCH_PARENT height, and LEFT
     * and RIGHT children the reverse. The choice reads position when the child is added.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return position.isHorizontal ? new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.MATCH_PARENT) : new MarginLayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);
    }

    /**
     * Reads margins from XML attributes, so children inflated inside this layout get
     * MarginLayoutParams.
     */
    @Override
    public LayoutParams generateLayoutParams(final AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    /**
     * Only MarginLayoutParams pass; any other params given to addView are replaced through
     * generateLayoutParams, which the casts in measureRows and onLayout rely on.
     */
    @Override
    protected boolean checkLayoutParams(final LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    /**
     * Keeps the width and height of the rejected params, with the margins starting at zero.
     */
    @Override
    protected LayoutParams generateLayoutParams(final LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /**
     * Reports only the position name.
     */
    @Override
    public String toString() {
        return position.name();
    }

    /**
     * CLASSIC keeps the single measure pass; STRECH adds the second pass in onMeasure.
     */
    public enum ExpandPolicy {
        CLASSIC,
        STRECH
    }

    /**
     * Read by onMeasure for the per-row share, by LayoutState.setup for slot size, anchoring and
     * centering, and by advance for stepping whole slots versus packing.
     */
    public enum Repartition {
        EVEN,
        START,
        END
    }

    /**
     * isHorizontal is true for TOP and BOTTOM, whose rows are spread along the width.
     */
    public enum Position {

        LEFT(false),
        RIGHT(false),
        TOP(true),
        BOTTOM(true);

        public final boolean isHorizontal;

        Position(final boolean isHorizontal) {
            this.isHorizontal = isHorizontal;
        }
    }

    /**
     * Snapshot of a view being faded out: its left and top, plus its gaps to the right and bottom
     * borders captured by replaceRow, which onLayout uses to pin it.
     */
    private static final class RemovingView {

        private final View view;
        private final int left;
        private final int top;
        private final int rightGap;
        private final int bottomGap;

        /**
         * rightBorder and bottomBorder are measures.contentHeight and measures.maxHeight at
         * removal time. Each gap is the border minus the view's right or bottom, for example 200
         * minus 180 gives 20.
         */
        private RemovingView(final View view, final int rightBorder, final int bottomBorder) {
            this.view = view;
            this.left = view.getLeft();
            this.top = view.getTop();
            this.rightGap = rightBorder - view.getRight();
            this.bottomGap = bottomBorder - view.getBottom();
        }
    }

    /**
     * Holds a button view and the key identifying it.
     */
    public static class ButtonHolder {

        // Must not be considered when testing for equals or hashCode in ButtonHolder's scope.
        public boolean fixed;

        /**
         * The same view that insertRow adds as a child.
         */
        final View view;
        private final ButtonManager.ButtonKey key;

        public ButtonHolder(final View view, final ButtonManager.ButtonKey key) {
            this.view = view;
            this.key = key;
        }

        public final View getView() {
            return view;
        }

        /**
         * Equality and hashCode use only key, ignoring fixed and view, and the exact class check
         * keeps subclasses from ever being equal. ButtonRow.equals and indexOfButton depend on
         * this.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == null || obj.getClass() != ButtonHolder.class) {
                return false;
            }
            final ButtonHolder buttonHolder = (ButtonHolder) obj;
            return key.equals(buttonHolder.key);
        }

        @Override
        public int hashCode() {
            final int hash = 0;
            return CommonUtils.combineHash(hash, key);
        }
    }

    /**
     * Receives the candidate width and height in pixels from each onMeasure.
     */
    public interface SizeListener {
        void onSizeChanged(int widthPx, int heightPx);
    }

    /**
     * Per-pass totals from measureRows plus the band bounds set in onLayout. Each total's meaning
     * depends on the position, as defined by accumulate.
     */
    private static final class MeasureState {

        /**
         * For TOP and BOTTOM, the sum of first-button widths. For LEFT and RIGHT, the widest first
         * button, which sets the band width and the STRECH width.
         */
        private int contentWidth;
        /**
         * For TOP and BOTTOM, the sum of each row's widest button. For LEFT and RIGHT, the largest
         * summed row width, used as the measured width and as the right border for exiting views.
         */
        private int contentHeight;
        /**
         * For TOP and BOTTOM, the tallest first button, which sets the band height and the STRECH
         * height. For LEFT and RIGHT, the sum of first-button heights.
         */
        private int maxWidth;
        /**
         * For TOP and BOTTOM, the largest summed row height, used as the measured height and as
         * the bottom border for exiting views. For LEFT and RIGHT, the sum of each row's tallest
         * button.
         */
        private int maxHeight;

        /**
         * Band size derived in setBounds; setup splits it among the rows under EVEN.
         */
        private int availableWidth;
        private int availableHeight;

        private int left;
        private int right;
        private int top;
        private int bottom;

        /**
         * Only the totals are reset; the bounds stay until the next setBounds.
         */
        void reset() {
            contentWidth = 0;
            contentHeight = 0;
            maxWidth = 0;
            maxHeight = 0;
        }

        /**
         * Folds one row into the totals. Example for BOTTOM with rows of 80x50 first and 80x90
         * whole, and 60x50 first and 60x50 whole: contentWidth 140, contentHeight 140, maxWidth
         * 50, maxHeight 90.
         */
        void accumulate(final int rowWidth, final int rowHeight, final int rowAlwaysWidth,
                        final int rowAlwaysHeight, final Position position) {
            if (position.isHorizontal) {
                contentWidth += rowWidth;
                contentHeight += rowAlwaysWidth;
            } else {
                contentWidth = Math.max(contentWidth, rowWidth);
                contentHeight = Math.max(contentHeight, rowAlwaysWidth);
            }
            if (position.isHorizontal) {
                maxWidth = Math.max(maxWidth, rowHeight);
                maxHeight = Math.max(maxHeight, rowAlwaysHeight);
            } else {
                maxWidth += rowHeight;
                maxHeight += rowAlwaysHeight;
            }
        }

        /**
         * Stores the band edges in this view's coordinates and derives the available width and
         * height from them.
         */
        void setBounds(final int left, final int top, final int right, final int bottom) {
            this.left = left;
            this.bottom = bottom;
            this.right = right;
            this.top = top;
            availableWidth = right - left;
            availableHeight = bottom - top;
        }
    }

    /**
     * Cursor for onLayout: setup fixes slot size, anchoring and origin, and placeChild computes
     * one button's bounds. readChildBounds then moves the row cursor past that button, and advance
     * steps the origin to the next slot. The child fields hold the current row's first button, and
     * the row fields the stacking cursor for the others.
     */
    private final static class LayoutState {

        /**
         * Slot size: the band split evenly along the row axis under EVEN with more than one row,
         * otherwise the whole band.
         */
        private int itemWidth;
        private int itemHeight;

        /**
         * Edge where the current slot starts: the band's left or right and top or bottom,
         * depending on anchoring.
         */
        private int originX;
        private int originY;

        private int childLeft;
        private int childRight;
        private int childTop;
        private int childBottom;

        private int rowLeft;
        private int rowRight;
        private int rowTop;
        private int rowBottom;

        /**
         * True when slots start at the left (or top) edge and grow rightward (or downward).
         */
        private boolean anchoredLeft;
        private boolean anchoredTop;
        /**
         * When evenVertical is true, the first button is centered horizontally in its slot,
         * otherwise packed against its margin; evenHorizontal does the same vertically. EVEN
         * centers on both axes, while START and END pack along the row axis and center across it.
         */
        private boolean evenVertical;
        private boolean evenHorizontal;

        /**
         * Example: TOP, EVEN, three rows and a band from 0 to 300 give itemWidth 100, anchoredLeft
         * true and originX 0. With zero or one row, the slot is the whole band.
         */
        void setup(final int itemCount, final boolean horizontal, final MeasureState measures,
                   final Position position,
                   final Repartition repartition) {
            // Define the size we give for each item.
            if (itemCount > 1 && repartition.equals(Repartition.EVEN)) {
                if (horizontal) {
                    itemWidth = measures.availableWidth / itemCount;
                    itemHeight = measures.availableHeight;
                } else {
                    itemWidth = measures.availableWidth;
                    itemHeight = measures.availableHeight / itemCount;
                }
            } else {
                itemWidth = measures.availableWidth;
                itemHeight = measures.availableHeight;
            }

            // LEFT and TOP anchor to their own edge and RIGHT and BOTTOM to theirs; on the other
            // axis, only END moves the anchor to the far side.
            anchoredLeft = position.equals(Position.LEFT) ||
                (!repartition.equals(Repartition.END) && !position.equals(Position.RIGHT));
            anchoredTop = position.equals(Position.TOP) ||
                (!repartition.equals(Repartition.END) && !position.equals(Position.BOTTOM));
            evenHorizontal = repartition.equals(Repartition.EVEN) || position.isHorizontal;
            evenVertical = repartition.equals(Repartition.EVEN) || !position.isHorizontal;

            // Origin position for items.
            originX = anchoredLeft ? measures.left : measures.right;
            originY = anchoredTop ? measures.top : measures.bottom;
        }

        /**
         * At index 0, the first button is positioned in the current slot, centered or packed per
         * axis, then pushed back if it breaks its margins. At other indexes, the button is placed
         * beyond the row cursor left by readChildBounds and centered on the previous button across
         * the stacking axis.
         */
        void placeChild(final View child, final MarginLayoutParams params,
                        final Position position, final int buttonIndex) {
            // Usual code to center a view in a specified rect.
            // Place the first button so its center appears centered on the defined rect.
            if (buttonIndex == 0) {
                // Horizontal placement: centered in the item, or against its margin.
                if (evenVertical) {
                    // Example: a slot origin of 0, itemWidth 100 and a 40 px button give a left of
                    // 30 and a right of 70.
                    if (anchoredLeft) {
                        // LEFT
                        childLeft = originX + (itemWidth / 2) - child.getMeasuredWidth() / 2;
                    } else {
                        // RIGHT
                        childRight = originX - (itemWidth / 2) + child.getMeasuredWidth() / 2;
                    }
                } else {
                    if (anchoredLeft) {
                        childLeft = originX + params.leftMargin;
                    } else {
                        childRight = originX - params.rightMargin;
                    }
                }
                // The far edge follows from the near edge plus the measured size.
                if (anchoredLeft) {
                    childRight = childLeft + child.getMeasuredWidth();
                } else {
                    childLeft = childRight - child.getMeasuredWidth();
                }

                // Vertical placement: centered in the item, or against its margin.
                if (evenHorizontal) {
                    if (anchoredTop) {
                        childTop = originY + (itemHeight / 2) - child.getMeasuredHeight() / 2;
                    } else {
                        childBottom = originY - (itemHeight / 2) + child.getMeasuredHeight() / 2;
                    }
                } else {
                    if (anchoredTop) {
                        childTop = originY + params.topMargin;
                    } else {
                        childBottom = originY - params.bottomMargin;
                    }
                }
                if (anchoredTop) {
                    childBottom = childTop + child.getMeasuredHeight();
                } else {
                    childTop = childBottom - child.getMeasuredHeight();
                }

                // These checks compare against the absolute margins and against originX plus the
                // slot size. For example, childLeft 2 with leftMargin 8 moves the button right by
                // 6.
                if (childLeft < params.leftMargin) {
                    // Too much on the left, shift the view to the right.
                    final int delta = params.leftMargin - childLeft;
                    childLeft += delta;
                    childRight += delta;
                }
                if (originX + itemWidth - childRight < params.rightMargin) {
                    // Too much on the right, shift the view to the left.
                    final int delta = params.rightMargin - (originX + itemWidth - childRight);
                    childLeft -= delta;
                    childRight -= delta;
                }
                if (childTop < params.topMargin) {
                    // Too much on the top, shift the view down.
                    final int delta = params.topMargin - childTop;
                    childTop += delta;
                    childBottom += delta;
                }
                if (originY + itemHeight - childBottom < params.bottomMargin) {
                    // Too much on the bottom, shift the view up.
                    final int delta = params.bottomMargin - (originY + itemHeight - childBottom);
                    childTop -= delta;
                    childBottom -= delta;
                }
            } else {
                // Line up other views with the first.
                final int rowHeight = rowBottom - rowTop;
                // Center of the previous button's margin box across the stacking axis, on which
                // the new button is centered. Example for LEFT: a box from 10 to 60 gives aY 35,
                // so a 30 px button spans 20 to 50.
                final int rowWidth = rowRight - rowLeft;
                final int aY = rowTop + (rowHeight / 2);
                final int childHalfHeight = child.getMeasuredHeight() / 2;
                final int childHalfWidth = child.getMeasuredWidth() / 2;
                final int aX = rowLeft + (rowWidth / 2);
                // Along the stacking direction, the button starts just past the cursor plus its
                // own near margin: downward for TOP, upward for BOTTOM, rightward for LEFT and
                // leftward for RIGHT.
                switch (position) {
                    case TOP:
                        rowTop += params.topMargin;
                        rowBottom = rowTop + child.getMeasuredHeight();
                        rowRight = aX + childHalfWidth;
                        rowLeft = aX - childHalfWidth;
                        break;
                    default:
                    case BOTTOM:
                        rowBottom -= params.bottomMargin;
                        rowTop = rowBottom - child.getMeasuredHeight();
                        rowRight = aX + childHalfWidth;
                        rowLeft = aX - childHalfWidth;
                        break;
                    case LEFT:
                        rowLeft += params.leftMargin;
                        rowRight = rowLeft + child.getMeasuredWidth();
                        rowBottom = aY + childHalfHeight;
                        rowTop = aY - childHalfHeight;
                        break;
                    case RIGHT:
                        rowRight -= params.rightMargin;
                        rowLeft = rowRight - child.getMeasuredWidth();
                        rowBottom = aY + childHalfHeight;
                        rowTop = aY - childHalfHeight;
                        break;
                }
            }
        }

        /**
         * Takes the laid-out child's margin box and collapses it onto its outer edge: bottom for
         * TOP, top for BOTTOM, right for LEFT and left for RIGHT. The cross-axis extent is kept
         * for centering the next button.
         */
        void readChildBounds(final View child, final MarginLayoutParams params, final Position position) {
            rowLeft = child.getLeft() - params.leftMargin;
            rowRight = child.getRight() + params.rightMargin;
            rowBottom = child.getBottom() + params.bottomMargin;
            rowTop = child.getTop() - params.topMargin;
            switch (position) {
                case TOP:
                    rowTop = rowBottom;
                    break;
                default:
                case BOTTOM:
                    rowBottom = rowTop;
                    break;
                case LEFT:
                    rowLeft = rowRight;
                    break;
                case RIGHT:
                    rowRight = rowLeft;
                    break;
            }
        }

        /**
         * Move to the position of the next button row.
         */
        void advance(final boolean horizontal, final MarginLayoutParams params,
                     final MeasureState measures, final Repartition repartition) {
            // Move to the next row.
            if (!repartition.equals(Repartition.EVEN)) {
                // We move just after the last content drawn.
                if (horizontal) {
                    // Not EVEN: the next slot starts right after the first button's margin box, on
                    // the side away from the anchor, so rows pack tightly.
                    originX = anchoredLeft ? childRight + params.rightMargin : childLeft - params.leftMargin;
                } else {
                    originY = anchoredTop ? childBottom + params.bottomMargin : childTop - params.topMargin;
                }
            } else {
                // We move to the next row, dividing the space nicely.
                if (horizontal) {
                    // EVEN: the origin steps one slot, clamped to the band; for example, originX
                    // 200, itemWidth 100 and a right edge of 300 give 300.
                    originX = anchoredLeft ? Math.min(originX + itemWidth, measures.right) :
                        Math.max(originX - itemWidth, measures.left);
                } else {
                    originY = anchoredTop ? Math.min(originY + itemHeight, measures.bottom) :
                        Math.max(originY - itemHeight, measures.top);
                }
            }
        }
    }

    /**
     * A key plus the ordered button holders of one row. The list is held by reference, so changes
     * made through getButtons change the row.
     */
    public static final class ButtonRow {

        private final ButtonManager.ButtonKey key;
        private final List<ButtonHolder> buttons;

        public ButtonRow(final ButtonManager.ButtonKey key,
                         final List<ButtonHolder> buttons) {
            this.key = key;
            this.buttons = buttons;
        }

        public final List<ButtonHolder> getButtons() {
            return buttons;
        }

        /**
         * Returns null for an empty row.
         */
        ButtonHolder getFirstButton() {
            if (buttons.isEmpty()) {
                return null;
            }
            return buttons.get(0);
        }

        int getButtonCount() {
            return buttons.size();
        }

        ButtonHolder getButton(final int index) {
            return buttons.get(index);
        }

        boolean isEmpty() {
            return buttons.isEmpty();
        }

        /**
         * Uses ButtonHolder.equals, so it finds the first holder with the same key.
         */
        int indexOfButton(final ButtonHolder buttonHolder) {
            return buttons.indexOf(buttonHolder);
        }

        /**
         * Equal when the key and the button keys in order match; replaceRow uses this to decide
         * whether to animate.
         */
        @Override
        public final boolean equals(final Object obj) {
            if (obj == null || obj.getClass() != ButtonRow.class) {
                return false;
            }
            final ButtonRow other = (ButtonRow) obj;
            return key.equals(other.key) && buttons.equals(other.buttons);
        }

        /**
         * Built from the key and the list, matching what equals compares.
         */
        @Override
        public final int hashCode() {
            final int hash = 0;
            return CommonUtils.combineHash(CommonUtils.combineHash(hash, key), buttons);
        }
    }
}
