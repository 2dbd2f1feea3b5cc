package com.talrerel.osmose.android.util.views;

import android.app.Activity;
import android.support.annotation.StringRes;
import android.support.v4.view.r;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;

import g.a.a.c_2;
import g.a.a.e_2;
import g.a.a.g_2;

public final class FaqShowcase {

    private e_2 showcaseView;

    public static void show(
            final Activity activity,
            final Optional<View> anchor,
            final int gravity,
            final @StringRes int notice,
            final String preferencesKey) {

        final Runnable showcase = () -> new FaqShowcase(activity, anchor, gravity, notice, preferencesKey);

        // Shows right away when there is no anchor or the anchor is laid out; otherwise waits for
        // layout so the showcase can be placed.
        if (!anchor.b() || r.y(anchor.c())) {
            showcase.run();
        } else {
            ViewUtils.runWhenLaidOut(anchor.c(), showcase);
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
        // The FAQ text is added only when that string is not empty.
        if (faqMessage != null && !faqMessage.isEmpty()) {
            // The message is HTML, so the break tags separate the FAQ paragraph.
            mainMessageBuilder.append("<br/><br/>");
            mainMessageBuilder.append(faqMessage);
        }

        final String mainMessageSpanned = mainMessageBuilder.toString();

        final e_2.a_2 showcaseBuilder = new e_2.a_2(activity);
        if (anchor.b()) {
            showcaseBuilder.b = anchor.c();
        }

        final g_2 contentAdapter = (view) -> {
            final TextView textView =  view.findViewById(R.id.showcase_main_text);
            textView.setText(mainMessageSpanned);
            view.findViewById(R.id.showcase_close_button)
                    .setOnClickListener(v -> showcaseView.b());
        };

        showcaseBuilder.m = gravity;
        showcaseBuilder.o = contentAdapter;
        showcaseBuilder.w = new c_2() {
            @Override
            public void a() {
                // Turns the preference off so this showcase does not show again.
                AppPreferences.disable(preferencesKey);
            }
        };
        showcaseBuilder.g_4 = ResourceUtils.getColorCompat(activity, R.color.showcase_dim);
        showcaseBuilder.s = false;
        showcaseBuilder.x = ResourceUtils.dpToPx(activity, 2);
        showcaseBuilder.h = ResourceUtils.getColorCompat(activity, R.color.grey_500_alpha);
        showcaseBuilder.d = mainMessageSpanned;
        showcaseBuilder.e = null;
        showcaseView = new e_2(showcaseBuilder.a, showcaseBuilder.b, showcaseBuilder.c, showcaseBuilder.d,
                showcaseBuilder.e, showcaseBuilder.i, showcaseBuilder.l, showcaseBuilder.j, showcaseBuilder.k,
                showcaseBuilder.f, showcaseBuilder.g_4, showcaseBuilder.h, showcaseBuilder.x, showcaseBuilder.m,
                showcaseBuilder.o, showcaseBuilder.p, showcaseBuilder.q, showcaseBuilder.r, showcaseBuilder.s,
                showcaseBuilder.t, showcaseBuilder.u, showcaseBuilder.v, showcaseBuilder.w, showcaseBuilder.n,
                showcaseBuilder.y, showcaseBuilder.z, showcaseBuilder.A, showcaseBuilder.B, showcaseBuilder.C,
                showcaseBuilder.D, showcaseBuilder.E, showcaseBuilder.F, showcaseBuilder.G, null);

        // Show unless already flagged in the preferences, waiting for layout if the anchor has no size yet
        final e_2 showcase = showcaseView;
        // Shows only when there is an activity and the preference key is unset or not flagged
        // true.
        if (showcase.a != null && (showcase.b == null || !showcase.d.getBoolean(showcase.b, false))) {
            // An anchor with no size waits for global layout before showing.
            if (showcase.c != null && showcase.c.getWidth() == 0 && showcase.c.getHeight() == 0) {
                showcase.c.getViewTreeObserver().addOnGlobalLayoutListener(showcase);
            } else {
                showcase.a();
            }
        }
    }
}
