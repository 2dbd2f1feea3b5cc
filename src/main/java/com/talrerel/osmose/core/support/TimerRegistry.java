/*
 * Holds timer tasks keyed by integer and a Timer field that starts null; nothing here schedules or
 * cancels them.
 */
package com.talrerel.osmose.core.support;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class TimerRegistry {
    public final Map<Integer, TimerTask> tasks = new HashMap<>();
    public Timer timer;
}
