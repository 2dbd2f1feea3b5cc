/*
 * Fluent builder that fills a Config for a transient message view: layout, text, display time and
 * an optional action button.
 */
package com.talrerel.osmose.android.util;

import android.view.View;

import com.talrerel.osmose.android.sealy.R;

public final class CroutonBuilder {

    public final Config config;

    public CroutonBuilder() {
        config = new Config();

        config.animated = true;
        config.layoutResId = R.layout.crouton_message;
        // Overrides the -1 that Config sets, so an untouched builder shows the message for 8000 ms
        // with animation.
        config.durationMs = 8000;
    }

    public final CroutonBuilder setLayout(int layoutResId) {
        config.layoutResId = layoutResId;
        return this;
    }

    public final CroutonBuilder setText(String text) {
        config.text = text;
        return this;
    }

    public final CroutonBuilder setDuration(int durationMs) {
        config.durationMs = durationMs;
        return this;
    }

    public final CroutonBuilder setAction(String actionText, android.view.View.OnClickListener actionListener) {
        // Switches to the button layout, so a later setLayout call replaces it and the action may
        // have nowhere to appear.
        config.layoutResId = R.layout.crouton_message_button;
        config.actionText = actionText;
        config.actionListener = actionListener;
        return this;
    }

    public static final class Config {
        public String actionText;
        public String text;
        public View.OnClickListener actionListener;
        public int layoutResId;
        public boolean animated;
        public int durationMs;

        private Config() {
            // Only the builder can create a Config, and the builder always replaces this value
            // with 8000 unless setDuration is called.
            durationMs = -1;
        }
    }
}
