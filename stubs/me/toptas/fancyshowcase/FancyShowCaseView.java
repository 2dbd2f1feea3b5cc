// Stand-in for FancyShowCaseView 1.1 (com.github.faruktoptas:FancyShowCaseView, not on Maven Central): only the
// members the app calls. show() lays the custom view over the activity on a dimmed background (once the focused
// view has a size); hide() removes it and tells the dismiss listener. No focus hole or animation is drawn.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class FancyShowCaseView extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {
    private final Activity activity;
    private final Builder builder;

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        this.activity = builder.activity;
        this.builder = builder;
        // A colour that is never set stays 0, which is fully transparent here, whereas the library
        // dims the screen by default.
        setBackgroundColor(builder.backgroundColor);
        setClickable(true);
        if (builder.closeOnTouch) setOnClickListener(v -> hide());
    }

    public void show() {
        View focus = builder.focusView;
        if (focus != null && focus.getWidth() == 0 && focus.getHeight() == 0) {
            focus.getViewTreeObserver().addOnGlobalLayoutListener(this);
            return;
        }
        // The title is stored but never drawn, even when there is no custom view, unlike the
        // library, which shows it as text.
        if (builder.customViewRes != 0) {
            View content = LayoutInflater.from(activity).inflate(builder.customViewRes, this, true);
            if (builder.viewInflateListener != null) builder.viewInflateListener.onViewInflated(content);
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onGlobalLayout() {
        builder.focusView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        show();
    }

    public void hide() {
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        if (builder.dismissListener != null) builder.dismissListener.onDismiss(null);
    }

    public static class Builder {
        private final Activity activity;
        private View focusView;
        private String title;
        private int customViewRes;
        private OnViewInflateListener viewInflateListener;
        private DismissListener dismissListener;
        private int backgroundColor;
        private boolean closeOnTouch = true;
        /**
         * The border size and colour are only kept here, and no border is drawn around the focused
         * view.
         */
        private int focusBorderSize;
        private int focusBorderColor;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder focusOn(View view) {
            focusView = view;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder customView(int layoutResource, OnViewInflateListener listener) {
            customViewRes = layoutResource;
            viewInflateListener = listener;
            return this;
        }

        public Builder dismissListener(DismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public Builder backgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder closeOnTouch(boolean close) {
            closeOnTouch = close;
            return this;
        }

        public Builder focusBorderSize(int size) {
            focusBorderSize = size;
            return this;
        }

        public Builder focusBorderColor(int color) {
            focusBorderColor = color;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
