// Stand-in for FancyShowCaseView's DismissListener (com.github.faruktoptas:FancyShowCaseView 1.1, not on Maven Central).
package me.toptas.fancyshowcase;

public interface DismissListener {
    void onDismiss(String id);

    void onSkipped(String id);
}
