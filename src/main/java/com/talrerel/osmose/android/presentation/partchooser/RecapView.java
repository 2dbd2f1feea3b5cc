package com.talrerel.osmose.android.presentation.partchooser;

/**
 * A view of the recap: it rebuilds its content when the display changes, refreshes its prices, and
 * enables its send buttons as the selection allows.
 */
public interface RecapView {

    RecapSender getSender();

    /** The list, the details or the empty view changed. */
    void updateContent();

    void refreshPrice();

    /** Called with true when the selection went between empty and non-empty. */
    void setButtonsAvailable(boolean available);

}
