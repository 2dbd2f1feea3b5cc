/*
 * An input field that remembers the activity's system UI visibility flags when it is built and
 * writes them back to the root view whenever editing ends. That happens on focus loss, on the done
 * or unspecified editor action, when the back key is released before the keyboard handles it, and
 * on detach. The view installs itself as the editor action listener and forwards each action to a
 * listener stored by the public setter. When focus is lost it reports the final text to a
 * TextCommitListener. Styling, font loading and drawable and background tinting work as in the
 * other Talrerel views.
 */
package com.talrerel.osmose.android.util.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;

public class TalrerelEditText extends TextInputEditText implements TextView.OnEditorActionListener, Tintable {
    private ColorStateList backgroundTint;
    private TextView.OnEditorActionListener editorActionListener;
    private ColorStateList drawableTint;
    /**
     * System UI visibility flags captured at construction. The field stays null when the context
     * is not an Activity, which makes every restore a no-op.
     */
    private Integer savedUiVisibility;
    /**
     * Receives the text on each focus loss; null means no one is told.
     */
    private TextCommitListener textCommitListener;

    /**
     * Callback that receives the text as it stands when the field loses focus.
     */
    public interface TextCommitListener {
        void onTextCommitted(String text);
    }

    public TalrerelEditText(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public TalrerelEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyAttributes(context, attributeSet);
    }

    public TalrerelEditText(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        applyAttributes(context, attributeSet);
    }

    private void applyAttributes(Context context, AttributeSet attributeSet) {
        if (context instanceof Activity) {
            // The flags are read only once here, so each restore overwrites any changes the
            // activity makes later.
            this.savedUiVisibility = Integer.valueOf(((Activity) context).getWindow().getDecorView().getSystemUiVisibility());
        }
        // Registers this view with the superclass directly, because the overridden setter below
        // only stores the caller's listener. Without this line onEditorAction would never run.
        super.setOnEditorActionListener(this);
        ViewUtils.applyStyleAttributes(this, attributeSet);
        if (!isInEditMode()) {
            Typeface loadTypefaceFromAttributes = ResourceUtils.loadTypefaceFromAttributes(getContext(), attributeSet, getResources().getString(R.string.font_general));
            if (loadTypefaceFromAttributes != null) {
                setTypeface(loadTypefaceFromAttributes);
            }
        }
        setText(getText());
    }

    /**
     * Replaces any earlier listener; pass null to stop commit reports.
     */
    public final void setEditTextListener(TextCommitListener textCommitListener) {
        this.textCommitListener = textCommitListener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Runs only when focus is lost. The system UI is restored first, then the listener gets
        // the text with null read as an empty string, and the superclass handles focus last.
        if (!focused) {
            restoreSystemUi();
            CharSequence text = getText();
            if (text == null) {
                text = "";
            }
            if (this.textCommitListener != null) {
                this.textCommitListener.onTextCommitted(text.toString());
            }
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        // Stores the listener instead of passing it up. This keeps this view registered with the
        // superclass, so it can restore the system UI before delegating.
        this.editorActionListener = onEditorActionListener;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Both actions restore the system UI before the caller's listener runs.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
            restoreSystemUi();
        }
        // With no stored listener the action is reported as not handled, which leaves the default
        // handling in place.
        return this.editorActionListener != null ? this.editorActionListener.onEditorAction(textView, actionId, keyEvent) : false;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
        // The UI is restored when the back key closes the keyboard.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            restoreSystemUi();
        }
        return super.onKeyPreIme(keyCode, keyEvent);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The keyboard is hidden before the saved flags are written back and before the superclass
        // detaches the view.
        ViewUtils.hideKeyboard(this);
        restoreSystemUi();
        super.onDetachedFromWindow();
    }

    /**
     * Writes the saved flags to the highest View ancestor, or to this view when it has no parent.
     * For example, with the chain this, layout, decor view, then a root parent that is not a View,
     * the loop stops at the decor view.
     */
    private void restoreSystemUi() {
        if (this.savedUiVisibility != null) {
            View viewParent;
            ViewParent parent = getParent();
            // Climb to the top-most view of the hierarchy
            while (parent != null && parent.getParent() != null && (parent.getParent() instanceof View)) {
                parent = parent.getParent();
            }
            if (parent == null) {
                viewParent = this;
            } else {
                viewParent = (View) parent;
            }
            viewParent.setSystemUiVisibility(this.savedUiVisibility.intValue());
        }
    }

    @Override
    public void setCompoundDrawables(Drawable drawable, Drawable drawable2, Drawable drawable3, Drawable drawable4) {
        // Each compound drawable is wrapped with the drawable tint. Where relative drawables are
        // unavailable, only these absolute ones remain.
        Drawable tintDrawable = ViewUtils.tintDrawable(drawable, this.drawableTint, true);
        Drawable tintDrawable2 = ViewUtils.tintDrawable(drawable2, this.drawableTint, true);
        Drawable tintDrawable3 = ViewUtils.tintDrawable(drawable3, this.drawableTint, true);
        Drawable tintDrawable4 = ViewUtils.tintDrawable(drawable4, this.drawableTint, true);
        super.setCompoundDrawables(tintDrawable, tintDrawable2, tintDrawable3, tintDrawable4);
        try {
            // In a right-to-left layout the start and end drawables are
            // swapped for the relative setter.
            if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                setCompoundDrawablesRelative(tintDrawable3, tintDrawable2, tintDrawable, tintDrawable4);
            } else {
                setCompoundDrawablesRelative(tintDrawable, tintDrawable2, tintDrawable3, tintDrawable4);
            }
        } catch (NoSuchMethodError e) {
            try {
                setCompoundDrawablesRelative(tintDrawable, tintDrawable2, tintDrawable3, tintDrawable4);
            } catch (NoSuchMethodError e2) {
                // Relative drawables are unavailable; the absolute ones are already set
            }
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        super.setBackgroundDrawable(ViewUtils.tintDrawable(drawable, this.backgroundTint, false));
    }

    @Override
    @TargetApi(16)
    public void setBackground(Drawable drawable) {
        super.setBackground(ViewUtils.tintDrawable(drawable, this.backgroundTint, false));
    }

    @Override
    public void setDrawableTint(ColorStateList colorStateList) {
        this.drawableTint = colorStateList;
        // Re-applies the current four drawables through the overridden setter, so the new tint
        // wraps each of them.
        Drawable[] compoundDrawables = ViewUtils.getCompoundDrawables(this);
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
        refreshDrawableState();
    }

    @Override
    public void setBackgroundTint(ColorStateList colorStateList) {
        this.backgroundTint = colorStateList;
        // A null tint only clears the field and leaves the background as it is.
        if (this.backgroundTint != null) {
            ViewUtils.setBackgroundKeepPadding(this, getBackground());
        }
    }

    @Override
    public final boolean isTintable() {
        // True only when ViewUtils finds a text color other than the default.
        return ViewUtils.hasNonDefaultTextColor(this);
    }

    @Override
    public void setTopColor(ColorStateList colorStateList) {
        // A null list leaves the text color unchanged.
        if (colorStateList != null) {
            setTextColor(colorStateList);
        }
    }
}
