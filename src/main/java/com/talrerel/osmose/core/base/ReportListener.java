package com.talrerel.osmose.core.base;

/**
 * Receives each report that is emitted, such as the silent ones raised during quote export.
 */
public interface ReportListener {
  /** Called when a {@link ErrorReport.Report} is emitted. */
  void onReport(ErrorReport.Report report);
}
