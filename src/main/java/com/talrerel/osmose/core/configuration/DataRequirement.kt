/*
 * Lists four data requirement levels as plain enum constants with no state.
 */
package com.talrerel.osmose.core.configuration

enum class DataRequirement {
  ALL,
  REQUIRED,
  REQUIRED_WITH_MINIMAL_DATA,
  REQUIRED_WITH_PHOTOS
}
