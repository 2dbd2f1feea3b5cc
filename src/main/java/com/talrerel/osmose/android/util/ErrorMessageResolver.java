/*
 * Turns a throwable into a displayed error report with a user-facing subject taken from string
 * resources. Checks run in a fixed order and the first match returns, so a throwable matching
 * several checks gets the earliest message. Some branches disable logging, while server errors,
 * retryable scene errors and the fallback keep it.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.exception.SceneException;
import com.talrerel.osmose.core.exception.WrappedException;
import com.talrerel.osmose.core.exception.LoadException;
import com.talrerel.osmose.core.exception.NetworkException;
import com.talrerel.osmose.core.exception.IoException;
import com.talrerel.osmose.core.exception.UnsupportedException;
import com.talrerel.osmose.core.model.exceptions.BadVersionException;

import java.net.UnknownHostException;

public final class ErrorMessageResolver {

  public static ErrorReport.Report getErrorMessage(final Throwable e, final Context context) {
    final ErrorReport errorReport = ErrorReport.displayed(e);
    if (UnsupportedException.isExactType(e)) {
      return errorReport.disableLogging()
          .setSubject(context.getString(R.string.bad_credentials))
          .report;
    }

    if (WrappedException.isExactType(e)) {
      return errorReport.disableLogging()
          .setSubject(context.getString(R.string.forbidden_access))
          .report;
    }

    if (IoException.isExactType(e)) {
      return errorReport
          .setSubject(context.getString(R.string.error_server))
          .report;
    }

    // Bad version errors get no subject here; only logging is disabled.
    if (BadVersionException.isBadVersionError(e)) {
      return errorReport.disableLogging().report;
    }

    if (NetworkException.isExactType(e)) {
      return errorReport
          .disableLogging()
          .setSubject(context.getString(R.string.no_space_left_on_device))
          .report;
    }

    // Unknown hosts share the connection message with LoadException.
    if (LoadException.isExactType(e) || e instanceof UnknownHostException) {
      return errorReport.disableLogging()
          .setSubject(context.getString(R.string.check_connection_and_retry))
          .report;
    }

    if (SceneException.isExactType(e)) {
      final SceneException se = (SceneException) e;
      final String subject;
      // Retryable scene errors get the timeout message and keep logging; otherwise COUNTDOWN in
      // the automatic-retry text is replaced by the error code (code 5 gives "5"), and logging and
      // rethrow are turned off.
      if (se.retryable) {
        subject = context.getString(R.string.check_connection_after_timeout);
      } else {
        subject =
            context
                .getString(R.string.automatic_retry)
                .replaceAll("COUNTDOWN", String.valueOf(se.errorCode));
        ErrorReport.Report.setRethrow(errorReport.disableLogging().report, false);
      }
      return errorReport.setSubject(subject).report;
    }

    // Anything unmatched still gets the connection-check message, with logging left on.
    return errorReport
        .setSubject(context.getString(R.string.check_connection_and_retry))
        .report;
  }
}
