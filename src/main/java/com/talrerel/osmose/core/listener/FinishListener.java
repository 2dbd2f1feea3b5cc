/*
 * Single no-argument, no-result callback named dismiss.
 */
package com.talrerel.osmose.core.listener;

public interface FinishListener {
  public void dismiss();
}
