/*
 * Date holds a Unix time in seconds, plus a process-wide cache. cacheDate stores a reference date
 * together with the current monotonic uptime. cachedDate later returns that date advanced by the
 * uptime elapsed since then, so the result does not follow changes to the device clock.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;

import java.io.Serializable;

public class Date implements Serializable {
    private static Long lastRetrievedDateSeconds;
    private static Long upTimeForLastRetrievedDate;

    public static Optional<Date> cachedDate() {
        if (lastRetrievedDateSeconds != null && upTimeForLastRetrievedDate != null) {
            long elapsed = currentUpTimeSeconds() - upTimeForLastRetrievedDate;

            // Example: with 1000 cached at uptime 50 and a read at uptime 80, this returns 1030.
            return Optional.of(new Date(lastRetrievedDateSeconds + elapsed));
        } else {
            return Optional.absent();
        }
    }

    public static void clearCache() {
        lastRetrievedDateSeconds = null;
        upTimeForLastRetrievedDate = null;
    }

    public static void cacheDate(Date date) {
        lastRetrievedDateSeconds = date.date;
        upTimeForLastRetrievedDate = currentUpTimeSeconds();
    }

    private static long currentUpTimeSeconds() {
        // Divides nanoTime by 10^9 in three steps, truncating to whole seconds. Only the
        // difference between two readings is meaningful.
        return (System.nanoTime() / 1000 / 1000) / 1000;
    }

    /** Unix date, in seconds. */
    public final long date;

    /** Constructor. */
    public Date() {
        // Uses the device clock, truncated to whole seconds.
        this.date = System.currentTimeMillis() / 1000;
    }

    /** Constructor. */
    public Date(long seconds) {
        this.date = seconds;
    }
}
