/*
 * Single-method callback asking an implementer to refresh its accessories.
 */
package com.talrerel.osmose.core.listener;

public interface AccessoryRefreshListener {
  public void refreshAccessories();
}
