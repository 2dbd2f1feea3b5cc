package com.talrerel.osmose.android.presentation.partchooser;

/**
 * The view shows and hides itself; setLoading toggles a busy state between those calls.
 */
public interface RecapView {

    RecapSender getSender();

    void show();

    void setLoading(boolean loading);

    void hide();

}
