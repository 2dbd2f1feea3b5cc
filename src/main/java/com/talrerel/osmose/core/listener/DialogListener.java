/*
 * Callback pair for open and close events, with no arguments or results.
 */
package com.talrerel.osmose.core.listener;

public interface DialogListener {
  public void onOpen();

  public void onClose();
}
