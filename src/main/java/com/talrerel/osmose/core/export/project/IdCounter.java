package com.talrerel.osmose.core.export.project;

/**
 * Mutable counter shared by one export run.
 */
public final class IdCounter {
  // Next id to give to an exported configuration
  long count;
}
