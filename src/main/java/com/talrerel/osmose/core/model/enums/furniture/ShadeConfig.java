package com.talrerel.osmose.core.model.enums.furniture;

/**
 * Flags are isConfigurable then canDisplayMainShadeButton; only MULTIPLE_THEME sets the second.
 */
public enum ShadeConfig {
	NO_CONFIG(false, false),              // Does not need any configuration
	ZERO_OR_ONE_THEME(true, false),       // No more than a single theme
	ONE_THEME_WITH_PRICE(true, false),    // Single shade
	MULTIPLE_THEME(true, true);           // Multiple shades
	
	/** True if it makes sense to let user choose a shade for this furniture. */
	public final boolean isConfigurable;
	
	/** True if there are multiple themes (hence potentially different prices) within this configuration. */
	public final boolean canDisplayMainShadeButton;
	
	ShadeConfig(final boolean isConfigurable, final boolean canDisplayMainShadeButton) {
		this.isConfigurable = isConfigurable;
		this.canDisplayMainShadeButton = canDisplayMainShadeButton;
	}
}
