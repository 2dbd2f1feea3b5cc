/*
 * An immutable record tying a theme to a target and an item, carrying the item's reference,
 * categories and family. BaseTheme reads itemFamily to derive its own family. Identity is the
 * concrete class plus the link id.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.util.List;

public abstract class BaseThemeLinks implements Serializable {
	private final long id;
	private final long themeId;
	private final long targetId;
	private final boolean hasIncrementalAnchorId;
	private final String itemReference;
	private final long itemId;
	/**
	 * Stored as passed in, so the caller's list is shared.
	 */
	private final List<String> itemCategories;
	private final Optional<String> itemFamily;

	public BaseThemeLinks(long id, long themeId, long targetId, long itemId, boolean hasIncrementalAnchorId,
			String itemReference, List<String> itemCategories, Optional<String> itemFamily) {
		this.id = id;
		this.themeId = themeId;
		this.targetId = targetId;
		this.hasIncrementalAnchorId = hasIncrementalAnchorId;
		this.itemReference = itemReference;
		this.itemId = itemId;
		this.itemCategories = itemCategories;
		this.itemFamily = itemFamily;
	}

	public long id() {
		return this.id;
	}

	public long themeId() {
		return this.themeId;
	}

	public long targetId() {
		return this.targetId;
	}

	public long itemId() {
		return this.itemId;
	}

	public boolean hasIncrementalAnchorId() {
		return hasIncrementalAnchorId;
	}

	public String itemReference() {
		return itemReference;
	}

	public List<String> itemCategories() {
		return itemCategories;
	}

	public Optional<String> itemFamily() {
		return itemFamily;
	}

	@Override
	public boolean equals(Object o) {
		// Only the link id and class are compared; the theme, target and item fields play no part.
		return o != null && o.getClass() == this.getClass() && ((BaseThemeLinks) o).id() == this.id();
	}

	@Override
	public int hashCode() {
		// Keeps the low 32 bits of the id, which is consistent with the id-only equals.
		return (int) id();
	}
}
