/*
 * Supplies a screenshot file, or Guava's absent Optional when there is none.
 */
package com.talrerel.osmose.core.chooser;

import com.google.common.base.Optional;

import java.io.File;

public interface ScreenshotFileProvider {
  Optional<File> getScreenshotFile();
}
