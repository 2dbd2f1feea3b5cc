/*
 * Shows a one-off help overlay that can focus on an anchor view. Its message is the given notice
 * string, followed by the FAQ string when that is not empty. The static entry point builds the
 * overlay at once when there is no anchor or the anchor is already laid out, and otherwise waits
 * until layout. Once the overlay is dismissed, the given preference key is disabled; skipping it
 * changes nothing. The built overlay is stored in a field so the close button inside its custom
 * view can hide it.
 */
package com.talrerel.osmose.android.util.views;

import android.app.Activity;
import android.support.annotation.StringRes;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;

import me.toptas.fancyshowcase.DismissListener;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.OnViewInflateListener;

public final class FaqShowcase {

    /**
     * Assigned before show() is called, so the close button's click handler, which reads it only
     * when clicked, sees the built overlay.
     */
    private FancyShowCaseView showcaseView;

    public static void show(
            final Activity activity,
            final Optional<View> anchor,
            final int gravity,
            final @StringRes int notice,
            final String preferencesKey) {

        final Runnable showcase = () -> new FaqShowcase(activity, anchor, gravity, notice, preferencesKey);

        // Waiting for layout matters only when there is an anchor to focus on, since the overlay
        // needs the anchor's position and size.
        if (!anchor.isPresent() || ViewCompat.isLaidOut(anchor.get())) {
            showcase.run();
        } else {
            ViewUtils.runWhenLaidOut(anchor.get(), showcase);
        }
    }

    private FaqShowcase(
            final Activity activity,
            final Optional<View> anchor,
            final int gravity,
            final @StringRes int notice,
            final String preferencesKey) {

        final String mainMessage = activity.getString(notice);
        final StringBuilder mainMessageBuilder = new StringBuilder(mainMessage);
        final String faqMessage = activity.getString(R.string.faq_message);
        // An empty FAQ string adds nothing, not even the separator.
        if (faqMessage != null && !faqMessage.isEmpty()) {
            // The message is later parsed with Html.fromHtml, so paragraph breaks have to be
            // written as HTML line breaks rather than newline characters.
            mainMessageBuilder.append("<br/><br/>");
            mainMessageBuilder.append(faqMessage);
        }

        final String mainMessageSpanned = mainMessageBuilder.toString();

        final FancyShowCaseView.Builder showcaseBuilder = new FancyShowCaseView.Builder(activity);
        if (anchor.isPresent()) {
            showcaseBuilder.focusOn(anchor.get());
        }

        // Fills the inflated custom layout: the main text as rendered HTML and a close button that
        // hides the overlay.
        final OnViewInflateListener contentAdapter = (view) -> {
            final TextView textView =  view.findViewById(R.id.showcase_main_text);
            textView.setText(Html.fromHtml(mainMessageSpanned));
            view.findViewById(R.id.showcase_close_button)
                    .setOnClickListener(v -> showcaseView.hide());
        };

        showcaseBuilder.customView(gravity, contentAdapter);
        showcaseBuilder.dismissListener(new DismissListener() {
            @Override
            public void onDismiss(String id) {
                // Only a dismissal disables the key; the skip callback below is left empty.
                Preferences.disable(preferencesKey);
            }

            @Override
            public void onSkipped(String id) {
            }
        });
        showcaseBuilder.backgroundColor(ResourceUtils.getColorCompat(activity, R.color.showcase_dim));
        // Touching the dimmed area does not close the overlay, so the close button is the way out.
        showcaseBuilder.closeOnTouch(false);
        showcaseBuilder.focusBorderSize(ResourceUtils.dpToPx(activity, 2));
        showcaseBuilder.focusBorderColor(ResourceUtils.getColorCompat(activity, R.color.grey_500_alpha));
        // The title receives the raw string with its markup, while the custom view shows the
        // parsed HTML.
        showcaseBuilder.title(mainMessageSpanned);
        showcaseView = showcaseBuilder.build();

        // Shows unless already flagged in the preferences, waiting for layout if the anchor has no
        // size yet.
        showcaseView.show();
    }
}
