/*
 * Gives each fill mode three boolean flags, each defaulting to false.
 */
package com.talrerel.osmose.core.configuration

enum class FillMode constructor(
  val fillOptions: Boolean = false,
  val fillConstructionData: Boolean = false,
  val fillOther: Boolean = false
) {
  ALL(true, true, true),
  CONSTRUCTION_ONLY(fillConstructionData = true),
  /**
   * Sets every flag except fillOptions.
   */
  NO_OPTIONS(fillConstructionData = true, fillOther = true),
  /**
   * Takes all defaults, so all three flags are false.
   */
  NOTHING
}
