/*
 * An autocomplete text field that records the activity window's system UI visibility when it is
 * built and puts that value back whenever editing ends: on focus loss, on a done or enter action,
 * on release of the back key before the keyboard handles it, and on detach from the window. It
 * registers itself as the framework's editor action listener and forwards each action to a
 * separately stored delegate, so callers cannot bypass the restore step. Drawables given to the
 * compound-drawable and background setters are passed through tint helpers with the stored tint
 * lists before reaching the superclass.
 */
package com.talrerel.osmose.android.util.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;

/**
 * Autocomplete text input with tintable background and compound drawables. Restores the system UI
 * visibility saved at creation when editing ends.
 */
public final class AutocompleteTextInput extends AppCompatAutoCompleteTextView implements TextView.OnEditorActionListener, Tintable {

    /**
     * Delegate that receives editor actions after this view has handled them; null means no
     * delegate is set.
     */
    private TextView.OnEditorActionListener editorActionListener;
    /**
     * Stays null when the context is not an Activity, and then every restore call does nothing.
     */
    private Integer savedSystemUiVisibility;

    /* Tint */
    private ColorStateList backgroundTint;
    private ColorStateList drawableTint;

    public AutocompleteTextInput(final Context context) {
        super(context);
        if (context instanceof Activity) {
            savedSystemUiVisibility = ((Activity) context).getWindow().getDecorView().getSystemUiVisibility();
        }
        // Uses the superclass setter on purpose: the overridden setter only stores a delegate, so
        // calling it here would leave this view unregistered.
        super.setOnEditorActionListener(this);

        // Suggestions are offered as soon as one character has been typed.
        setThreshold(1);

        ViewUtils.applyStyleAttributes(this, null);
        if (!isInEditMode()) {
            final Typeface typeface = ResourceUtils.loadTypefaceFromAttributes(
                    getContext(), null, getResources().getString(R.string.font_general));
            if (typeface != null) {
                setTypeface(typeface);
            }
        }
        setText(getText());
    }

    @Override
    protected final void onFocusChanged(
            final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        // Restores before the superclass handles the focus change, so the window state is back in
        // place by the time other focus logic runs.
        if (!focused) {
            restoreSystemUiVisibility();
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public final void setOnEditorActionListener(final TextView.OnEditorActionListener listener) {
        // Keeps this view as the framework listener and only swaps the delegate that
        // onEditorAction forwards to.
        editorActionListener = listener;
    }

    @Override
    public final boolean onEditorAction(
            final TextView view, final int actionId, final KeyEvent event) {
        // IME_NULL covers the enter key, so a hardware enter press ends editing the same way the
        // keyboard's done action does.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
            restoreSystemUiVisibility();
        }
        // Returns false when no delegate is set, so the default editor handling still runs.
        return editorActionListener != null && editorActionListener.onEditorAction(view, actionId, event);
    }

    @Override
    public final boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
        // Only the key-up half of a back press is acted on, so the restore runs once per press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            restoreSystemUiVisibility();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected final void onDetachedFromWindow() {
        ViewUtils.hideKeyboard(this);
        restoreSystemUiVisibility();
        super.onDetachedFromWindow();
    }

    private void restoreSystemUiVisibility() {
        if (savedSystemUiVisibility != null) {
            // Walk up to the topmost parent that is still a view
            ViewParent root = getParent();
            // Stops at the last ancestor whose own parent is not a View. For example, with this
            // view inside a layout inside the decor view, the loop ends on the decor view; with no
            // parent at all, the view itself is used.
            while (root != null && root.getParent() instanceof View) {
                root = root.getParent();
            }
            final View view = root == null ? this : (View) root;
            view.setSystemUiVisibility(savedSystemUiVisibility);
        }
    }

    // // // COLOR // // //

    @Override
    public final void setCompoundDrawables(
            final Drawable left, final Drawable top, final Drawable right, final Drawable bottom) {
        final Drawable left_ = ViewUtils.tintDrawable(left, drawableTint, true);
        final Drawable top_ = ViewUtils.tintDrawable(top, drawableTint, true);
        final Drawable right_ = ViewUtils.tintDrawable(right, drawableTint, true);
        final Drawable bottom_ = ViewUtils.tintDrawable(bottom, drawableTint, true);
        super.setCompoundDrawables(left_, top_, right_, bottom_);
        // getLayoutDirection and the relative setters are not available on older platform
        // versions, where calling them raises NoSuchMethodError.
        try {
            final int currentLayoutDirection = getLayoutDirection();
            // In a right-to-left layout the left drawable belongs at the end and the right
            // drawable at the start, so the two are passed in swapped order.
            if (currentLayoutDirection != LAYOUT_DIRECTION_RTL) {
                setCompoundDrawablesRelative(left_, top_, right_, bottom_);
            } else {
                // Right-to-left layout: start and end drawables are swapped
                setCompoundDrawablesRelative(right_, top_, left_, bottom_);
            }
        } catch (final NoSuchMethodError error) {
            try {
                // Falls back to setting relative drawables without knowing the direction; if that
                // method is also missing, only the absolute drawables set above apply.
                setCompoundDrawablesRelative(left_, top_, right_, bottom_);
            } catch (final NoSuchMethodError error2) {
                // ignored
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void setBackgroundDrawable(final Drawable drawable) {
        // The background goes through the same tint helper as the compound drawables, but with
        // false instead of true as the last argument.
        super.setBackgroundDrawable(ViewUtils.tintDrawable(drawable, backgroundTint, false));
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final void setBackground(final Drawable background) {
        super.setBackground(ViewUtils.tintDrawable(background, backgroundTint, false));
    }

    @Override
    public final void setDrawableTint(final ColorStateList colorStateList) {
        drawableTint = colorStateList;
        // Passes the current drawables back through the overridden setter so the new tint reaches
        // them; indexes 0 to 3 are forwarded as left, top, right and bottom.
        final Drawable[] drawables = ViewUtils.getCompoundDrawables(this);
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        refreshDrawableState();
    }

    @Override
    public final void setBackgroundTint(final ColorStateList colorStateList) {
        backgroundTint = colorStateList;
        // A null tint leaves the current background untouched; otherwise the current background is
        // handed to the helper together with this view.
        if (backgroundTint != null) {
            ViewUtils.setBackgroundKeepPadding(this, getBackground());
        }
    }

    @Override
    public final boolean isTintable() {
        // Whether the view counts as tintable depends on the helper's check of its text color.
        return ViewUtils.hasNonDefaultTextColor(this);
    }

    @Override
    public final void setTopColor(final ColorStateList topColor) {
        // A null color is ignored, so the text keeps its current color.
        if (topColor != null) {
            setTextColor(topColor);
        }
    }
}
