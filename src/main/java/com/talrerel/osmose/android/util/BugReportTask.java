/*
 * Runnable that passes a set of failed document ids to BugReports.writeReport when run; its error
 * callback is always null, so writeReport writes the HTML to the report file instead of handing it
 * to a consumer.
 */
package com.talrerel.osmose.android.util;

import com.talrerel.osmose.core.function.Consumer;
import com.talrerel.osmose.core.base.ReportListener;

import java.util.HashSet;

final class BugReportTask implements Runnable {
  private final HashSet documents;
  private final Consumer errorCallback;
  private final ReportListener successCallback;

  BugReportTask(final HashSet documents, final ReportListener successCallback) {
    this.documents = documents;
    this.errorCallback = null;
    this.successCallback = successCallback;
  }

  @Override
  public final void run() {
    BugReports.writeReport(this.documents, this.errorCallback, this.successCallback);
  }
}
