/*
 * Converts between Date values and strings in fixed patterns, using the default locale and time
 * zone. parseDbDate and formatDbDate share one pattern, so a string from formatDbDate or
 * currentDbDate parses back.
 */
package com.talrerel.osmose.core.configuration

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormats {
  @JvmStatic
  fun currentDbDate(): String {
    return formatDbDate(Date())
  }

  @JvmStatic
  @Throws(ParseException::class)
  fun parseDbDate(dbDate: String): Date {
    // A new SimpleDateFormat is built on each call because instances of that class are not
    // thread-safe to share.
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
      .parse(dbDate)
  }

  @JvmStatic
  fun formatDbDate(date: Date): String {
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
      .format(date)
  }

  @JvmStatic
  fun formatLongDate(date: Date?): String {
    // A null date gives an empty string instead of a formatted value.
    return if (date == null) {
      ""
    } else SimpleDateFormat("E dd MMM yyyy HH:mm", Locale.getDefault())
        .format(date)
  }

  @JvmStatic
  fun formatShortDate(date: Date?): String {
    return SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(date)
  }
}
