package com.talrerel.osmose.core.model.enums.cart;

/**
 * Represents the different valid fields of a {@link com.talrerel.osmose.core.model.objects.customer.Sender}.
 *
 * <p>Each field has its corresponding category, and a boolean indicating whether it's a predefined
 * set or a free-input field.
 */
public enum SenderFormField {
  /**
   * The boolean is true only for STORE, which is chosen from a predefined list; every other field
   * is free input.
   */
  CITY(SenderFormCategory.ADDRESS, false),
  FIRST_NAME(SenderFormCategory.NAME, false),
  LAST_NAME(SenderFormCategory.NAME, false),
  PHONE(SenderFormCategory.PHONE, false),
  STORE(SenderFormCategory.STORE, true),
  STREET(SenderFormCategory.ADDRESS, false),
  ZIPCODE(SenderFormCategory.ADDRESS, false);

  /**
   * Both fields are public and final and are set once per constant, so they can be read directly.
   */
  public final SenderFormCategory category;
  public final boolean isPredefinedList;

  SenderFormField(SenderFormCategory category, boolean isPredefinedList) {
    this.category = category;
    this.isPredefinedList = isPredefinedList;
  }
}
