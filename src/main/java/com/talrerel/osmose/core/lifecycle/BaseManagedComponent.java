/*
 * Gives ManagedComponent a default base: the lifecycle and configure callbacks do nothing, the
 * enabled switch is a plain field, and a shared KeyedSubscriptions holder is cleared on every
 * start.
 */
package com.talrerel.osmose.core.lifecycle;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.support.KeyedSubscriptions;

import java.io.Serializable;
import java.util.Map;

public abstract class BaseManagedComponent implements ManagedComponent {

	/**
	 * Shared with subclasses so they can register subscriptions that start() later disposes.
	 */
	protected final KeyedSubscriptions state = new KeyedSubscriptions();

	/**
	 * Public, so code can set it directly without going through enable() or disable(); isEnabled
	 * reads this same field.
	 */
	public boolean enabled;

	@Override
	public void start() {
		// Disposes every subscription still held, so calling start again does not keep ones left
		// from an earlier run.
		this.state.disposeAll();
	}

	@Override
	public void configure( Optional<Map<Enum, Serializable>> config ) {
		// no-op.
	}

	@Override
	public void configure( Map<Enum, Serializable> dataBundle ) {
		// no-op.
	}

	@Override
	public final boolean isEnabled() {
		return this.enabled;
	}

	@Override
	public void enable() {
		this.enabled = true;
	}

	@Override
	public void restore( Map<Enum, Serializable> dataBundle ) {
		// no-op.
	}

	@Override
	public void onPause() {
		// no-op.
	}

	@Override
	public void onResume() {
		// no-op.
	}

	@Override
	public void disable() {
		this.enabled = false;
	}
}
