/*
 * A FrameLayout that holds full-size content children plus one inflated help bubble, and places
 * that bubble beside a button found in the controls container, in the center, or near the bottom
 * edge. For BUTTON help it also draws a triangular arrow from the bubble toward the button. show()
 * stores a HelpConfig, lets the caller fill the bubble and computes bounds and arrow path with
 * computeHelpLayout. It then either applies the new size at once or animates position and size
 * over 400 ms. hide() fades everything out and clears the config when the fade ends. While a
 * config is set, onMeasure and onLayout size and place the bubble from the same computation, and
 * the container swallows touches outside the bubble.
 */
package com.talrerel.osmose.android.util.views.layouts;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.recap.ButtonManager;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.AnimatorManager;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.function.Consumer;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class TalrerelButtonContainer extends FrameLayout {
    /**
     * Width (x) and height (y) that the help view is measured and laid out to; set straight to the
     * config's size, or stepped from the old size to the new one by the resize animators.
     */
    private final Point currentSize;
    /**
     * Square arrow size in pixels from a dimension resource; one component is the triangle's
     * length from base to tip, the other its base width, depending on direction.
     */
    private final Point arrowSize;
    /**
     * Alpha animations of the two arrow paints; animateAlpha cancels and replaces them on each
     * call.
     */
    private final List<Animator> runningAnimators;
    /**
     * Resize animator sets started by show(); cancelAnimations cancels them.
     */
    private final List<Animator> setAnimators;
    /**
     * Move animators of the help view started by show(); cancelAnimations cancels them.
     */
    private final List<ViewPropertyAnimator> viewAnimators;
    /**
     * Gap in pixels between the button's main area and the arrow tip, e.g. for a LEFT layout the
     * tip sits at buttonRight + arrowDistance.
     */
    private int arrowDistance;
    /**
     * False while an animated show() lays the help view out itself from the height animator;
     * onLayout then leaves the help view alone.
     */
    private boolean layoutReady;
    /**
     * Help currently shown; null means none, which also turns off touch interception and
     * consumption.
     */
    private HelpConfig helpConfig;
    /**
     * Bubble inflated into this container in init(); it starts GONE and is faded in by show().
     */
    private View helpView;
    /**
     * 8dp shift applied to the arrow and bubble edge for RIGHT and TOP layouts.
     */
    private int arrowInset;
    /**
     * Arrow body paint; its alpha is animated between 0 and 255 together with strokePaint.
     */
    private Paint fillPaint;
    /**
     * Arrow outline, drawn after the fill with the same path.
     */
    private Paint strokePaint;
    /**
     * Arrow triangle in container coordinates; when empty, draw() paints no arrow.
     */
    private final Path arrowPath;
    /**
     * Posts the end-of-resize step; created without a Looper argument, so it is bound to the
     * thread that builds the view.
     */
    private final Handler handler;

    /**
     * Every constructor sets the same field state before init(), which relies on arrowSize,
     * arrowPath and the lists already existing.
     */
    public TalrerelButtonContainer(Context context) {
        super(context);
        this.currentSize = new Point(0, 0);
        this.arrowSize = new Point(0, 0);
        this.runningAnimators = Lists.newArrayList();
        this.setAnimators = Lists.newArrayList();
        this.viewAnimators = Lists.newArrayList();
        this.layoutReady = true;
        this.arrowPath = new Path();
        this.handler = new Handler();
        this.init();
    }

    public TalrerelButtonContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.currentSize = new Point(0, 0);
        this.arrowSize = new Point(0, 0);
        this.runningAnimators = Lists.newArrayList();
        this.setAnimators = Lists.newArrayList();
        this.viewAnimators = Lists.newArrayList();
        this.layoutReady = true;
        this.arrowPath = new Path();
        this.handler = new Handler();
        this.init();
    }

    public TalrerelButtonContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.currentSize = new Point(0, 0);
        this.arrowSize = new Point(0, 0);
        this.runningAnimators = Lists.newArrayList();
        this.setAnimators = Lists.newArrayList();
        this.viewAnimators = Lists.newArrayList();
        this.layoutReady = true;
        this.arrowPath = new Path();
        this.handler = new Handler();
        this.init();
    }

    @TargetApi(21)
    public TalrerelButtonContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.currentSize = new Point(0, 0);
        this.arrowSize = new Point(0, 0);
        this.runningAnimators = Lists.newArrayList();
        this.setAnimators = Lists.newArrayList();
        this.viewAnimators = Lists.newArrayList();
        this.layoutReady = true;
        this.arrowPath = new Path();
        this.handler = new Handler();
        this.init();
    }

    /**
     * Reads arrow sizes and colors from resources, builds both paints and inflates the help layout
     * into this container, so it runs exactly once per instance from the constructors.
     */
    private void init() {
        int arrowSizeValue = this.getResources().getDimensionPixelOffset(R.dimen.visualization_step_by_step_help_arrow_size);
        this.arrowSize.set(arrowSizeValue, arrowSizeValue);
        this.arrowDistance = this.getResources().getDimensionPixelOffset(R.dimen.visualization_step_by_step_help_arrow_distance);
        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setColor(ResourceUtils.getColorCompat(this.getContext(), R.color.button_themable_neutral_background));
        this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Rounds the triangle's corners with a 6px radius; strokePaint inherits this effect by
        // copying fillPaint.
        this.fillPaint.setPathEffect(new CornerPathEffect(6.0F));
        this.strokePaint = new Paint(this.fillPaint);
        this.strokePaint.setColor(ResourceUtils.getColorCompat(this.getContext(), R.color.button_themable_neutral_stroke_color));
        this.strokePaint.setStrokeWidth(1.0F);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        // With attachToRoot true, inflate returns this container itself, so the lookup below
        // searches the tree now attached to it.
        View helpLayout = inflater.inflate(R.layout.fragment_visualization_step_help, this, true);
        this.helpView = helpLayout.findViewById(R.id.fragment_visualization_step_help);
        this.helpView.setVisibility(View.GONE);
        this.arrowInset = ResourceUtils.dpToPx(this.getContext(), 8);
        // A ViewGroup flagged as not drawing can have its draw() skipped; clearing the flag lets
        // the overridden draw() paint the arrow.
        this.setWillNotDraw(false);
        this.setClipChildren(false);
        this.setClipToPadding(false);
    }

    /**
     * Each added child goes through here, so the help view is moved back to the end of the child
     * list and drawn above content added after init().
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (this.helpView != null) {
            this.helpView.bringToFront();
        }

    }

    /**
     * Returns the first layout at that position; List.get(0) throws IndexOutOfBoundsException when
     * none matches or the controls container is missing.
     */
    public final TalrerelButtonLayout findLayout(TalrerelButtonLayout.Position position) {
        return this.findLayouts(Optional.of(position)).get(0);
    }

    /**
     * Only direct children of the controls container whose class is exactly TalrerelButtonLayout
     * are returned, so subclasses are skipped. An absent position matches every layout. Returns an
     * empty list when the controls container is not found.
     */
    public final List<TalrerelButtonLayout> findLayouts(Optional<TalrerelButtonLayout.Position> position) {
        List<TalrerelButtonLayout> foundLayouts = Lists.newArrayList();
        ViewGroup buttonContainer = this.findViewById(R.id.fragment_visualization_controls_container);
        if (buttonContainer != null) {

            for(int i = 0; i < buttonContainer.getChildCount(); ++i) {
                View childView = buttonContainer.getChildAt(i);
                if (childView.getClass() == TalrerelButtonLayout.class && (!position.isPresent() || position.get().equals(((TalrerelButtonLayout)childView).position))) {
                    foundLayouts.add((TalrerelButtonLayout)childView);
                }
            }
        }

        return foundLayouts;
    }

    /**
     * The contentConfigurator fills the help view before bounds are computed. On the first call
     * the bubble fades in at its new bounds; on later calls with animated set and bounds found, it
     * moves and resizes over 400 ms.
     */
    public final void show(HelpConfig helpConfig, Consumer<View> contentConfigurator) {
        // Help counts as already showing only while helpConfig is non-null; hide() clears it at
        // the end of its fade.
        boolean firstDisplay = this.helpConfig == null;
        AnimatorManager.cancelAnimations(this.helpView);
        this.helpConfig = helpConfig;
        // Drops any pending end-of-resize runnable and running move or resize animators before new
        // ones start.
        this.cancelAnimations();
        if (firstDisplay) {
            this.helpView.setAlpha(0.0F);
        }

        // The arrow is hidden at once, then faded back in by animateAlpha below.
        this.fillPaint.setAlpha(0);
        this.strokePaint.setAlpha(0);
        // Stays false until a branch below sets it back, so onLayout does not place the help view
        // in between.
        this.layoutReady = false;
        contentConfigurator.accept(this.helpView);
        // Target bounds use the config's full size; for BUTTON help whose button is not found the
        // bounds array is empty and the path null.
        Pair<Integer[], Path> layout = this.computeHelpLayout(this.helpConfig, this.helpConfig.height, this.helpConfig.width);
        if (layout.second != null) {
            this.arrowPath.set(layout.second);
        } else {
            this.arrowPath.reset();
        }

        ViewUtils.AnimationBuilder.create(this.helpView, ViewUtils.AnimationType.ALPHA_IN).start();
        // First display: the arrow fades in with the bubble. Later displays: it starts after a 400
        // ms delay, when the move ends.
        this.animateAlpha(255, firstDisplay ? 0 : 400);
        // The bubble moves from its old bounds only when help was already showing, the config's
        // animated flag is true and the new bounds are known. Otherwise it takes the new size
        // immediately.
        if (!firstDisplay && helpConfig.animated && layout.first.length == 4) {
            // Moves and resizes the help view from its previous bounds to the new ones
            int previousHeight = this.helpView.getHeight();
            int previousWidth = this.helpView.getWidth();
            // The resize starts from the size the help view has on screen now.
            this.currentSize.set(previousWidth, previousHeight);
            // Re-measures and re-lays the help view at its current size and place before
            // animating.
            this.helpView.measure(MeasureSpec.makeMeasureSpec(this.currentSize.x, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(this.currentSize.y, MeasureSpec.AT_MOST));
            this.helpView.layout(this.helpView.getLeft(), this.helpView.getTop(), this.helpView.getRight(), this.helpView.getBottom());
            this.requestLayout();
            // x() and y() animate translation so that left plus translation reaches the target;
            // onLayout later zeroes that translation with setX and setY.
            ViewPropertyAnimator moveAnimator = this.helpView.animate().x(layout.first[0].intValue()).y(layout.first[1].intValue()).setDuration(400L).setInterpolator(new AccelerateDecelerateInterpolator());
            this.viewAnimators.add(moveAnimator);
            moveAnimator.start();
            // Only stores the width step; the height listener, ticking in the same set, reads it.
            ValueAnimator widthAnimator = ValueAnimator.ofInt(previousWidth, helpConfig.width);
            widthAnimator.addUpdateListener((animation) -> {
                this.currentSize.x = ((Integer) animation.getAnimatedValue());
            });
            ValueAnimator heightAnimator = ValueAnimator.ofInt(previousHeight, helpConfig.height);
            // Each height step recomputes bounds for the current interpolated size and lays the
            // help view out directly, while onLayout skips it because layoutReady is false.
            heightAnimator.addUpdateListener((animation) -> {
                // Skipped once helpConfig has been cleared, e.g. by removeAllViews.
                if (this.helpConfig != null) {
                    this.currentSize.y = ((Integer) animation.getAnimatedValue());
                    Pair<Integer[], Path> currentLayout = this.computeHelpLayout(this.helpConfig, this.currentSize.y, this.currentSize.x);
                    Integer[] coordinates = currentLayout.first;
                    this.helpView.measure(MeasureSpec.makeMeasureSpec(this.currentSize.x, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(this.currentSize.y, MeasureSpec.AT_MOST));
                    this.helpView.layout(coordinates[0], coordinates[1], coordinates[2], coordinates[3]);
                }

            });
            // Both value animators share one 400 ms set, so width and height steps stay in step.
            AnimatorSet resizeAnimator = new AnimatorSet();
            resizeAnimator.setDuration(400L).setInterpolator(new AccelerateDecelerateInterpolator());
            resizeAnimator.playTogether(heightAnimator, widthAnimator);
            this.setAnimators.add(resizeAnimator);
            resizeAnimator.start();
            // Runs when the 400 ms animations end: clears the tracked animators and lets onLayout
            // place the help view at its final bounds. A later show() or hide() removes it first
            // through cancelAnimations.
            this.handler.postDelayed(() -> {
                this.viewAnimators.clear();
                this.setAnimators.clear();
                this.layoutReady = true;
                this.requestLayout();
            }, 400L);
        } else {
            this.layoutReady = true;
            // No animation: the help view takes the config's size on the next measure pass.
            this.currentSize.set(this.helpConfig.width, this.helpConfig.height);
        }

    }

    /**
     * Does nothing when no help is shown. Otherwise stops move and resize, fades the bubble out
     * and fades the arrow paints to zero with no delay.
     */
    public final void hide() {
        if (this.helpConfig != null) {
            this.cancelAnimations();
            // Lets onLayout place the help view again if a resize was cut short.
            this.layoutReady = true;
            // Captured so the end action clears state only if no show() replaced the config during
            // the fade; a newer config keeps its arrow and stays shown.
            HelpConfig refConfig = this.helpConfig;
            ViewUtils.AnimationBuilder fadeOut = ViewUtils.AnimationBuilder.create(this.helpView, ViewUtils.AnimationType.ALPHA_OUT);
            fadeOut.endAction = () -> {
                if (this.helpConfig != null && this.helpConfig == refConfig) {
                    this.arrowPath.reset();
                    this.helpConfig = null;
                }

            };
            fadeOut.start();
            this.animateAlpha(0, 0);
        }

    }

    /**
     * removeCallbacksAndMessages(null) drops every pending runnable of this handler, including the
     * end-of-resize step, so callers set layoutReady themselves.
     */
    private void cancelAnimations() {
        this.handler.removeCallbacksAndMessages(null);
        for (Animator setAnimator : this.setAnimators) {
            setAnimator.cancel();
        }

        this.setAnimators.clear();
        for (ViewPropertyAnimator viewAnimator : this.viewAnimators) {
            viewAnimator.cancel();
        }

        this.viewAnimators.clear();
    }

    /**
     * Cancels any earlier paint fade, then fades both paints from their current alpha to
     * alphaTarget over 400 ms after delay ms, so an interrupted fade carries on. Example: hide()
     * while fill alpha is 128 animates 128 to 0.
     */
    private void animateAlpha(int alphaTarget, int delay) {
        for (Animator animator : this.runningAnimators) {
            animator.cancel();
        }

        this.runningAnimators.clear();
        AnimatorSet animationSet = (new AnimatorSet()).setDuration(400L);
        animationSet.setStartDelay((long)delay);
        animationSet.setInterpolator(new DecelerateInterpolator());
        // ObjectAnimator drives Paint.setAlpha through the property name "alpha"; a Paint does not
        // redraw itself, so each step posts an invalidate of this container.
        ObjectAnimator fillAnim = ObjectAnimator.ofInt(this.fillPaint, "alpha", new int[]{this.fillPaint.getAlpha(), alphaTarget});
        ObjectAnimator strokeAnim = ObjectAnimator.ofInt(this.strokePaint, "alpha", new int[]{this.strokePaint.getAlpha(), alphaTarget}).setDuration(400L);
        fillAnim.addUpdateListener((valueAnimator) -> {
            this.postInvalidate();
        });
        strokeAnim.addUpdateListener((valueAnimator) -> {
            this.postInvalidate();
        });
        animationSet.playTogether(fillAnim, strokeAnim);
        animationSet.start();
        this.runningAnimators.add(animationSet);
    }

    /**
     * Clears helpConfig first, so touches are no longer intercepted and onLayout stops placing the
     * help view; the help view is removed along with every other child.
     */
    @Override
    public void removeAllViews() {
        this.helpConfig = null;
        super.removeAllViews();
    }

    /**
     * Returns true for any point not strictly inside the help view's current x/y bounds, so a
     * point exactly on an edge counts as outside. Example: help at x=100 with width 200 intercepts
     * x=100 and x=300, but not x=150.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While help is shown, touches outside the help view are intercepted
        if (this.helpConfig != null) {
            return !(ev.getX() > this.helpView.getX()) || !(ev.getX() < this.helpView.getX() + (float)this.helpView.getWidth()) || !(ev.getY() > this.helpView.getY())
                    || !(ev.getY() < this.helpView.getY() + (float)this.helpView.getHeight());
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * While help is shown, every touch reaching this container is reported as consumed, so
     * gestures intercepted outside the bubble stay here instead of passing to parents.
     */
    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouchEvent(MotionEvent event) {
        boolean superInvoke = super.onTouchEvent(event);
        return this.helpConfig != null || superInvoke;
    }

    /**
     * Also reports a click as handled while help is shown, whatever the superclass returns.
     */
    @Override
    public boolean performClick() {
        boolean superInvoke = super.performClick();
        return this.helpConfig != null || superInvoke;
    }

    /**
     * Takes the spec sizes whatever their mode. The help view may be at most currentSize, which is
     * 0 x 0 until the first show(); every other child is forced to exactly this container's size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        for(int i = 0; i < this.getChildCount(); ++i) {
            View child = this.getChildAt(i);
            if (child == this.helpView) {
                child.measure(MeasureSpec.makeMeasureSpec(this.currentSize.x, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(this.currentSize.y, MeasureSpec.AT_MOST));
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(this.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        }

    }

    /**
     * Places the help view only when help is shown, its bounds were found and no animated resize
     * is driving it; otherwise it keeps its last bounds. Bounds use currentSize, matching the size
     * given in onMeasure.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for(int i = 0; i < this.getChildCount(); ++i) {
            View child = this.getChildAt(i);
            if (child == this.helpView) {
                if (this.helpConfig != null) {
                    Pair<Integer[], Path> layoutInfo = this.computeHelpLayout(this.helpConfig, this.currentSize.y, this.currentSize.x);
                    Integer[] coordinates = layoutInfo.first;
                    if (coordinates.length == 4 && this.layoutReady) {
                        child.layout(coordinates[0], coordinates[1], coordinates[2], coordinates[3]);
                        // layout() already set left and top to these values, so setX and setY zero
                        // the translation left by the move animator.
                        child.setX((float)coordinates[0]);
                        child.setY((float)coordinates[1]);
                    }
                }
            } else {
                // Other children fill this container, in its own coordinates.
                child.layout(0, 0, right - left, bottom - top);
            }
        }

    }

    /**
     * Returns the help view bounds (left, top, right, bottom) and the arrow path pointing to the
     * targeted button, if any.
     */
    private Pair<Integer[], Path> computeHelpLayout(HelpConfig helpConfig, int currentHeight, int currentWidth) {
        // Half the config's size centers CENTER and BOTTOM help; BUTTON help sizes the bubble from
        // currentWidth and currentHeight instead.
        int helpViewWidthOffset = helpConfig.width / 2;
        int helpViewHeightOffset = helpConfig.height / 2;
        int helpViewLeft = 0;
        int helpViewTop = 0;
        int helpViewRight = 0;
        int helpViewBottom = 0;
        switch(helpConfig.position) {
            case BUTTON: {
                // Searches every TalrerelButtonLayout that findLayouts returns from the controls
                // container, in child order.
                Iterator<TalrerelButtonLayout> layouts = this.findLayouts(Optional.absent()).iterator();
                View buttonView = null;
                TalrerelButtonLayout buttonLayout;
                // Finds the first layout holding the requested button
                do {
                    // Ends with buttonLayout null when no layout holds the button; the loop moves
                    // past layouts that lack it.
                    if (!layouts.hasNext()) {
                        buttonLayout = null;
                        break;
                    }

                    buttonLayout = layouts.next();
                    // Guava's Optional.get throws IllegalStateException when BUTTON help carries
                    // no button key.
                    ButtonManager.ButtonKey buttonKey = helpConfig.button.get();
                    if (buttonLayout.hasButton(buttonKey)) {
                        buttonView = buttonLayout.buttonsByKey.get(buttonKey).view;
                    } else {
                        buttonView = null;
                    }
                } while(buttonView == null);

                if (buttonLayout != null) {
                    // Narrows the button to its main child, when present, by measuring the margins
                    // around it; without that child the whole button view is used.
                    View mainView = buttonView.findViewById(R.id.fragment_visualization_controls_main);
                    int buttonMainLeftOffset;
                    int buttonMainRightPadding;
                    int buttonMainTopOffset;
                    int buttonMainBottomPadding;
                    if (mainView != null) {
                        buttonMainLeftOffset = (int)mainView.getX();
                        buttonMainRightPadding = buttonView.getWidth() - (mainView.getWidth() + buttonMainLeftOffset);
                        buttonMainTopOffset = (int)mainView.getY();
                        buttonMainBottomPadding = buttonView.getHeight() - (mainView.getHeight() + buttonMainTopOffset);
                    } else {
                        buttonMainBottomPadding = 0;
                        buttonMainTopOffset = 0;
                        buttonMainRightPadding = 0;
                        buttonMainLeftOffset = 0;
                    }

                    int buttonMainWidth = buttonView.getWidth() - (buttonMainRightPadding + buttonMainLeftOffset);
                    int buttonMainHeight = buttonView.getHeight() - (buttonMainBottomPadding + buttonMainTopOffset);
                    // Main area in this container's coordinates: the button's offset in its
                    // layout, plus the layout's offset and padding, plus the main child's offset.
                    int buttonLeft = buttonView.getLeft() + buttonLayout.getLeft() + buttonLayout.getPaddingLeft() + buttonMainLeftOffset;
                    int buttonRight = buttonMainWidth + buttonLeft;
                    int buttonTop = buttonView.getTop() + buttonLayout.getTop() + buttonLayout.getPaddingTop() + buttonMainTopOffset;
                    int buttonBottom = buttonMainHeight + buttonTop;
                    int helpViewCenterX = 0;
                    int helpViewCenterY = 0;
                    // The axis along the layout is centered on the button, and the other axis is
                    // set by the switch below. Example: a main area from x=40 to x=100 gives
                    // helpViewCenterX=70.
                    if (buttonLayout.position.isHorizontal) {
                        helpViewCenterX = buttonLeft + (buttonRight - buttonLeft) / 2;
                    } else {
                        helpViewCenterY = buttonTop + (buttonBottom - buttonTop) / 2;
                    }

                    int offset;
                    // Sets the bubble edge facing the button, one arrow length plus arrowDistance
                    // away from the main area. Example: LEFT with buttonRight=100, arrowSize 24
                    // and arrowDistance 8 gives 132. RIGHT and TOP also add arrowInset.
                    switch(buttonLayout.position) {
                        case LEFT:
                            helpViewCenterX = buttonRight + this.arrowSize.x + this.arrowDistance;
                            break;
                        case RIGHT:
                            helpViewCenterX = buttonLeft - this.arrowSize.x - this.arrowDistance + this.arrowInset;
                            break;
                        case TOP:
                            helpViewCenterY = buttonBottom + this.arrowSize.y + this.arrowDistance + this.arrowInset;
                            break;
                        default:
                            helpViewCenterY = buttonTop - this.arrowSize.y - this.arrowDistance;
                            break;
                    }

                    // Keeps the help view inside the container, 10px away from its edges
                    if (buttonLayout.position.isHorizontal) {
                        helpViewLeft = Math.max(10, helpViewCenterX - currentWidth / 2);
                        helpViewRight = helpViewLeft + currentWidth;
                        // Example: centerX=500, currentWidth=300, measured width 600 gives
                        // left=350 and right=650, which exceeds 590, so both shift by 60 to 290
                        // and 590.
                        if (helpViewRight > this.getMeasuredWidth() - 10) {
                            offset = helpViewRight - (this.getMeasuredWidth() - 10);
                            helpViewRight -= offset;
                            helpViewLeft -= offset;
                        }
                    } else {
                        // Same clamping along y, at least 10px from the top and bottom.
                        helpViewTop = Math.max(10, helpViewCenterY - currentHeight / 2);
                        helpViewBottom = helpViewTop + currentHeight;
                        if (helpViewBottom > this.getMeasuredHeight() - 10) {
                            offset = helpViewBottom - (this.getMeasuredHeight() - 10);
                            helpViewBottom -= offset;
                            helpViewTop -= offset;
                        }
                    }

                    // Sets the two bubble edges across the layout so that its facing edge lies on
                    // helpViewCenterX or helpViewCenterY.
                    switch(buttonLayout.position) {
                        case LEFT:
                            helpViewLeft = helpViewCenterX;
                            helpViewRight = helpViewCenterX + currentWidth;
                            break;
                        case RIGHT:
                            helpViewLeft = helpViewCenterX - currentWidth;
                            helpViewRight = helpViewCenterX;
                            break;
                        case TOP:
                            helpViewTop = helpViewCenterY;
                            helpViewBottom = helpViewCenterY + currentHeight;
                            break;
                        default:
                            helpViewTop = helpViewCenterY - currentHeight;
                            helpViewBottom = helpViewCenterY;
                    }

                    // Triangle with its base on the bubble's facing edge, centered on the button's
                    // axis, and its tip one arrow length toward the button; for RIGHT and TOP it
                    // is shifted by arrowInset.
                    Path arrowPath = new Path();
                    switch(buttonLayout.position) {
                        case LEFT:
                            arrowPath.moveTo((float)(helpViewCenterX - this.arrowSize.x), (float)helpViewCenterY);
                            arrowPath.lineTo((float)helpViewCenterX, (float)(helpViewCenterY - this.arrowSize.y / 2));
                            arrowPath.lineTo((float)helpViewCenterX, (float)(helpViewCenterY + this.arrowSize.y / 2));
                            break;
                        case RIGHT:
                            arrowPath.moveTo((float)(helpViewCenterX + this.arrowSize.x - this.arrowInset), (float)helpViewCenterY);
                            arrowPath.lineTo((float)(helpViewCenterX - this.arrowInset), (float)(helpViewCenterY - this.arrowSize.y / 2));
                            arrowPath.lineTo((float)(helpViewCenterX - this.arrowInset), (float)(helpViewCenterY + this.arrowSize.y / 2));
                            break;
                        case TOP:
                            arrowPath.moveTo((float)helpViewCenterX, (float)(helpViewCenterY - this.arrowSize.y + this.arrowInset));
                            arrowPath.lineTo((float)(helpViewCenterX - this.arrowSize.x / 2), (float)(helpViewCenterY + this.arrowInset));
                            arrowPath.lineTo((float)(helpViewCenterX + this.arrowSize.x / 2), (float)(helpViewCenterY + this.arrowInset));
                            break;
                        default:
                            arrowPath.moveTo((float)helpViewCenterX, (float)(helpViewCenterY + this.arrowSize.y));
                            arrowPath.lineTo((float)(helpViewCenterX - this.arrowSize.x / 2), (float)helpViewCenterY);
                            arrowPath.lineTo((float)(helpViewCenterX + this.arrowSize.x / 2), (float)helpViewCenterY);
                    }

                    arrowPath.close();
                    return new Pair<>(new Integer[]{helpViewLeft, helpViewTop, helpViewRight, helpViewBottom}, arrowPath);
                }
                // Empty bounds and a null path mark a missing button: show() then resets the arrow
                // and skips the animated move, and onLayout leaves the help view unplaced.
                return new Pair<>(new Integer[0], null);
            }
            case CENTER: {
                // Uses this container's last laid-out size and the config's full size, not
                // currentSize.
                int centerX = this.getWidth() / 2;
                int centerY = this.getHeight() / 2;
                return new Pair<>(new Integer[]{centerX - helpViewWidthOffset, centerY - helpViewHeightOffset, centerX + helpViewWidthOffset, centerY + helpViewHeightOffset}, null);
            }
            case BOTTOM: {
                int centerX = this.getWidth() / 2;
                // Puts the bottom edge 12dp above this container's bottom. Example: height 1000
                // px, help height 200 and 12dp = 36 px give centerY=864 and bounds from 764 to
                // 964.
                int centerY = this.getHeight() - ResourceUtils.dpToPx(this.getContext(), 12) - helpViewHeightOffset;
                return new Pair<>(new Integer[]{centerX - helpViewWidthOffset, centerY - helpViewHeightOffset, centerX + helpViewWidthOffset, centerY + helpViewHeightOffset}, null);
            }
            default:
                throw new IllegalArgumentException("Unsuported help position : " + helpConfig.position);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The arrow is painted after the children, on top of the bubble and content: fill first,
        // then outline.
        super.draw(canvas);
        if (!this.arrowPath.isEmpty()) {
            canvas.drawPath(this.arrowPath, this.fillPaint);
            canvas.drawPath(this.arrowPath, this.strokePaint);
        }

    }

    /**
     * Request read directly by the container: target button (needed for BUTTON), placement, target
     * height and width in pixels, and whether a change from help already shown is animated. The
     * constructor takes height before width.
     */
    public static final class HelpConfig implements Serializable {
        private final Optional<ButtonManager.ButtonKey> button;
        private final HelpPosition position;
        private final int height;
        private final int width;
        private final boolean animated;

        public HelpConfig(Optional<ButtonManager.ButtonKey> button, HelpPosition position, int height, int width, boolean animated) {
            this.button = button;
            this.position = position;
            this.height = height;
            this.width = width;
            this.animated = animated;
        }
    }

    /**
     * BUTTON places help beside a button with an arrow; CENTER centers it in the container; BOTTOM
     * centers it horizontally near the bottom edge.
     */
    public enum HelpPosition {
        BUTTON,
        CENTER,
        BOTTOM
    }
}
