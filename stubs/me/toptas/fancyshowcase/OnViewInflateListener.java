// Stand-in for FancyShowCaseView's OnViewInflateListener (com.github.faruktoptas:FancyShowCaseView 1.1, not on Maven Central).
package me.toptas.fancyshowcase;

import android.view.View;

public interface OnViewInflateListener {
    void onViewInflated(View view);
}
