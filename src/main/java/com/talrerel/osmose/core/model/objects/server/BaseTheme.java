/*
 * Base for themes: immutable data from a BaseThemeTempData holder, plus a growing list of typed
 * links, a photo, a display price and a linked Configuration. Pricing delegates to the
 * configuration's theme prices. The family is taken lazily from the first link that has one and is
 * cached until links change. Identity is class plus id, and ordering uses the catalog's sorting
 * order with id as tiebreak when linked.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public abstract class BaseTheme<L extends BaseThemeLinks> implements PhotoableSingle, ItemSorting.Sortable,
		Serializable, Comparable<BaseTheme> {
	public long id() {
		return id;
	}

	public String name() {
		return name;
	}

	public String reference() {
		return reference;
	}

	public Optional<BigDecimal> rawPrice() {
		return price;
	}

	public Optional<BigDecimal> rawEcotax() {
		return Optional.absent();
	}

	public BigDecimal price() {
		// Requires a linked configuration, unlike priceForList and priceAsStringForList.
		return linkedConfig.prices().themes().price(this);
	}

	public BigDecimal priceForList() {
		if (linkedConfig == null) {
			return BigDecimal.ZERO;
		}
		return linkedConfig.prices().themes().priceForList(this);
	}

	public String priceAsStringForList() {
		if (linkedConfig == null) {
			return "";
		}
		return linkedConfig.prices().themes().priceAsStringForList(this);
	}

	public BigDecimal priceForPreparation() {
		return linkedConfig.prices().themes().priceForPreparation(this);
	}

	public abstract Optional<BigDecimal> displayPrice();

	public void setDisplayPrice(BigDecimal displayPrice) {
		this.displayPrice = displayPrice;
	}

	/**
	 * A null cachedFamily means not yet computed. The first link with a family wins, and the
	 * result is absent if no link has one.
	 */
	public final Optional<String> family() {
		if (cachedFamily == null) {
			cachedFamily = Optional.absent();
			for (L link : this.links) {
				if (link.itemFamily().isPresent()) {
					cachedFamily = link.itemFamily();
					break;
				}
			}
		}
		return cachedFamily;
	}

	public final Optional<String> subtitle() {
		return family();
	}

	public boolean isDefault() {
		return isDefault;
	}

	public long dressingId() {
		return containerId;
	}

	public final List<L> links() {
		return links;
	}

	public final void addLink(L link) {
		// Adding links can change which family is found first, so the cache is cleared.
		this.cachedFamily = null;
		links.add(link);
	}

	public final void addLinks(List<L> links) {
		this.cachedFamily = null;
		this.links.addAll(links);
	}

	@Override
	public long sortingPosition() {
		return position;
	}

	@Override
	public String sortingFamily() {
		return family().or("");
	}

	@Override
	public String sortingName() {
		return name;
	}

	@Override
	public BigDecimal sortingPrice() {
		// Returns null until setDisplayPrice has been called.
		return displayPrice;
	}

	public abstract boolean useThemePrice();

	/**
	 * linkTo only replaces the configuration, so an order cached under one configuration persists
	 * after relinking. While unlinked, nothing is cached and NAME_ASC is returned.
	 */
	private SortingOrder sortingOrderInternal() {
		if (this.cachedSorting == null) {
			if (linkedConfig != null) {
				this.cachedSorting = sortingOrder(linkedConfig.furniture().catalog().sorting());
			}
		}

		if (this.cachedSorting == null) {
			return SortingOrder.NAME_ASC;
		}
		return this.cachedSorting;
	}

	protected abstract SortingOrder sortingOrder(ItemSorting itemSorting);

	public abstract BaseTheme<L> copy();

	protected BigDecimal displayPrice;
	private final long id;
	private final String name;
	private final long position;
	private final String reference;
	private final Optional<BigDecimal> price;
	private final boolean isDefault;
	private final long containerId;

	protected Configuration linkedConfig;
	private Optional<String> cachedFamily;
	private SortingOrder cachedSorting;

	public static abstract class BaseThemeTempData {
		public long id;
		public String name;
		public String reference;
		public Optional<BigDecimal> price;
		public boolean isDefault;
		public long containerId;
		public long position;

		/**
		 * Sentinel values: id -1, containerId 0, empty strings and an absent price.
		 */
		public void initAsEmpty() {
			this.id = -1;
			this.name = "";
			this.reference = "";
			this.price = Optional.absent();
			this.isDefault = false;
			this.containerId = 0;
			this.position = 0;
		}
	}

	private Optional<Photo> photo = Optional.absent();
	private final List<L> links = Lists.newArrayList();

	public BaseTheme(BaseThemeTempData themeTempData) {
		this.id = themeTempData.id;
		this.name = themeTempData.name;
		this.reference = themeTempData.reference;
		this.price = themeTempData.price;
		this.isDefault = themeTempData.isDefault;
		this.containerId = themeTempData.containerId;
		this.position = themeTempData.position;
	}

	protected final void fillTempData(BaseThemeTempData infos) {
		infos.id = this.id;
		infos.name = this.name;
		infos.reference = this.reference;
		infos.price = this.price;
		infos.isDefault = this.isDefault;
		infos.containerId = this.containerId;
		infos.position = this.position;
	}

	/**
	 * The photo is shared. The links are appended to the copy's own list, so the list is separate
	 * but the link objects are shared. The linked configuration and display price are not copied.
	 */
	protected void copyExtraInfoIn(BaseTheme<L> copy) {
		/* ---- Copy runtime fields. ---- */
		copy.photo = photo;
		copy.addLinks(links);
	}

	public final void linkTo(Configuration linkedConfig) {
		this.linkedConfig = linkedConfig;
	}

	@Override
	public Optional<Photo> photo() {
		return photo;
	}

	@Override
	public void setPhoto(Optional<Photo> photo) {
		this.photo = photo;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == this.getClass() && ((BaseTheme<?>) o).id() == this.id();
	}

	@Override
	public int hashCode() {
		// Truncates the id to int. Equal ids always give equal hashes, so this stays consistent
		// with equals.
		return (int) id();
	}

	@Override
	public int compareTo(BaseTheme o) {
		// Themes of different classes are ordered by class name.
		if (o.getClass() != this.getClass()) {
			return this.getClass().getName().compareTo(o.getClass().getName());
		}

		int comp = CommonUtils.compareNullable(id, o.id);
		// The catalog order is consulted only for different ids on a linked theme; otherwise the
		// id order stands.
		if (comp != 0 && linkedConfig != null) {
			final int sortComp = ItemSorting.compare(this, o, sortingOrderInternal());
			if (sortComp != 0) {
				return sortComp;
			}
		}

		return comp;
	}
}
