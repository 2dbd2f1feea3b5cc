/*
 * Enumerates two text styles, each paired with a variant for e-mail bodies.
 */
package com.talrerel.osmose.core.model.enums.application;

/** Text formats applied by ModelApp.formatText; the _EMAIL ones are for e-mail bodies. */
public enum FormatType {
  BOLD,
  BOLD_EMAIL,
  ITALIC,
  ITALIC_EMAIL
}
