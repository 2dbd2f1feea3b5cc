package com.talrerel.osmose.visualization.gdxengine.helpers;

import com.badlogic.gdx.utils.TimeUtils;

/**
 * Measures the time elapsed since start.
 * 
 */
public final class ElapsedTimer {
	private long startTime = 0;
	private float elapsedSeconds = 0;
	public boolean running = false;

	/**
	 * Start running.
	 */
	public void start() {
		this.running = true;
		this.startTime = (TimeUtils.millis());
	}

	/**
	 * @return seconds elapsed since start, or 0 if not running
	 */
	public float elapsed() {
		// elapsedSeconds is only refreshed here; a stopped timer returns 0 rather than the last
		// reading.
		if (this.running) {
			elapsedSeconds = (TimeUtils.millis() - startTime) / 1000f;
			return elapsedSeconds;
		}

		return 0;
	}

	/**
	 * Stop the timer.
	 */
	public void reset() {
		// Clearing running makes elapsed() return 0 until start is called again.
		this.startTime = 0;
		this.elapsedSeconds = 0;
		this.running = false;
	}
}
