package com.talrerel.osmose.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.graphics.drawable.DrawableWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.transitionseverywhere.TransitionManager;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.views.Tintable;
import com.talrerel.osmose.android.util.views.ViewComponent;
import com.talrerel.osmose.core.function.Action;

import java.io.Serializable;
import java.util.Collection;
import com.transitionseverywhere.Transition;

/**
 * Contains helper functions for use with views.
 */
@SuppressWarnings ( "WeakerAccess" )
public final class ViewUtils {

    /**
     * Describes how to apply style to views.
     */
    public static final class StyleParams implements Serializable {
        /**
         * Style to apply; NO_OVERRIDE means no background drawable is built and no stroke or theme
         * colors are fetched.
         */
        public Tintable.ButtonStyle style;
        /**
         * Compared against Tintable.ButtonShape constants such as OVAL, ROUNDED and ROUNDER; any
         * other value gives a rectangle without corner radius.
         */
        public int                  shape;
        public ColorStateList       backgroundColor;
        public ColorStateList       strokeColor;
        /**
         * A negative width means the themed default stroke width for the style is used instead.
         */
        public int                  strokeWidth    = -1;
        /**
         * Only when true is a stroke drawn on the background.
         */
        public boolean              strokeEnabled;
        /**
         * When true, the top color is applied and also serves as the drawable tint if none was
         * given.
         */
        public boolean              autoTint       = true;
        private ColorStateList      drawableTint;
        private boolean             insetPadding;
        /**
         * Bit mask of corners that keep their radius: 1 top-left, 2 top-right, 4 bottom-left, 8
         * bottom-right; 0 keeps all four.
         */
        private int                 edgeMask;
        private boolean             clearPadding;
        /**
         * Filled in from the theme resources of the chosen style, overwriting any earlier value.
         */
        private ColorStateList      topColor;
    }

    /**
     * Runs the action on the view's thread once the view has gone through its next layout pass.
     *
     * @param view the view to wait for; nothing happens if null.
     * @param action the action to run.
     */
    public static void runWhenLaidOut ( final View view,
                                        final Runnable action ) {
        // A null view is silently ignored, so callers need not check.
        if ( view == null ) {
            return;
        }
        view.getViewTreeObserver ().addOnGlobalLayoutListener ( new ViewTreeObserver.OnGlobalLayoutListener () {
            @Override
            public void onGlobalLayout () {
                // The listener removes itself on the first layout pass, so the action runs at most
                // once per call.
                view.getViewTreeObserver ().removeOnGlobalLayoutListener ( this );
                // Posting defers the action until after the current layout pass has finished.
                view.post ( action );
            }
        } );
    }

    /** Similar to {@link #runWhenLaidOut(View, Runnable)}, but the action only runs if the component
     * is ready at that time.
     *
     * @param component the component to run the action on.
     * @param action the action to run.
     */
    @SuppressWarnings ( { "WeakerAccess", "unused" } )
    public static void runWhenReady ( final ViewComponent component,
                                      final Runnable action ) {
        if ( component == null ) {
            return;
        }
        runWhenLaidOut ( component.view,
                () -> {
                    // Readiness is checked again when the callback fires, since the component may
                    // no longer be ready by the time layout happens.
                    if ( component.attached ) {
                        action.run ();
                    }
                } );
    }

    /** Hides the keyboard when it is appropriate to do so. */
    public static void hideKeyboard ( final View view ) {
        if ( view == null ) {
            return;
        }
        final Context context = view.getContext();
        InputMethodManager imm = ( InputMethodManager ) context.getSystemService ( Context.INPUT_METHOD_SERVICE );
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
        imm.hideSoftInputFromWindow ( view.getWindowToken (), InputMethodManager.HIDE_NOT_ALWAYS );
    }

    /**
     * Shows the keyboard, focusing on the specified view.
     */
    public static void showKeyboard ( final View view ) {
        if ( view == null ) {
            return;
        }
        ( ( InputMethodManager ) view.getContext ().getSystemService (
                Context.INPUT_METHOD_SERVICE
        ) ).showSoftInput ( view, InputMethodManager.SHOW_IMPLICIT );
    }

    /**
     * Clears the background of a view after a short delay, leaving the padding unchanged.
     */
    public static void clearBackgroundDelayed ( final View view ) {
        // The view must not be null here, unlike the keyboard helpers.
        view.postDelayed ( () -> clearBackground ( view ), 500L );
    }

    /**
     * Scrolls a recycler view to a position once the component is ready.
     *
     * @param component the component owning the recycler view.
     * @param recyclerView the recycler view to scroll.
     * @param position the adapter position to scroll to.
     * @param smooth true to scroll smoothly, false to jump there.
     * @param onScrolled optional action to run once the scroll has been started.
     */
    public static void scrollToPosition ( final ViewComponent component,
                                          final RecyclerView recyclerView,
                                          final int position,
                                          final boolean smooth,
                                          final Action onScrolled ) {
        // Checked both now and again inside the posted runnable, since readiness can change before
        // the post runs.
        if ( ! component.attached ) {
            return;
        }
        recyclerView.post ( () -> {
            if ( component.attached ) {
                if ( smooth ) {
                    // both snap preferences align the target with the start of the list
                    final RecyclerView.SmoothScroller scroller = new LinearSmoothScroller ( recyclerView.getContext () ) {
                        @Override
                        protected final int getVerticalSnapPreference () {
                            return -1;
                        }

                        @Override
                        protected final int getHorizontalSnapPreference () {
                            return -1;
                        }
                    };
                    // The target must be set before the scroller is handed to the layout manager.
                    scroller.setTargetPosition ( position );
                    recyclerView.getLayoutManager ().startSmoothScroll ( scroller );
                } else {
                    ( ( LinearLayoutManager ) recyclerView.getLayoutManager () ).scrollToPositionWithOffset ( position, 50 );
                }
                // Runs right after the scroll has been started, not when it finishes.
                if ( onScrolled != null ) {
                    onScrolled.run ();
                }
            }
        } );
    }

    // Returns start, top, end, bottom on API 17 and above, but left, top, right, bottom on older
    // versions.
    public static Drawable[] getCompoundDrawables ( final TextView textView ) {
        // Relative drawables honour right-to-left layouts but exist only from API 17.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            return textView.getCompoundDrawablesRelative ();
        }
        return textView.getCompoundDrawables ();
    }

    /**
     * Clears the background of a view, leaving the padding unchanged.
     *
     * @param view the view to clear.
     */
    public static void clearBackground ( final View view ) {
        setBackgroundKeepPadding ( view, null );
    }

    /**
     * Sets the background drawable of a view, but guarantees that the
     * view's padding is unchanged.
     *
     * Useful when the drawable padding could cause unwanted changes
     * in the padding.
     *
     * @param view the view to sets the drawable for.
     * @param drawable the new drawable, or null to clear.
     */
    public static void setBackgroundKeepPadding ( final View view,
                                                  final Drawable drawable ) {
        // first of all just save the padding into local variables
        final int padLeft = view.getPaddingLeft ();
        final int padTop = view.getPaddingTop ();
        final int padRight = view.getPaddingRight ();
        final int padBottom = view.getPaddingBottom ();
        // now set the background and padding immediately after
        view.setBackground ( drawable );
        // Setting a background can replace the padding with the drawable's own padding, so the
        // saved values are written back afterwards.
        view.setPadding ( padLeft, padTop, padRight, padBottom );
    }

    /**
     * Returns a new drawable that gets tinted.
     *
     * @param drawable the drawable to tint.
     * @param tintList the tint color state-list to use.
     * @param ignoreInvisible if true, then return unchanged values, if the drawable has
     *                           no bounds.
     * @return the final drawable, which may be identical to the input drawable if it is
     * invisible.
     */
    @Nullable
    public static Drawable tintDrawable ( @Nullable Drawable drawable,
                                          final ColorStateList tintList,
                                          boolean ignoreInvisible ) {
        // When ignoreInvisible is set, a drawable with empty bounds is returned as is, unwrapped
        // and untinted.
        if ( drawable != null &&
             ( ! ignoreInvisible || ! drawable.getBounds ().isEmpty () ) ) {
            drawable = DrawableCompat.unwrap ( drawable );
            // backup the bounds so they can be restored on the tinted drawable
            final Rect bounds = drawable.copyBounds ();
            // now change the state of the drawable: mutate and apply the tint
            drawable = DrawableCompat.wrap ( drawable.mutate () );
            // MULTIPLY scales the drawable's own colors by the tint rather than replacing them.
            DrawableCompat.setTintMode ( drawable, PorterDuff.Mode.MULTIPLY );
            DrawableCompat.setTintList ( drawable, tintList );
            // give back the bounds to the drawable
            drawable.setBounds ( bounds );
        }
        return drawable;
    }

    /**
     * Applies style, taken from the View attributes.
     */
    public static void applyStyleAttributes ( final View view,
                                              final AttributeSet attrs ) {
        final Context context = view.getContext ();
        final StyleParams params = new StyleParams ();
        int styleIndex = Tintable.ButtonStyle.NO_OVERRIDE.ordinal ();
        // Shape attribute values are offset by one from the ButtonShape constants, so RECTANGLE -
        // 1 maps back to RECTANGLE once indexed.
        int shapeIndex = Tintable.ButtonShape.RECTANGLE - 1;
        if ( attrs != null ) {
            final TypedArray attributes = context.obtainStyledAttributes ( attrs, R.styleable.TalrerelView );
            styleIndex = attributes.getInt ( R.styleable.TalrerelView_tintableStyle,
                    Tintable.ButtonStyle.NO_OVERRIDE.ordinal () );
            shapeIndex = attributes.getInt ( R.styleable.TalrerelView_buttonShape,
                    Tintable.ButtonShape.RECTANGLE - 1 );
            params.backgroundColor = attributes.getColorStateList ( R.styleable.TalrerelView_backgroundTintColor );
            params.drawableTint = attributes.getColorStateList ( R.styleable.TalrerelView_drawableTintColor );
            params.edgeMask = attributes.getInt ( R.styleable.TalrerelView_edgeMask, 0 );
            params.clearPadding = attributes.getBoolean ( R.styleable.TalrerelView_clearPadding, false );
            params.strokeColor = attributes.getColorStateList ( R.styleable.TalrerelView_strokeTintColor );
            // -1 marks an absent stroke width, so the style's default applies later.
            params.strokeWidth = attributes.getDimensionPixelOffset (
                    R.styleable.TalrerelView_strokeSize,
                    - 1
            );
            // The attribute is read as a disabling flag: absent or false leaves the stroke
            // enabled.
            params.strokeEnabled = ! attributes.getBoolean ( R.styleable.TalrerelView_disableStroke, false );
            params.autoTint = attributes.getBoolean ( R.styleable.TalrerelView_autoTint, true );
            params.insetPadding = attributes.getBoolean ( R.styleable.TalrerelView_insetPadding, false );
            // The typed array must be recycled after use; all reads happen before this point.
            attributes.recycle ();
        }
        // The index is clamped into the enum range, so an out-of-range attribute picks the first
        // or last style instead of throwing.
        params.style = Tintable.ButtonStyle.values ()[ Math.min (
                Math.max ( styleIndex, 0 ),
                Tintable.ButtonStyle.values ().length - 1
        ) ];
        // The shape stored is the element at the clamped index, which is then compared against the
        // ButtonShape constants.
        params.shape = Tintable.ButtonShape.values ()[ Math.min (
                Math.max ( shapeIndex, 0 ),
                Tintable.ButtonShape.values ().length - 1
        ) ];
        // The shared path also applies to views without attributes, using the defaults above.
        applyStyleParams ( view, params );
    }

    /**
     * Applies the specified style to the view.
     *
     * @param view the view to style.
     * @param style the style itself.
     * @param buttonShape the button shape to apply.
     */
    public static void applyStyle ( final View view,
                                    final Tintable.ButtonStyle style,
                                    final int buttonShape ) {
        // The remaining params keep their defaults: stroke enabled is false, so no stroke is drawn
        // through this path.
        final StyleParams params = new StyleParams ();
        params.style = style;
        params.shape = buttonShape;
        applyStyleParams ( view, params );
    }

    /**
     * Applies the specified style parameters to the view.
     * @param view the view to style.
     * @param params the style parameters to apply to the view.
     */
    public static void applyStyleParams ( final View view,
                                          final StyleParams params ) {
        // Fills in params.backgroundColor and params.topColor as a side effect, so the caller's
        // params object is changed.
        final Context context = view.getContext ();
        // figure out which corners keep their radius
        final boolean topLeft;
        final boolean topRight;
        final boolean bottomLeft;
        final boolean bottomRight;
        // Edit mode (layout previews) always rounds all four corners.
        if ( params.edgeMask == 0 || view.isInEditMode () ) {
            topLeft = true;
            topRight = true;
            bottomLeft = true;
            bottomRight = true;
        } else {
            topLeft = ( params.edgeMask & 1 ) == 1;
            topRight = ( params.edgeMask & 2 ) == 2;
            bottomLeft = ( params.edgeMask & 4 ) == 4;
            bottomRight = ( params.edgeMask & 8 ) == 8;
        }
        final Tintable builtVg;
        // Only Tintable views receive the background, drawable and top color tints at the end.
        if ( ! ( view instanceof Tintable ) ) {
            builtVg = null;
        } else {
            builtVg = ( Tintable ) view;
        }
        // determine whether a drawable for the view will be used, and setup
        // the default drawable data structure
        final float cornerRadius;
        final GradientDrawable drawable;
        // NO_OVERRIDE leaves the current background untouched; later steps skip a null drawable.
        if ( params.style.equals ( Tintable.ButtonStyle.NO_OVERRIDE ) ) {
            drawable = null;
            cornerRadius = 0;
        } else {
            drawable = new GradientDrawable ();
            if ( params.shape == Tintable.ButtonShape.OVAL ) {
                drawable.setShape ( GradientDrawable.OVAL );
            } else {
                drawable.setShape ( GradientDrawable.RECTANGLE );
            }
            // A neutral base color is used so that the background tint set later decides the final
            // color.
            drawable.setColor ( ResourceUtils.getColorCompat ( context, R.color.grey_0_fortinting ) );
            if ( params.shape == Tintable.ButtonShape.ROUNDED ) {
                cornerRadius = context.getResources ().getDimension ( R.dimen.button_rounded_radius );
            } else if ( params.shape == Tintable.ButtonShape.ROUNDER ) {
                cornerRadius = context.getResources ().getDimension ( R.dimen.button_rounder_radius );
            } else {
                cornerRadius = 0;
            }
        }
        // get the resources from the themes
        final int defaultStrokeWidth;
        final ColorStateList defaultStrokeColor;
        // Each style sets its default stroke and top color, and fills in the background color only
        // when none was given.
        switch ( params.style ) {
            case THEMABLE_DEFAULT:
                defaultStrokeColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_themable_default_stroke_color );
                defaultStrokeWidth = context.getResources ().getDimensionPixelOffset ( R.dimen
                        .button_themable_default_stroke );
                if ( params.backgroundColor == null ) {
                    params.backgroundColor = ResourceUtils.getColorStateListCompat ( context, R.color
                            .buttons_themable_default_background );
                }
                params.topColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_themable_default_top_color );
                break;
            case THEMABLE_OPAQUE:
                defaultStrokeColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_themable_opaque_stroke_color );
                defaultStrokeWidth = context.getResources ().getDimensionPixelOffset ( R.dimen
                        .button_themable_opaque_stroke );
                if ( params.backgroundColor == null ) {
                    params.backgroundColor = ResourceUtils.getColorStateListCompat ( context, R.color
                            .buttons_themable_opaque_background );
                }
                params.topColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .buttons_themable_opaque_top_color );
                break;
            case THEMABLE_NEUTRAL:
                defaultStrokeColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_themable_neutral_stroke_color );
                defaultStrokeWidth = context.getResources ().getDimensionPixelOffset ( R.dimen
                        .button_themable_neutral_stroke );
                if ( params.backgroundColor == null ) {
                    params.backgroundColor = ResourceUtils.getColorStateListCompat ( context, R.color
                            .buttons_themable_neutral_background );
                }
                params.topColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_themable_neutral_top_color );
                break;
            case THEMABLE_VISUALIZATION:
                defaultStrokeColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_themable_visualization_stroke_color );
                defaultStrokeWidth = context.getResources ().getDimensionPixelOffset ( R.dimen
                        .button_themable_visualization_stroke );
                if ( params.backgroundColor == null ) {
                    params.backgroundColor = ResourceUtils.getColorStateListCompat ( context, R.color
                            .buttons_themable_visualization_background );
                }
                params.topColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_themable_visualization_top_color );
                break;
            case AMBER:
                defaultStrokeColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_amber_stroke_color );
                defaultStrokeWidth = context.getResources ().getDimensionPixelOffset ( R.dimen.button_default_stroke );
                if ( params.backgroundColor == null ) {
                    params.backgroundColor = ResourceUtils.getColorStateListCompat ( context, R.color
                            .buttons_background_amber );
                }
                params.topColor = ResourceUtils.getColorStateListCompat ( context, R.color.button_amber_top_color );
                break;
            case CANCEL:
                defaultStrokeColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_cancel_stroke_color );
                defaultStrokeWidth = context.getResources ().getDimensionPixelOffset ( R.dimen.button_cancel_stroke );
                if ( params.backgroundColor == null ) {
                    params.backgroundColor = ResourceUtils.getColorStateListCompat ( context, R.color
                            .buttons_background_cancel );
                }
                params.topColor = ResourceUtils.getColorStateListCompat ( context, R.color.button_cancel_top_color );
                break;
            case CANCEL_STRONGER:
                defaultStrokeColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_cancel_stronger_stroke_color );
                defaultStrokeWidth = context.getResources ().getDimensionPixelOffset ( R.dimen
                        .button_cancel_stronger_stroke );
                if ( params.backgroundColor == null ) {
                    params.backgroundColor = ResourceUtils.getColorStateListCompat ( context, R.color
                            .buttons_background_cancel_stronger );
                }
                params.topColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_cancel_stronger_top_color );
                break;
            case CHOOSER_ACCESSORIES:
                defaultStrokeColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_chooser_accessories_stroke_color );
                defaultStrokeWidth = context.getResources ().getDimensionPixelOffset ( R.dimen
                        .button_chooser_accessories_stroke );
                if ( params.backgroundColor == null ) {
                    params.backgroundColor = ResourceUtils.getColorStateListCompat ( context, R.color
                            .buttons_background_chooser_accessories );
                }
                params.topColor = ResourceUtils.getColorStateListCompat (
                        context,
                        R.color.button_chooser_accessories_top_color
                );
                break;
            case CHOOSER_SHADES:
                defaultStrokeColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_chooser_shades_stroke_color );
                defaultStrokeWidth = context.getResources ().getDimensionPixelOffset ( R.dimen
                        .button_chooser_shades_stroke );
                if ( params.backgroundColor == null ) {
                    params.backgroundColor = ResourceUtils.getColorStateListCompat ( context, R.color
                            .buttons_background_chooser_shades );
                }
                params.topColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_chooser_shades_top_color );
                break;
            case DARKER:
                defaultStrokeColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_transparent_darker_stroke_color );
                defaultStrokeWidth = context.getResources ().getDimensionPixelOffset ( R.dimen
                        .button_transparent_darker_stroke );
                if ( params.backgroundColor == null ) {
                    params.backgroundColor = ResourceUtils.getColorStateListCompat ( context, R.color
                            .buttons_background_darker );
                }
                params.topColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_transparent_darker_top_color );
                break;
            case DIMMED:
                defaultStrokeColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_dimmed_stroke_color );
                defaultStrokeWidth = context.getResources ().getDimensionPixelOffset ( R.dimen.button_dimmed_stroke );
                if ( params.backgroundColor == null ) {
                    params.backgroundColor = ResourceUtils.getColorStateListCompat ( context, R.color
                            .buttons_background_dimmed );
                }
                params.topColor = ResourceUtils.getColorStateListCompat ( context, R.color.button_dimmed_top_color );
                break;
            case OPAQUE:
                defaultStrokeColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_opaque_stroke_color );
                defaultStrokeWidth = context.getResources ().getDimensionPixelOffset ( R.dimen.button_opaque_stroke );
                if ( params.backgroundColor == null ) {
                    params.backgroundColor = ResourceUtils.getColorStateListCompat ( context, R.color
                            .buttons_background_opaque );
                }
                params.topColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .buttons_background_opaque_top_color );
                break;
            case OPAQUE_INVERSE:
                defaultStrokeColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_opaque_inverse_stroke_color );
                defaultStrokeWidth = context.getResources ().getDimensionPixelOffset ( R.dimen
                        .button_opaque_inverse_stroke );
                if ( params.backgroundColor == null ) {
                    params.backgroundColor = ResourceUtils.getColorStateListCompat ( context, R.color
                            .buttons_background_opaque_inverse );
                }
                params.topColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .buttons_background_opaque_inverse_top_color );
                break;
            case TEAL:
                defaultStrokeColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_teal_stroke_color );
                defaultStrokeWidth = context.getResources ().getDimensionPixelOffset ( R.dimen.button_default_stroke );
                if ( params.backgroundColor == null ) {
                    params.backgroundColor = ResourceUtils.getColorStateListCompat ( context, R.color
                            .buttons_background_teal );
                }
                params.topColor = ResourceUtils.getColorStateListCompat ( context, R.color.button_teal_top_color );
                break;
            case VALIDATE:
                defaultStrokeColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_validate_stroke_color );
                defaultStrokeWidth = context.getResources ().getDimensionPixelOffset ( R.dimen.button_validate_stroke );
                if ( params.backgroundColor == null ) {
                    params.backgroundColor = ResourceUtils.getColorStateListCompat ( context, R.color
                            .buttons_background_validate );
                }
                params.topColor = ResourceUtils.getColorStateListCompat ( context, R.color.button_validate_top_color );
                break;
            case WHITE_TRANSLUSCENT:
                defaultStrokeColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_white_translucent_stroke_color );
                defaultStrokeWidth = context.getResources ().getDimensionPixelOffset ( R.dimen
                        .button_white_translucent_stroke );
                if ( params.backgroundColor == null ) {
                    params.backgroundColor = ResourceUtils.getColorStateListCompat ( context, R.color
                            .buttons_background_white_translucent );
                }
                params.topColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_white_translucent_top_color );
                break;
            case DEFAULT_STYLE:
                defaultStrokeColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_transparent_stroke_color );
                defaultStrokeWidth = context.getResources ().getDimensionPixelOffset ( R.dimen
                        .button_transparent_stroke );
                if ( params.backgroundColor == null ) {
                    params.backgroundColor = ResourceUtils.getColorStateListCompat ( context, R.color.buttons_background );
                }
                params.topColor = ResourceUtils.getColorStateListCompat ( context, R.color
                        .button_transparent_top_color );
                break;
            // NO_OVERRIDE gets no stroke defaults and leaves topColor as it was.
            case NO_OVERRIDE:
            default:
                defaultStrokeColor = null;
                defaultStrokeWidth = 0;
                break;
        }
        // override the stroke color and width defaults if specified
        // by the user as attributes
        final ColorStateList strokeColor = params.strokeColor != null ? params.strokeColor : defaultStrokeColor;
        final int strokeWidth = params.strokeWidth >= 0 ? params.strokeWidth:defaultStrokeWidth;
        // now, turn to the drawable, and apply corner radius settings
        applyCornerRadiusTo ( drawable, cornerRadius, topLeft, topRight, bottomLeft, bottomRight );
        // apply the stroke, if the relevant settings were fetched above
        if ( drawable != null && params.strokeEnabled && strokeWidth > 0 && strokeColor != null ) {
            // A ColorStateList stroke is supported from Lollipop; older versions get only the
            // default color, so state-dependent stroke colors are lost there.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                drawable.setStroke (
                        strokeWidth,
                        strokeColor != null ? strokeColor : new ColorStateList ( new int[][]{ new int[0] }, new int[]{
                                Color.BLACK } )
                );
            } else {
                drawable.setStroke (
                        strokeWidth,
                        strokeColor != null
                                ? strokeColor.getDefaultColor ()
                                : Color.BLACK
                );
            }
        }

        // if the view background (drawable) is defined, apply
        if ( drawable != null ) {
            // clearPadding runs before setBackgroundKeepPadding, which then keeps the zero
            // padding.
            if ( params.clearPadding ) {
                view.setPadding ( 0, 0, 0, 0 );
            }
            if ( params.insetPadding ) {
                final int insetVertical = context.getResources ().getDimensionPixelOffset ( R.dimen
                        .button_insets_vertical );
                final int insetHorizontal = context.getResources ().getDimensionPixelOffset ( R.dimen
                        .button_insets_horizontal );
                // The inset shrinks the painted area but leaves the view's padding unchanged.
                setBackgroundKeepPadding (
                        view,
                        new InsetDrawable ( drawable, insetHorizontal, insetVertical, insetHorizontal, insetVertical )
                );
            } else {
                setBackgroundKeepPadding ( view, drawable );
            }
        }

        // if the view is tintable, apply the additional styling data
        if ( builtVg != null ) {
            builtVg.setBackgroundTint ( params.backgroundColor );
            // when auto-tinting, the drawable tint falls back to the top color
            if ( params.autoTint && params.drawableTint == null ) {
                // This assignment also changes the caller's params.
                params.drawableTint = params.topColor;
            }
            builtVg.setDrawableTint ( params.drawableTint );
            // only apply the top color if the view doesn't have its own
            if ( params.autoTint && ! builtVg.isTintable () ) {
                builtVg.setTopColor ( params.topColor );
            }
        }
    }

    /**
     * Applies corner radius only at specified corners.
     *
     * @param view the view for which the drawable is defined.
     * @param radius the radius size in device pixels.
     * @param topLeft false to remove the top-left corner.
     * @param topRight false to remove the top-right corner.
     * @param bottomRight false to remove the bottom-right corner.
     * @param bottomLeft false to remove the bottom-left corner.
     */
    public static void applyCornerRadius ( final View view,
                                           final float radius,
                                           final boolean topLeft,
                                           final boolean topRight,
                                           final boolean bottomLeft,
                                           final boolean bottomRight ) {
        // Does nothing to the shape unless the background is a GradientDrawable, possibly wrapped.
        final Drawable drawable = view.getBackground ();
        applyCornerRadiusTo ( drawable, radius, topLeft, topRight, bottomLeft, bottomRight );
        // Setting the same drawable again lets the view pick up the changed corners.
        view.setBackground ( drawable );
    }

    /** Applies radius corners to the specified drawable. */
    @SuppressLint ( "RestrictedApi" )
    private static void applyCornerRadiusTo ( final Drawable input,
                                              final float radius,
                                              final boolean topLeft,
                                              final boolean topRight,
                                              final boolean bottomLeft,
                                              final boolean bottomRight ) {
        Drawable drawable = input;
        // Walks through any depth of wrappers down to the innermost drawable.
        while ( drawable != null ) {
            // unwrap wrapper drawables to reach the actual drawable
            if ( drawable instanceof DrawableWrapper ) {
                drawable = ( ( DrawableWrapper ) drawable ).getWrappedDrawable ();
                continue;
            }
            if ( drawable instanceof android.support.v4.graphics.drawable.DrawableWrapper ) {
                drawable = ( ( android.support.v4.graphics.drawable.DrawableWrapper ) drawable ).getWrappedDrawable ();
                continue;
            }
            // check if the current drawable is a gradient drawable
            if ( drawable instanceof GradientDrawable ) {
                ( ( GradientDrawable ) drawable ).setCornerRadii ( new float[]{
                        topLeft ? radius : 0, topLeft ? radius : 0,
                        topRight ? radius : 0, topRight ? radius : 0,
                        bottomRight ? radius : 0, bottomRight ? radius : 0,
                        bottomLeft ? radius : 0, bottomLeft ? radius : 0
                } );
            }
            // break the loop
            return;
        }
    }

    /**
     * Checks if a text color is different from the default.
     */
    @SuppressWarnings ( "NonBooleanMethodNameMayNotStartWithQuestion" )
    public static boolean hasNonDefaultTextColor ( final TextView view ) {
        final ColorStateList textColor = view.getTextColors ();
        final ColorStateList defaultColor = ResourceUtils.getDefaultTextColor ( view.getContext () );
        if ( textColor != null ) {
            // A color counts as non-default when either the stateful flag or the default color
            // differs from the theme default.
            return
                    textColor.isStateful () != defaultColor.isStateful () ||
                    textColor.getDefaultColor () != defaultColor.getDefaultColor ();
        }
        // A null text color list is treated as non-default.
        return true;
    }

    /**
     * Begins a delayed transition on the parent of the target, then shows or hides
     * the target view.
     *
     * @param visible true to show the view, false to hide it.
     * @param transition the animation to run during the change in visibility.
     */
    public static void setVisibleWithTransition ( final View target, final boolean visible,
                                                  final Transition transition ) {
        // The target must already have a ViewGroup parent, otherwise the cast or the transition
        // call fails.
        final ViewGroup parent = (ViewGroup) target.getParent ();
        TransitionManager.beginDelayedTransition ( parent, transition );
        // Visibility changes only after the transition is registered, so the parent animates the
        // change.
        target.setVisibility ( visible ? View.VISIBLE : View.GONE );
    }

    /**
     * Sets the text but also animates the layout bounds of the text view (only the size changes;
     * horizontal/vertical expansion is handled based on the view layout parameters).
     * <p>
     * This method does not animate the text directly and the resultant animation may not be appropriate in all cases.
     * For an alternative method, see {@link #setTextFading(TextView, CharSequence)}
     */
    public static void setTextAnimated ( final TextView textView, final CharSequence text ) {
        animateTextChange ( textView, text, 200L, false, null );
    }

    /**
     * Fades out the view, changes the text, and then fades the view back in.
     * This is an alternative to {@link #setTextAnimated(TextView, CharSequence)}.
     */
    public static void setTextFading ( final TextView textView, final CharSequence text ) {
        animateTextChange ( textView, text, 200L, true, null );
    }

    /** Handles the work behind the scenes of {@link #setTextAnimated(TextView, CharSequence)}. */
    private static void animateTextChange ( final TextView textView,
                                            final CharSequence text,
                                            final long duration,
                                            final boolean fade,
                                            final Runnable endAction ) {
        // Earlier animations are cancelled first so that their end actions cannot overwrite the
        // new text.
        cancelAnimations ( textView );
        // When the text is the same, nothing is resized, but an interrupted fade is finished and
        // the end action still runs.
        if ( textView.getText ().equals ( text ) ) {
            if ( fade && textView.getAlpha () < 1 ) {
                AnimationBuilder
                        .create ( textView, AnimationType.ALPHA_IN )
                        .setMode ( AnimationMode.ANIMATE )
                        .start ();
            }
            if ( endAction != null ) {
                endAction.run ();
            }
            return;
        }
        // measure the view with its current text
        final int[] originalSize = measureSize ( textView, ( View ) textView.getParent () );
        final int originalWidth = originalSize[0];
        final int originalHeight = originalSize[1];
        final CharSequence originalText = textView.getText ();
        final int originalLineCount = textView.getLineCount ();
        // take the new size of the view, where a new delta size indicates the view needs to adjust layout
        textView.setText ( text );
        final int newLineCount = textView.getLineCount ();
        final int[] newSize = measureSize ( textView, ( View ) textView.getParent () );
        final int newWidth = newSize[0];
        final int newHeight = newSize[1];
        // The return value is unused, so this call has no effect on the result.
        textView.getMinLines ();
        // restore the original text
        final int deltaLineCount = newLineCount - originalLineCount;
        // Padding the old text with newlines makes it take as many lines as the new text, so the
        // height stays put while the width animates.
        if ( deltaLineCount > 0 ) {
            // add newlines to the original text to match the new line count
            final StringBuilder builder = new StringBuilder ( originalText );
            for ( int i = 0; i < deltaLineCount; i++ ) {
                builder.append ( '\n' );
            }
            textView.setText ( builder.toString () );
        } else {
            textView.setText ( originalText );
        }
        // retry once the view is laid out; the measured values above are not usable yet
        if ( newWidth <= 0 &&
             text != null &&
             text.length () > 0 ) {
            runWhenLaidOut ( textView,
                    () -> animateTextChange ( textView, text, duration, fade, endAction ) );
            return;
        }
        if ( fade ) {
            // The duration is split evenly between fading out and fading back in; 200 ms gives 100
            // ms each.
            final long fadeDuration = duration / 2;
            final AnimationBuilder fadeOut = AnimationBuilder
                    .create ( textView, AnimationType.ALPHA_OUT )
                    .setDuration ( fadeDuration );
            // The view goes invisible at the end of the fade out, since animateViewsOut inverts
            // this flag, so it keeps its space while the text swaps.
            fadeOut.goneWhenDone = true;
            fadeOut.setEndAction ( () -> {
                        // put the new text in place
                        setTextSafely ( textView, text );
                        // fade the view back in
                        AnimationBuilder
                                .create ( textView, AnimationType.ALPHA_IN )
                                .setDuration ( fadeDuration )
                                .setEndAction ( endAction )
                                .start ();
                    } );
            fadeOut.start ();
            return;
        }
        // process the response from the size calculation
        final boolean widthChange = originalWidth != newWidth;
        final boolean heightChange = originalHeight != newHeight;
        final Runnable updateText;
        // Shrinking text is set first so it is never clipped by the larger size. Growing text is
        // set after the animation so it does not overflow while the box is still small.
        if ( originalWidth > newWidth ) {
            // the view shrinks: set the text right away
            setTextSafely ( textView, text );
            updateText = null;
        } else {
            // the view grows: set the text once the size animation is done
            updateText = () -> setTextSafely ( textView, text );
        }
        // compute the text updating action associated with each of the size changes
        final Runnable updateTextWidth = widthChange
                ? updateText
                : null;
        // When the width changes, only the width is animated; the height action is used only for a
        // height-only change.
        final Runnable updateTextHeight = heightChange && ! widthChange
                ? updateText
                : null;
        // without any size change, just set the text
        if ( ! widthChange && ! heightChange ) {
            // With no size change updateText is either null or sets the same text again, so
            // running it has no visible effect.
            setTextSafely ( textView, text );
            if ( updateText != null ) {
                updateText.run ();
            }
        }
        if ( widthChange ) {
            // if the width has changed, then animate the width
            animateSize ( textView, originalWidth, newWidth, 1, AnimationMode.ANIMATE, duration, false, false, null, updateTextWidth );
        } else if ( heightChange ) {
            // if the height has changed, then animate the height
            animateSize ( textView, originalHeight, newHeight, 0, AnimationMode.ANIMATE, duration, false, false, null, updateTextHeight );
        }
    }

    /**
     * Sets the text of a text view, keeping spannable text spannable. The text is set right away
     * when called on the main thread, and again once posted to the view.
     */
    private static void setTextSafely ( final TextView textView, final CharSequence finalText ) {
        final Runnable update = () -> {
                if ( finalText instanceof Spannable ) {
                    // for spannables, keep the spannable buffer type
                    textView.setText ( finalText, TextView.BufferType.SPANNABLE );
                } else {
                    // for plain text, choose the simpler option
                    textView.setText ( finalText, TextView.BufferType.NORMAL );
                }
            };
        // On the main thread the text changes right away; the post sets it once more after pending
        // work, so the final text holds even against a late overwrite.
        if ( Looper.myLooper () == Looper.getMainLooper () ) {
            // update the text now if this is the main thread
            update.run ();
        }
        textView.post ( update );
    }

    /**
     * Animates the height or width of a view using a conventional {@link Animation}.
     *
     * @param target the view whose size is to be animated.
     * @param originalSize the height (or width) at the beginning of the animation.
     * @param finalSize the height (or width) at the end of the animation.
     * @param axis 0 for height animations, and 1 for width animations.
     * @param mode the mode for the animation (i.e. whether or not it is actually animated).
     * @param duration the duration of animation.
     * @param animateChildren true to fade the children out before resizing and back in after.
     * @param goneWhenDone true to make the view
     * {@link View#GONE} when it ends up with no size,
     * or false to make it {@link View#INVISIBLE INVISIBLE}.
     * @param interpolator describes how to perform the resize. Can be
     * null, in which case the
     * default strategy is used.
     * @param endAction optional action to perform when done, ignored
     * if null.
     */
    private static void animateSize ( final View target,
                                      final int originalSize,
                                      final int finalSize,
                                      final int axis,
                                      final AnimationMode mode,
                                      final long duration,
                                      boolean animateChildren,
                                      final boolean goneWhenDone,
                                      final TimeInterpolator interpolator,
                                      final Runnable endAction ) {
        // The original layout param (which may be WRAP_CONTENT or MATCH_PARENT) is saved so it can
        // be put back once the animation ends.
        final int originalHeight = axis == 0
                ? target.getLayoutParams ().height
                : target.getLayoutParams ().width;
        final int deltaY = finalSize - originalSize;
        // The flag works in reverse: goneWhenDone true gives INVISIBLE and false gives GONE, the
        // opposite of the javadoc.
        final int hideVisibility = goneWhenDone ? View.INVISIBLE : View.GONE;
        switch ( mode ) {
            case INSTANT:
                // set the final state to be the actual state
                if ( finalSize > 0 ) {
                    target.setVisibility ( View.VISIBLE );
                } else {
                    target.setVisibility ( hideVisibility );
                }
                // run the cleanup task
                if ( endAction != null ) {
                    endAction.run ();
                }
                return;
            case ANIMATE:
                break;
            default:
                return;
        }
        // when children are animated, each of their fades takes a tenth of the
        // duration and the resize takes the rest
        final long durationSingle = animateChildren ? duration / 10 : 0;
        final long durationAnimation = duration - 2 * durationSingle;
        // detect if children can be animated
        final View[] children;
        if ( animateChildren ) {
            // Children can be faded only for a ViewGroup that has children; otherwise the flag is
            // dropped and the resize uses the full duration.
            if ( ! ( target instanceof ViewGroup ) ||
                 ( ( ViewGroup ) target ).getChildCount () <= 0 ) {
                children = new View[0];
                animateChildren = false;
            } else {
                final ViewGroup asGroup = ( ViewGroup ) target;
                children = new View[asGroup.getChildCount ()];
                for ( int i = 0; i < asGroup.getChildCount (); i++ ) {
                    children[i] = asGroup.getChildAt ( i );
                }
            }
        } else {
            children = new View[0];
        }
        // fade the children back in at the end
        final Runnable endAnimation;
        // Children fade back in after the resize, and the caller's end action runs after that.
        if ( animateChildren ) {
            endAnimation = () -> {
                    animateViewsIn ( mode,
                            durationSingle,
                            null,
                            endAction,
                            children );
                };
        } else {
            endAnimation = endAction;
        }
        final Runnable animationStarter = () -> animateDimension ( originalSize, axis, target,
                        finalSize, hideVisibility, originalHeight, endAnimation, deltaY,
                        children, durationAnimation, interpolator );
        if ( animateChildren ) {
            // fade the children out first, then run the resize animation
            animateViewsOut ( mode,
                    durationSingle,
                    goneWhenDone,
                    null,
                    animationStarter,
                    children );
        } else {
            animationStarter.run ();
        }
    } // animateSize

    /**
     * Performs the grunt work behind {@link #animateSize(View, int, int, int, AnimationMode, long, boolean,
     * boolean, TimeInterpolator, Runnable)}.
     */
    static final void animateDimension ( final int originalSize,
                                 final int axis,
                                 final View target,
                                 final int finalSize,
                                 final int hideVisibility,
                                 final int originalHeight,
                                 final Runnable endAction,
                                 final int deltaY,
                                 final View[] children,
                                 long durationAnimation,
                                 final TimeInterpolator interpolator ) {
        final Animation animation;
        // set the initial visibility and dimension
        final int height = Math.max ( 1, originalSize );
        if ( axis == 0 ) {
            target.getLayoutParams ().height = height;
        } else {
            target.getLayoutParams ().width = height;
        }
        // The view is made visible even when growing from 0, so the animation is seen.
        target.setVisibility ( View.VISIBLE );
        // create the animation to be applied
        animation = new Animation () {

            private boolean pending = true;

            @Override
            protected void applyTransformation ( final float interpolatedTime,
                                                 final Transformation unused ) {
                // The final frame is done once, posted so that layout params are not changed
                // inside the drawing pass.
                if ( Float.compare ( interpolatedTime, 1f ) == 0 ) {
                    // run the end of the animation only once
                    if ( pending ) {
                        pending = false;
                        target.post ( () -> {
                            // hide the view if it ends up without size
                            if ( finalSize <= 0 ) {
                                target.setVisibility ( hideVisibility );
                            }
                            // restore the original layout size
                            if ( axis == 0 ) {
                                // The saved layout param (often WRAP_CONTENT) is restored rather
                                // than left at the animated pixel size.
                                target.getLayoutParams ().height = originalHeight;
                            } else {
                                target.getLayoutParams ().width = originalHeight;
                            }
                            // run the cleanup task
                            if ( endAction != null ) {
                                endAction.run ();
                            }
                        } );
                    }
                } else {
                    // the animation is in progress, so set the animated value
                    // (never set anything less than 1)
                    final int newHeight = Math.max ( 1, ( ( int ) ( originalSize + deltaY * interpolatedTime ) ) );
                    if ( axis == 0 ) {
                        target.getLayoutParams ().height = newHeight;
                        // Only the height path reassigns the layout params; the width path relies
                        // on requestLayout alone.
                        target.setLayoutParams ( target.getLayoutParams () );
                    } else {
                        target.getLayoutParams ().width = newHeight;
                    }
                }
                target.requestLayout ();
            }

            @Override
            public void cancel () {
                // Cancelling brings the layout param back and snaps the children to full alpha, so
                // no half-faded state is left behind.
                super.cancel ();
                target.setAnimation ( null );
                if ( axis == 0 ) {
                    target.getLayoutParams ().height = originalHeight;
                } else {
                    target.getLayoutParams ().width = originalHeight;
                }
                // snap the children to the final value
                for ( final View view : children ) {
                    AnimationBuilder.create ( view, AnimationType.ALPHA_IN )
                            .setMode ( AnimationMode.INSTANT )
                            .start ();
                }
                target.requestLayout ();
                // A view that started with no size is hidden again when it is cancelled.
                if ( originalSize == 0 ) {
                    target.setVisibility ( hideVisibility );
                }
            }

            @Override
            public boolean willChangeBounds () {
                // Tells the framework that this animation changes the view's bounds, so layout
                // stays in step.
                return true;
            }
        };
        // set the duration of the animation
        animation.setDuration ( durationAnimation );
        // set the custom interpolator if defined
        if ( interpolator != null ) {
            // The TimeInterpolator is adapted to the older android.view.animation Interpolator
            // type.
            animation.setInterpolator ( interpolator::getInterpolation );
        }
        // start the animation
        target.startAnimation ( animation );
    } // animateDimension

    /**
     * Cancels all animations in progress on the view and on its first child.
     *
     * @param target the view whose animations must be cleared
     */
    public static void cancelAnimations ( final View target ) {
        // cancel the animation
        AnimatorManager.cancelAnimations ( target );
        if ( target.getAnimation () != null ) {
            target.getAnimation ().cancel ();
        }
        target.animate ().cancel ();
        // attempt to remove child animations if this is a view group
        try {
            // Only view groups have children; any other view throws ClassCastException here, which
            // is caught on purpose.
            final ViewGroup group = ( ViewGroup ) target;
            final View child = group.getChildAt ( 0 );
            if ( child != null ) {
                child.animate ().cancel ();
                // This reads index 0 of the same group again, so it gets the same first child, not
                // a grandchild.
                final View grandChild = group.getChildAt ( 0 );
                if ( grandChild != null ) {
                    grandChild.animate ().cancel ();
                }
            }
        } catch ( final ClassCastException ignored ) {
        }
    }

    /**
     * Measures the height of the specified target view, for its current
     * width and contents.
     *
     * @param target the view whose measured height is needed
     * @param reference a reference view for whom measured width and
     * height are relevant
     * @return the measured height of the view.
     */
    public static int measureHeight ( final View target,
                                      final View reference ) {
        final int[] finalSize = measureSize ( target, reference );
        return finalSize[1];
    }

    /**
     * Measures the width of the specified target view, for its current
     * content.
     *
     * @param target the view whose measured width is needed
     * @param reference a reference view for whom measured width and
     * height are relevant
     * @return the measured width of the view.
     */
    public static int measureWidth ( final View target,
                                     final View reference ) {
        final int finalSize[] = measureSize ( target, reference );
        return finalSize[0];
    }

    /**
     * Performs the grunt work behind measuring the size of a view,
     * given the desired size of a particular view.
     *
     * @param target target view whose size is to be measured.
     * @param reference view with the desired size.
     * @return the measured size in a two-element array;
     * {@code finalSize[0]} is the width of the resulting view,
     * and {@code finalSize[1]} is the height; the individual
     * sizes may be zero.
     */
    private static int[] measureSize ( final View target, final View reference ) {
        int referenceHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        int referenceWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        // determine the relative size specification of the reference
        if ( reference != null ) {
            // A reference not attached to a parent is read as is, without remeasuring.
            final View parent = ( View ) reference.getParent ();
            // ensure that the reference view is measured
            if ( parent != null &&
                 ( reference.getWidth () == 0 ||
                   reference.getHeight () == 0 ) ) {
                // A reference with zero size is first measured at exactly its parent's size, so
                // later values are not zero.
                reference.measure (
                        MeasureSpec.makeMeasureSpec ( parent.getWidth (), MeasureSpec.EXACTLY ),
                        MeasureSpec
                                .makeMeasureSpec ( parent.getHeight (), MeasureSpec.EXACTLY )
                );
            }
            // determine the dimension
            referenceHeight = reference.getMeasuredHeight () - reference.getPaddingBottom () -
                              reference.getPaddingTop ();
            // A WRAP_CONTENT reference yields the sentinel instead of a pixel size, which later
            // selects UNSPECIFIED or EXACTLY with the target's own size.
            if ( reference.getLayoutParams ().height == ViewGroup.LayoutParams.WRAP_CONTENT ) {
                referenceHeight = reference.getLayoutParams ().height;
            }
            referenceWidth = reference.getMeasuredWidth () - reference.getPaddingLeft () -
                             reference.getPaddingRight ();
            if ( reference.getLayoutParams ().width == ViewGroup.LayoutParams.WRAP_CONTENT ) {
                referenceWidth = reference.getLayoutParams ().width;
            }
        }
        // using the reference size, compute the maximum size bounds
        // for the particular target
        final int targetHeight;
        final int targetDesiredHeight = target.getLayoutParams ().height;
        final int heightMeasureSpecMode;
        switch ( targetDesiredHeight ) {
            case ViewGroup.LayoutParams.WRAP_CONTENT:
                if ( referenceHeight == ViewGroup.LayoutParams.WRAP_CONTENT ) {
                    heightMeasureSpecMode = MeasureSpec.UNSPECIFIED;
                } else {
                    // Wrapped content is measured no larger than the reference's content area.
                    heightMeasureSpecMode = MeasureSpec.AT_MOST;
                }
                targetHeight = referenceHeight;
                break;
            case ViewGroup.LayoutParams.MATCH_PARENT:
                heightMeasureSpecMode = MeasureSpec.EXACTLY;
                targetHeight = referenceHeight;
                break;
            default:
                // A negative reference (WRAP_CONTENT) means no bound, so the fixed size is used as
                // is; otherwise it is clamped, for example min(500, 300) = 300.
                if ( referenceHeight < 0 ) {
                    heightMeasureSpecMode = MeasureSpec.EXACTLY;
                    targetHeight = targetDesiredHeight;
                } else {
                    heightMeasureSpecMode = MeasureSpec.EXACTLY;
                    targetHeight = Math.min ( targetDesiredHeight, referenceHeight );
                }
                break;
        }
        // largely the same procedure as above, but for width
        final int targetWidth;
        final int targetDesiredWidth = target.getLayoutParams ().width;
        final int widthMeasureSpecMode;
        switch ( targetDesiredWidth ) {
            case ViewGroup.LayoutParams.WRAP_CONTENT:
                if ( referenceWidth == ViewGroup.LayoutParams.WRAP_CONTENT ) {
                    widthMeasureSpecMode = MeasureSpec.UNSPECIFIED;
                } else {
                    widthMeasureSpecMode = MeasureSpec.AT_MOST;
                }
                targetWidth = referenceWidth;
                break;
            case ViewGroup.LayoutParams.MATCH_PARENT:
                widthMeasureSpecMode = MeasureSpec.EXACTLY;
                targetWidth = referenceWidth;
                break;
            default:
                if ( referenceWidth < 0 ) {
                    widthMeasureSpecMode = MeasureSpec.EXACTLY;
                    targetWidth = targetDesiredWidth;
                } else {
                    widthMeasureSpecMode = MeasureSpec.EXACTLY;
                    targetWidth = Math.min ( targetDesiredWidth, referenceWidth );
                }
                break;
        }
        // attempt to measure the target view at its maximum size
        target.measure (
                MeasureSpec.makeMeasureSpec ( Math.max ( 0, targetWidth ), widthMeasureSpecMode ),
                MeasureSpec.makeMeasureSpec ( Math.max ( 0, targetHeight ), heightMeasureSpecMode )
        );
        // fall back to the current size of the view when it measures to zero
        int finalWidth = target.getMeasuredWidth ();
        // A zero measured size falls back to the current laid-out size, which may also be 0.
        if ( finalWidth == 0 ) {
            finalWidth = target.getWidth ();
        }
        int finalHeight = target.getMeasuredHeight ();
        if ( finalHeight == 0 ) {
            finalHeight = target.getHeight ();
        }
        return new int[]{ finalWidth, finalHeight };
    }

    /**
     * Animates a list of views into existence using one of the two
     * animation schemes defined by {@link AnimationMode}.
     * Optionally, a clean up action may be defined.
     *
     * @param mode the mode for the animation; how the animation works
     * within the block will depend on this value.
     * @param duration the duration of fade-in animation, which is
     * relevant in ${@link AnimationMode#ANIMATE}.
     * @param interpolator describes how to perform the fade-in.
     * Can be null, in which case the
     * default strategy is used.
     * @param endAction optional action to perform at end.
     * @param views the variable length argument for views to fade.
     */
    @SuppressWarnings ( "Convert2streamapi" )
    private static void animateViewsIn ( final AnimationMode mode,
                                         final long duration,
                                         final TimeInterpolator interpolator,
                                         @Nullable final Runnable endAction,
                                         final View... views ) {
        // With no views, the end action still runs, so chained callers continue.
        if ( views.length == 0 ) {
            // if there was nothing given to animate, run the end action anyway
            if ( endAction != null ) {
                endAction.run ();
            }
            return;
        }
        switch ( mode ) {
            case INSTANT:
                // set the final state to be the actual state
                for ( final View view : views ) {
                    view.setAlpha ( 1 );
                    view.setVisibility ( View.VISIBLE );
                }
                // run the cleanup task
                if ( endAction != null ) {
                    endAction.run ();
                }
                return;
            case ANIMATE:
                break;
            default:
                return;
        }
        // set the final visibility of the views
        for ( final View view : views ) {
            view.setVisibility ( View.VISIBLE );
        }
        // create a set of animation that interpolates alpha
        // towards 1 for all views
        final AnimatorSet set = new AnimatorSet ();
        set.setDuration ( duration );
        set.setInterpolator ( interpolator == null ? new DecelerateInterpolator () : interpolator );
        set.addListener ( new AnimatorListenerAdapter () {
            @Override
            public void onAnimationCancel ( final Animator animation ) {
                // The end action runs only on end and not on cancel; since the framework also
                // calls end after cancel, the listener is removed here to skip it.
                set.removeListener ( this );
            }

            @Override
            public void onAnimationEnd ( final Animator animation ) {
                set.removeListener ( this );
                // run the cleanup task
                if ( endAction != null ) {
                    endAction.run ();
                }
            }
        } );
        final Collection<Animator> animations = Lists.newArrayList ();
        for ( final View view : views ) {
            // Each view fades from its current alpha, so an interrupted fade picks up where it
            // stopped.
            final ObjectAnimator alpha = AnimatorManager.animateProperty ( view, AnimatorManager.AnimatedProperty.ALPHA, view.getAlpha (), 1 );
            alpha.addListener ( new AnimatorListenerAdapter () {
                @Override
                public void onAnimationCancel ( final Animator unused ) {
                    // A cancelled fade in snaps the view to full alpha.
                    view.setAlpha ( 1 );
                    alpha.removeListener ( this );
                }

                @Override
                public void onAnimationEnd ( final Animator unused ) {
                    alpha.removeListener ( this );
                }
            } );
            animations.add ( alpha );
        }
        set.playTogether ( animations );
        set.start ();
    }

    /**
     * Animates a list of views out of existence using one of the two
     * animation schemes defined by {@link AnimationMode}.
     * Optionally, a clean up action may be defined.
     * @param mode the mode for the animation; how the animation works
     * within the block will depend on this value.
     * @param duration the duration of fade-out animation, which is
     * relevant in ${@link AnimationMode#ANIMATE}.
     * @param goneWhenDone true to make the view {@link View#GONE}
     * when the animation completes, or false to set the view to
     * {@link View#INVISIBLE}.
     * @param interpolator describes how to perform the fade-out.
     * Can be null, in which case the
     * default strategy is used.
     * @param endAction optional action to perform at end.
     * @param views the variable length argument for views to fade.
     */
    @SuppressWarnings ( "Convert2streamapi" )
    private static void animateViewsOut ( final AnimationMode mode,
                                          final long duration,
                                          final boolean goneWhenDone,
                                          final TimeInterpolator interpolator,
                                          final Runnable endAction,
                                          final View... views ) {
        if ( views.length == 0 ) {
            // if there was nothing given to animate, run the end action anyway
            if ( endAction != null ) {
                endAction.run ();
            }
            return;
        }
        // The flag works in reverse here too: goneWhenDone true gives INVISIBLE.
        final int hideVisibility = goneWhenDone ? View.INVISIBLE : View.GONE;
        switch ( mode ) {
            case INSTANT:
                // set the final state to be the actual state
                for ( final View view : views ) {
                    // INSTANT mode hides the views at once and runs the end action without
                    // animating.
                    view.setAlpha ( 0 );
                    view.setVisibility ( hideVisibility );
                }
                // run the cleanup task
                if ( endAction != null ) {
                    endAction.run ();
                }
                return;
            case ANIMATE:
                break;
            default:
                return;
        }
        // create a set of animation that interpolates alpha
        // towards 0 for all views
        final AnimatorSet set = new AnimatorSet ();
        set.setDuration ( duration );
        set.setInterpolator ( interpolator == null ? new DecelerateInterpolator () : interpolator );
        set.addListener ( new AnimatorListenerAdapter () {
            @Override
            public void onAnimationCancel ( final Animator animation ) {
                set.removeListener ( this );
            }

            @Override
            public void onAnimationEnd ( final Animator animation ) {
                set.removeListener ( this );
                // run the cleanup task
                if ( endAction != null ) {
                    endAction.run ();
                }
            }
        } );
        final Collection<Animator> animations = Lists.newArrayList ();
        for ( final View view : views ) {
            final ObjectAnimator alpha = AnimatorManager.animateProperty ( view, AnimatorManager.AnimatedProperty.ALPHA, view.getAlpha (), 0 );
            alpha.addListener ( new AnimatorListenerAdapter () {
                @Override
                public void onAnimationCancel ( final Animator unused ) {
                    alpha.removeListener ( this );
                }

                @Override
                public void onAnimationEnd ( final Animator unused ) {
                    alpha.removeListener ( this );
                    // Each view is hidden when its own fade ends; a cancelled fade leaves it
                    // visible at partial alpha.
                    view.setVisibility ( hideVisibility );
                }
            } );
            animations.add ( alpha );
        }
        set.playTogether ( animations );
        set.start ();
    }

    /** Scales the view up, then back down to its normal size. */
    private static void bounce ( final View view,
                                 final long duration,
                                 final TimeInterpolator interpolator,
                                 final Runnable endAction ) {
        if ( view == null ) {
            if ( endAction != null ) {
                endAction.run ();
            }
            return;
        }
        // The first half scales up to 1.8 times; BounceListener scales it back over the other
        // half.
        final ObjectAnimator animator = AnimatorManager.animateProperties ( view,
                new AnimatorManager.PropertyAnimation ( AnimatorManager.AnimatedProperty.SCALE_X, new float[]{ 1.8f } ),
                new AnimatorManager.PropertyAnimation ( AnimatorManager.AnimatedProperty.SCALE_Y, new float[]{ 1.8f } ) )
                .setDuration ( duration / 2 );
        animator.addListener ( new BounceListener ( view, animator, duration, endAction ) );
        if ( interpolator != null ) {
            animator.setInterpolator ( interpolator );
        }
        animator.start ();
    }

    /**
     * Shrinks the height (axis 0) or width (axis 1) of the view down to zero.
     */
    private static void collapse ( final View view,
                                   final int axis,
                                   final AnimationMode mode,
                                   final long duration,
                                   final boolean goneWhenDone,
                                   final TimeInterpolator interpolator,
                                   final Runnable endAction ) {
        // A detached view cannot be measured against a parent, so it finishes at once.
        if ( view.getParent () == null ) {
            if ( endAction != null ) {
                endAction.run ();
            }
            return;
        }
        // An already gone view has nothing to collapse.
        if ( view.getVisibility () == View.GONE ) {
            if ( endAction != null ) {
                endAction.run ();
            }
            return;
        }
        final int currentSize;
        if ( axis == 0 ) {
            // A zero height usually means the view is not laid out yet, so it is measured instead.
            // Cancelling comes first there, since a running animation could change the measured
            // size.
            if ( view.getHeight () == 0 ) {
                cancelAnimations ( view );
                currentSize = measureSize ( view, ( View ) view.getParent () )[1];
            } else {
                // The size is read before cancelling, so the collapse starts from the
                // mid-animation size rather than a restored one.
                currentSize = view.getHeight ();
                cancelAnimations ( view );
            }
        } else if ( view.getWidth () == 0 ) {
            cancelAnimations ( view );
            currentSize = measureSize ( view, ( View ) view.getParent () )[0];
        } else {
            currentSize = view.getWidth ();
            cancelAnimations ( view );
        }
        animateSize ( view, currentSize, 0, axis, mode, duration, false, goneWhenDone, interpolator, endAction );
    }

    /**
     * Grows the height (axis 0) or width (axis 1) of the view from its current size up to its measured size.
     */
    private static void expand ( final View view,
                                 final int axis,
                                 final AnimationMode mode,
                                 final long duration,
                                 final boolean animateChildren,
                                 final TimeInterpolator interpolator,
                                 final Runnable endAction ) {
        if ( view.getParent () == null ) {
            if ( endAction != null ) {
                endAction.run ();
            }
            return;
        }
        final int startSize;
        final int endSize;
        if ( axis == 0 ) {
            // A gone view grows from 0 regardless of any stale laid-out size.
            startSize = view.getVisibility () != View.GONE ? view.getHeight () : 0;
            cancelAnimations ( view );
            endSize = measureSize ( view, ( View ) view.getParent () )[1];
        } else {
            startSize = view.getVisibility () == View.GONE ? 0 : view.getWidth ();
            cancelAnimations ( view );
            endSize = measureSize ( view, ( View ) view.getParent () )[0];
        }
        animateSize ( view, startSize, endSize, axis, mode, duration, animateChildren, false, interpolator, endAction );
    }

    /** Shows the view and moves it back to no horizontal translation. */
    private static void slideBackHorizontally ( final View view,
                                                final AnimationMode mode,
                                                final long duration,
                                                final TimeInterpolator interpolator,
                                                final Runnable endAction ) {
        if ( view == null ) {
            if ( endAction != null ) {
                endAction.run ();
            }
            return;
        }
        switch ( mode ) {
            case INSTANT:
                view.setTranslationX ( 0 );
                view.setVisibility ( View.VISIBLE );
                if ( endAction != null ) {
                    endAction.run ();
                }
                break;
            case ANIMATE:
                view.setVisibility ( View.VISIBLE );
                final ObjectAnimator animator = AnimatorManager.animateProperty ( view,
                        AnimatorManager.AnimatedProperty.TRANSLATION_X, view.getTranslationX (), 0 )
                        .setDuration ( duration );
                animator.setInterpolator ( interpolator == null ? new DecelerateInterpolator () : interpolator );
                animator.addListener ( new TranslationXListener ( animator, endAction ) );
                animator.start ();
                break;
            default:
                break;
        }
    }

    /** Shows the view and moves it back to no vertical translation. */
    private static void slideBackVertically ( final View view,
                                              final AnimationMode mode,
                                              final long duration,
                                              final TimeInterpolator interpolator,
                                              final Runnable endAction ) {
        if ( view == null ) {
            if ( endAction != null ) {
                endAction.run ();
            }
            return;
        }
        switch ( mode ) {
            case INSTANT:
                view.setTranslationY ( 0 );
                view.setVisibility ( View.VISIBLE );
                if ( endAction != null ) {
                    endAction.run ();
                }
                break;
            case ANIMATE:
                view.setVisibility ( View.VISIBLE );
                final ObjectAnimator animator = AnimatorManager.animateProperty ( view,
                        AnimatorManager.AnimatedProperty.TRANSLATION_Y, view.getTranslationY (), 0 )
                        .setDuration ( duration );
                animator.setInterpolator ( interpolator == null ? new DecelerateInterpolator () : interpolator );
                animator.addListener ( new TranslationYListener ( animator, endAction ) );
                animator.start ();
                break;
            default:
                break;
        }
    }

    /**
     * Moves the view vertically by its own measured height, downwards for a direction of 1
     * and upwards for -1, then hides it.
     */
    private static void slideAwayVertically ( final View view,
                                              final AnimationMode mode,
                                              final long duration,
                                              final boolean goneWhenDone,
                                              final int direction,
                                              final TimeInterpolator interpolator,
                                              final Runnable endAction ) {
        if ( view == null ) {
            if ( endAction != null ) {
                endAction.run ();
            }
            return;
        }
        final int hideVisibility = goneWhenDone ? View.INVISIBLE : View.GONE;
        cancelAnimations ( view );
        // The distance is measured height times direction, so 1 moves down and -1 moves up by a
        // full view height.
        final int distance = direction * measureSize ( view, ( View ) view.getParent () )[1];
        switch ( mode ) {
            case INSTANT:
                view.setTranslationY ( distance );
                view.setVisibility ( hideVisibility );
                if ( endAction != null ) {
                    endAction.run ();
                }
                break;
            case ANIMATE:
                final ObjectAnimator animator = AnimatorManager.animateProperty ( view,
                        AnimatorManager.AnimatedProperty.TRANSLATION_Y, view.getTranslationY (), distance )
                        .setDuration ( duration );
                animator.setInterpolator ( interpolator == null ? new DecelerateInterpolator () : interpolator );
                animator.addListener ( new TranslationYHideListener ( animator, view, hideVisibility, endAction ) );
                animator.start ();
                break;
            default:
                break;
        }
    }

    /**
     * Moves the view horizontally by its own measured width, to the right for a direction of 1
     * and to the left for -1, then hides it.
     */
    private static void slideAwayHorizontally ( final View view,
                                                final AnimationMode mode,
                                                final long duration,
                                                final boolean goneWhenDone,
                                                final int direction,
                                                final TimeInterpolator interpolator,
                                                final Runnable endAction ) {
        if ( view == null ) {
            if ( endAction != null ) {
                endAction.run ();
            }
            return;
        }
        final int hideVisibility = goneWhenDone ? View.INVISIBLE : View.GONE;
        cancelAnimations ( view );
        // The distance is measured width times direction, so 1 moves right and -1 moves left by a
        // full view width.
        final int distance = direction * measureSize ( view, ( View ) view.getParent () )[0];
        switch ( mode ) {
            case INSTANT:
                view.setTranslationX ( distance );
                view.setVisibility ( hideVisibility );
                if ( endAction != null ) {
                    endAction.run ();
                }
                break;
            case ANIMATE:
                final ObjectAnimator animator = AnimatorManager.animateProperty ( view,
                        AnimatorManager.AnimatedProperty.TRANSLATION_X, view.getTranslationX (), distance )
                        .setDuration ( duration );
                animator.setInterpolator ( interpolator == null ? new DecelerateInterpolator () : interpolator );
                animator.addListener ( new TranslationXHideListener ( animator, view, hideVisibility, endAction ) );
                animator.start ();
                break;
            default:
                break;
        }
    }

    /**
     * Configures and starts an animation of a given {@link AnimationType} on a view.
     */
    public static final class AnimationBuilder {
        public boolean          goneWhenDone;
        public boolean          waitForLayout;
        public long             delay;
        public TimeInterpolator interpolator;
        public Runnable         endAction;
        /**
         * Defaults to 200 ms of ANIMATE with no delay.
         */
        public long             duration = 200L;
        public AnimationMode    mode     = AnimationMode.ANIMATE;
        private final View          target;
        private final AnimationType type;

        private AnimationBuilder ( final View target, final AnimationType type ) {
            this.target = target;
            this.type = type;
        }

        public static AnimationBuilder create ( final View view, final AnimationType type ) {
            return new AnimationBuilder ( view, type );
        }

        public final AnimationBuilder setMode ( final AnimationMode mode ) {
            this.mode = mode;
            return this;
        }

        public final AnimationBuilder setDuration ( final long duration ) {
            this.duration = duration;
            return this;
        }

        public final AnimationBuilder setInterpolator ( final TimeInterpolator interpolator ) {
            this.interpolator = interpolator;
            return this;
        }

        /** Delays the start of the animation by 800 milliseconds. */
        public final AnimationBuilder delayed () {
            delay = 800L;
            return this;
        }

        public final AnimationBuilder setEndAction ( final Runnable endAction ) {
            this.endAction = endAction;
            return this;
        }

        public final void start () {
            if ( waitForLayout ) {
                // Waits for the next layout pass before the delay begins, so the delay is counted
                // from layout.
                runWhenLaidOut ( target, () -> startAfterDelay () );
                return;
            }
            startAfterDelay ();
        }

        private void startAfterDelay () {
            if ( delay <= 0L ) {
                animate ();
                return;
            }
            target.postDelayed ( () -> animate (), delay );
        }

        private void animate () {
            final View[] views;
            // A null target becomes an empty view list for the fades; the other types receive null
            // and handle it themselves, and collapse and expand would fail on it.
            if ( target == null ) {
                views = new View[0];
            } else {
                views = new View[]{ target };
            }
            switch ( type ) {
                case ALPHA_IN:
                    animateViewsIn ( mode, duration, interpolator, endAction, views );
                    return;
                case ALPHA_OUT:
                    animateViewsOut ( mode, duration, goneWhenDone, interpolator, endAction, views );
                    return;
                case BOUNCE:
                    bounce ( target, duration, interpolator, endAction );
                    return;
                case COLLAPSE_HEIGHT:
                    collapse ( target, 0, mode, duration, goneWhenDone, interpolator, endAction );
                    return;
                case COLLAPSE_WIDTH:
                    collapse ( target, 1, mode, duration, goneWhenDone, interpolator, endAction );
                    return;
                case EXPAND_HEIGHT:
                    expand ( target, 0, mode, duration, false, interpolator, endAction );
                    return;
                case EXPAND_WIDTH:
                    expand ( target, 1, mode, duration, false, interpolator, endAction );
                    return;
                case EXPAND_WIDTH_NO_CONTENT:
                    expand ( target, 1, mode, duration, true, interpolator, endAction );
                    return;
                case FROM_SIDE_HORIZONTAL:
                    slideBackHorizontally ( target, mode, duration, interpolator, endAction );
                    return;
                case FROM_SIDE_VERTICAL:
                    slideBackVertically ( target, mode, duration, interpolator, endAction );
                    return;
                case TO_THE_BOTTOM:
                    slideAwayVertically ( target, mode, duration, goneWhenDone, 1, interpolator, endAction );
                    return;
                case TO_THE_LEFT:
                    slideAwayHorizontally ( target, mode, duration, goneWhenDone, -1, interpolator, endAction );
                    return;
                case TO_THE_RIGHT:
                    slideAwayHorizontally ( target, mode, duration, goneWhenDone, 1, interpolator, endAction );
                    return;
                case TO_THE_TOP:
                    slideAwayVertically ( target, mode, duration, goneWhenDone, -1, interpolator, endAction );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Enumerates both the animation modes available to a view.
     */
    public enum AnimationMode {

        /** no animation; just run the final configuration. */
        INSTANT,

        /** standard animation mode. */
        ANIMATE

    }

    public enum AnimationType {

        /** Fades the view in to an alpha of 1. */
        ALPHA_IN,

        /** Fades the view out to an alpha of 0, then hides it. */
        ALPHA_OUT,

        /** Grows the target view, and shrinks it back to its normal size. */
        BOUNCE,

        /** Shrinks the height of the view down to zero. */
        COLLAPSE_HEIGHT,

        /** Shrinks the width of the view down to zero. */
        COLLAPSE_WIDTH,

        /** Expands the height of the view to its measured size. */
        EXPAND_HEIGHT,

        /** Expands the width of the view to its measured size. */
        EXPAND_WIDTH,

        /** Like {@link #EXPAND_WIDTH}, but the children are faded out while the width grows,
         * and faded back in afterwards. */
        EXPAND_WIDTH_NO_CONTENT,

        /** Shows the view and slides it back to no horizontal translation. */
        FROM_SIDE_HORIZONTAL,

        /** Shows the view and slides it back to no vertical translation. */
        FROM_SIDE_VERTICAL,

        /** Slides the view down by its own height, then hides it. */
        TO_THE_BOTTOM,

        /** Slides the view left by its own width, then hides it. */
        TO_THE_LEFT,

        /** Slides the view right by its own width, then hides it. */
        TO_THE_RIGHT,

        /** Slides the view up by its own height, then hides it. */
        TO_THE_TOP

    }

    public enum Direction {

        NORMAL,

        REVERSE

    }
}
