package com.talrerel.osmose.core.model.enums.cart;

/**
 * Represents the categories of filled informations in a {@link
 * com.talrerel.osmose.core.model.objects.customer.Sender} object.
 */
public enum SenderFormCategory {
  /**
   * Each SenderFormField points to one of these categories, so several fields can share one.
   */
  ADDRESS, // Anything regarding the ordering customer's address
  NAME, // Anything regarding the ordering custmer's name (last,
  // first & all)
  PHONE, // Anything regarding the ordering customer's phone
  STORE // Anything regarding the store information, if the user
  // orders from one
}
