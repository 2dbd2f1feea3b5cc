/*
 * Two-value switch that tells price handling how to treat the eco-tax.
 */
package com.talrerel.osmose.core.model.enums.prices;

/** Whether catalogue prices already hold the eco-tax or it is to be added. */
public enum EcotaxMode {
  ALREADY_INCLUDED,
  TO_INCLUDE
}
