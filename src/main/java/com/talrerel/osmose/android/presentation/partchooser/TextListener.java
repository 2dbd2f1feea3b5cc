package com.talrerel.osmose.android.presentation.partchooser;

/** Determines a Listener receiving string updates */
public interface TextListener {
    /**
     * onClear is separate from an empty onTextChanged.
     */
    void onTextChanged(String content);
    void onShow();
    void onHide();
    void onClear();
}
