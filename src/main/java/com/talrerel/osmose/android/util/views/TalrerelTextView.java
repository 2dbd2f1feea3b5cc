/*
 * A text view that can replace placeholder tokens in its text with strings from resources and a
 * fixed address, turn the text into spans with clickable links, and read text sizes as raw pixels.
 * Which of these apply is read once from layout attributes when the view is built; the current
 * text is then set again so the choices reach it. Font loading, drawable and background tinting
 * and the Tintable methods work as in the other Talrerel views. setFont loads a typeface from an
 * asset path or a file.
 */
package com.talrerel.osmose.android.util.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.DisplayTexts;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;

import java.io.File;

public class TalrerelTextView extends AppCompatTextView implements Tintable {
    private ColorStateList backgroundTint;
    private ColorStateList drawableTint;
    /**
     * Set from the linkify attribute. setText clears it briefly while applying spanned text.
     */
    private boolean linkifyEnabled;
    private boolean rawTextSize;
    /**
     * These three flags come from the textReplacements bit mask and decide which tokens setText
     * replaces.
     */
    private boolean replaceCompanyName;
    private boolean replaceSiteEndpoint;
    private boolean replaceWebsiteLink;

    public TalrerelTextView(Context context) {
        super(context);
        applyAttributes(null);
    }

    public TalrerelTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyAttributes(attributeSet);
    }

    public TalrerelTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        applyAttributes(attributeSet);
    }

    private void applyAttributes(AttributeSet attributeSet) {
        ViewUtils.applyStyleAttributes(this, attributeSet);
        // Stays 0 without attributes, so views built in code replace no tokens.
        int textReplacements = 0;
        if (attributeSet != null) {
            TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.TalrerelTextView);
            this.linkifyEnabled = obtainStyledAttributes.getBoolean(R.styleable.TalrerelTextView_linkify, false);
            this.rawTextSize = obtainStyledAttributes.getBoolean(R.styleable.TalrerelTextView_rawTextSize, false);
            // textReplacements is a bit mask: 1 replaces COMPANY, 2 replaces SITE_ENDPOINT, and
            // 4 replaces WEBSITE_LINK; for example, 5 turns on the first and last.
            textReplacements = obtainStyledAttributes.getInt(R.styleable.TalrerelTextView_textReplacements, 0);
            // Returns the TypedArray for reuse once the three values are read.
            obtainStyledAttributes.recycle();
        } else {
            this.linkifyEnabled = false;
            this.rawTextSize = false;
        }
        this.replaceCompanyName = (textReplacements & 1) == 1;
        this.replaceSiteEndpoint = (textReplacements & 2) == 2;
        this.replaceWebsiteLink = (textReplacements & 4) == 4;
        if (!isInEditMode()) {
            Typeface loadTypefaceFromAttributes = ResourceUtils.loadTypefaceFromAttributes(getContext(), attributeSet, getResources().getString(R.string.font_general));
            if (loadTypefaceFromAttributes != null) {
                setTypeface(loadTypefaceFromAttributes);
            }
        }
        // The superclass constructor sets the text before these flags are assigned, so that text
        // went through setText with every feature off. Setting it again applies the replacements
        // and links.
        setText(getText());
    }

    @Override
    public void setText(CharSequence charSequence, TextView.BufferType bufferType) {
        // Null text skips all processing and goes straight to the superclass.
        if (charSequence != null) {
            if (!isInEditMode()) {
                // This becomes non-null only after a token is replaced, and only then does the
                // replaced String take the caller's place. Without linkify, untouched text keeps
                // any spans it had.
                Object obj = null;
                String text = charSequence.toString();
                // Each replacement runs only when its flag is on and the token occurs, and every
                // occurrence is replaced. For example, with mask 1 the text "By COMPANY" gets the
                // company name resource, while SITE_ENDPOINT stays as written.
                if (this.replaceCompanyName && text.contains("COMPANY")) {
                    text = text.replaceAll("COMPANY", getResources().getString(R.string.terms_of_use_company_name));
                    obj = 1;
                }
                if (this.replaceSiteEndpoint && text.contains("SITE_ENDPOINT")) {
                    text = text.replaceAll("SITE_ENDPOINT", "https://backoffice.example");
                    obj = 1;
                }
                if (this.replaceWebsiteLink && text.contains("WEBSITE_LINK")) {
                    text = text.replaceAll("WEBSITE_LINK", getContext().getString(R.string.about_website_link));
                    obj = 1;
                }
                if (obj != null) {
                    charSequence = text;
                }
            }
            if (this.linkifyEnabled) {
                // Guards against re-entering this branch while the spanned text is applied
                this.linkifyEnabled = false;
                Spanned spanned = DisplayTexts.toSpanned(charSequence.toString());
                URLSpan[] urlSpans = spanned.getSpans(0, spanned.length(), URLSpan.class);
                SpannableString spannable = new SpannableString(spanned);
                // Only e-mail addresses are linkified; links already in the parsed text also
                // count, and their spans are copied back in case addLinks dropped them.
                boolean addLinks = Linkify.addLinks(spannable, Linkify.EMAIL_ADDRESSES) || urlSpans.length > 0;
                for (URLSpan urlSpan : urlSpans) {
                    spannable.setSpan(urlSpan, spanned.getSpanStart(urlSpan), spanned.getSpanEnd(urlSpan), 0);
                }
                super.setText(spannable, bufferType);
                // The link movement method is switched on only when links exist; otherwise the
                // view keeps its current movement method. Saving of view state is also turned off
                // in that case.
                if (addLinks) {
                    setSaveEnabled(false);
                    setMovementMethod(LinkMovementMethod.getInstance());
                }
                this.linkifyEnabled = true;
                return;
            }
            super.setText(charSequence, bufferType);
            return;
        }
        super.setText(charSequence, bufferType);
    }

    /**
     * Only this one-argument form is overridden, so calls that pass their own unit bypass the
     * raw-pixel rule.
     */
    @Override
    public void setTextSize(float size) {
        if (this.rawTextSize) {
            // Sizes are taken as raw pixels instead of the default sp.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        } else {
            super.setTextSize(size);
        }
    }

    @Override
    public void setCompoundDrawables(Drawable drawable, Drawable drawable2, Drawable drawable3, Drawable drawable4) {
        // Each compound drawable is wrapped with the drawable tint before it is set.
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
        // reaches each of them.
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
        // True only when ViewUtils finds a non-default text color.
        return ViewUtils.hasNonDefaultTextColor(this);
    }

    @Override
    public void setTopColor(ColorStateList colorStateList) {
        // A null list leaves the text color unchanged.
        if (colorStateList != null) {
            setTextColor(colorStateList);
        }
    }

    /**
     * If the asset cannot be loaded, the typeface falls back to Typeface.DEFAULT, replacing any
     * font set before.
     */
    public void setFont(String path) {
        Typeface loadTypefaceFromAsset = ResourceUtils.loadTypefaceFromAsset(getContext(), path);
        if (loadTypefaceFromAsset != null) {
            setTypeface(loadTypefaceFromAsset);
        } else {
            setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Unlike the asset form, a failed load here keeps the current typeface.
     */
    public void setFont(File file) {
        Typeface loadTypefaceFromFile = ResourceUtils.loadTypefaceFromFile(file);
        if (loadTypefaceFromFile != null) {
            setTypeface(loadTypefaceFromFile);
        }
    }

    /**
     * Affects only later setTextSize calls; the current size is not converted.
     */
    public final void enableRawTextSize() {
        this.rawTextSize = true;
    }
}
