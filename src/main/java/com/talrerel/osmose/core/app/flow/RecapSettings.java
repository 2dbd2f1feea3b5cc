/*
 * Holds only the RecapStyle enum; the private constructor keeps the class from being instantiated.
 */
package com.talrerel.osmose.core.app.flow;

/**
 * How the configurator's recap ends: in the cart, by a direct send, or with no action.
 */
public final class RecapSettings {

  private RecapSettings() {}

  public enum RecapStyle {
    CART,
    DIRECT_SEND,
    NONE
  }
}
