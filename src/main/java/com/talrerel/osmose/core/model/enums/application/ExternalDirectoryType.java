package com.talrerel.osmose.core.model.enums.application;

/** Represents the external storage directories that the application will use. */
public enum ExternalDirectoryType {

  /** The user downloads directory. */
  DOWNLOADS,

  /** The user screenshots directory. */
  SCREENSHOTS
}
