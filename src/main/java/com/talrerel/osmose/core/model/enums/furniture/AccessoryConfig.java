package com.talrerel.osmose.core.model.enums.furniture;

/**
 * Has no server value or parser; constants are chosen by code. Flags are, in order, useNewSystem,
 * isConfigurable, isThemeConfigurable.
 */
public enum AccessoryConfig {
	/**
	 * This config has no specific behaviour regarding accessory choice.
	 */
	 NO_CONFIG(true, false, false),
	 
	 /**
	  * Given furniture has no accessory choice, but we might want to set
	  * a theme for this accessory.
	  */
	 ZERO_OR_ONE_THEME(true, true, false),
	 
	 /**
	  * Given furniture has a single accessory in the theme.
	  */
	 ONE_THEME_WITH_PRICE(true, true, false),
	 
	 /**
	  * This furniture has multiple accessory themes to choose.
	  */
	 MULTIPLE_THEME(true, true, true),
	 
	 /**
	  * Configuration doesn't use the new system based on themes.
	  */
	 MULTIPLE_ACCESSORIES(false, true, false);
	
	/**
	 * True if this configuration uses theme system, false if it uses the
	 * system based on accessory instances.
	 */
	public final boolean useNewSystem;
	
	/**
	 * True if it makes sense to let user choose an accessory for this
	 * furniture.
	 */
	public final boolean isConfigurable;
	
	/**
	 * True if there are multiple themes (hence potentially different
	 * prices) within this configuration.
	 */
	public final boolean isThemeConfigurable;
	
	/**
	 * Only MULTIPLE_THEME has isThemeConfigurable set, and only MULTIPLE_ACCESSORIES has
	 * useNewSystem false.
	 */
	AccessoryConfig(final boolean useNewSystem,
					final boolean isConfigurable,
					final boolean isThemeConfigurable) {
		this.useNewSystem = useNewSystem;
		this.isConfigurable = isConfigurable;
		this.isThemeConfigurable = isThemeConfigurable;
	}
}
