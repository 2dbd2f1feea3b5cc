/*
 * Lifecycle contract for a component: start it, configure or restore it from an enum-keyed map of
 * serializable values, pause and resume it, and switch it on or off.
 */
package com.talrerel.osmose.core.lifecycle;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.util.Map;

public interface ManagedComponent {

	void start();
	/**
	 * This overload accepts an absent map, while the one below takes a map directly.
	 */
	void configure( Optional<Map<Enum, Serializable>> dataBundle );

	void configure( Map<Enum, Serializable> dataBundle );
	void enable();
	void restore( Map<Enum, Serializable> dataBundle );
	void onPause();
	void onResume();
	void disable();
	boolean isEnabled();
}
