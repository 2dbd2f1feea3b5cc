package com.talrerel.osmose.core.model.enums.category_child;

/**
 * Represents whether a child of a category is :
 *
 * <p>- a {@link Furniture} {@link PredefinedProject} {@link ServerCapture} .
 */
public enum ChildType {
  /**
   * The constants carry no server value, so renaming one only affects code that refers to it by
   * name.
   */
  FURNITURE,
  PREDEFINED_PROJECT,
  SERVER_CAPTURE
}
