/*
 * Base for targets built from a TargetTempData holder. Identity is the concrete class plus the id.
 * Ordering uses the catalog's sorting order with id as tiebreak. The static helpers select targets
 * from an id-keyed map by overridability and by the subclass's matches filter.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class BaseTarget implements ItemSorting.Sortable, Serializable, Comparable<BaseTarget> {
	private final long id;
	private final String name;
	private final Optional<String> guidance;
	private final long position;
	/**
	 * The only mutable state besides the sorting cache; it is changed through setOverridable.
	 */
	private boolean overridable;
	private final boolean filterable;
	private final boolean autoAddOnTheme;
	private final boolean autoApplyEverywhere;

	/**
	 * Read by sortingOrderInternal, so it must be non-null before any compareTo call between
	 * different ids.
	 */
	private final Catalog catalog;

	private SortingOrder cachedSorting;

	public static class TargetTempData {
		public long id;
		public String name;
		public Optional<String> guidance;
		public long position;
		public boolean filterable;
		public boolean overridable;
		public boolean autoAddOnTheme;
		public boolean autoApplyEverywhere;
		public Catalog catalog;
	}

	public BaseTarget(TargetTempData tempData) {
		this.id = tempData.id;
		this.name = tempData.name;
		this.guidance = tempData.guidance;
		this.position = tempData.position;
		this.overridable = tempData.overridable;
		this.filterable = tempData.filterable;
		this.autoAddOnTheme = tempData.autoAddOnTheme;
		this.autoApplyEverywhere = tempData.autoApplyEverywhere;
		this.catalog = tempData.catalog;
	}

	public final long id() {
		return id;
	}

	public final String name() {
		return name;
	}

	public final Optional<String> guidance() {
		return guidance;
	}

	public final boolean filterable() {
		return filterable;
	}

	public final boolean overridable() {
		return overridable;
	}

	public final void setOverridable(boolean overridable) {
		this.overridable = overridable;
	}

	public final boolean autoApplyEverywhere() {
		return autoApplyEverywhere;
	}

	public final boolean autoAddOnTheme() {
		return autoAddOnTheme;
	}

	public static <T extends BaseTarget> Collection<T> overridableTargets(Map<Long, T> targetById, String... filter) {
		return targetsInternal(targetById, false, filter);
	}

	public static <T extends BaseTarget> Collection<T> targets(Map<Long, T> targetById, String... filter) {
		return targetsInternal(targetById, true, filter);
	}

	/**
	 * With addAll true, every target qualifies; with false, only overridable ones do. An empty
	 * filter list accepts every qualifying target; otherwise the subclass's matches decides. The
	 * result is a new list in the map's value iteration order.
	 */
	private static <T extends BaseTarget> Collection<T> targetsInternal(Map<Long, T> targetById, boolean addAll,
			String... filter) {
		final Collection<T> col = Lists.newArrayList();
		final List<String> filters = Lists.newArrayList(filter);
		for (T el : targetById.values()) {
			if (addAll || el.overridable()) {
				if (filters.isEmpty() || el.matches(filters)) {
					col.add(el);
				}
			}
		}
		return col;
	}

	public boolean isRemovable() {
		return false;
	}

	@Override
	public long sortingPosition() {
		return position;
	}

	/**
	 * A constant family and zero price mean that family- or price-based orders never separate two
	 * targets, so the id tiebreak decides.
	 */
	@Override
	public String sortingFamily() {
		return "";
	}

	@Override
	public String sortingName() {
		return name;
	}

	@Override
	public BigDecimal sortingPrice() {
		return BigDecimal.ZERO;
	}

	/**
	 * A null result from sortingOrder is not cached, so it is recomputed on every call while
	 * NAME_ASC is returned.
	 */
	private SortingOrder sortingOrderInternal() {
		if (this.cachedSorting == null) {
			this.cachedSorting = sortingOrder(this.catalog.sorting());
		}

		if (this.cachedSorting == null) {
			return SortingOrder.NAME_ASC;
		}
		return this.cachedSorting;
	}

	protected abstract SortingOrder sortingOrder(ItemSorting itemSorting);

	public abstract boolean matches(List<String> filter);

	@Override
	public int hashCode() {
		return CommonUtils.combineHash(0, id);
	}

	@Override
	public boolean equals(Object o) {
		// Requires the exact same class, so two subclasses with equal ids are not equal.
		return o != null && o.getClass().equals(getClass()) && ((BaseTarget) o).id == this.id;
	}

	@Override
	public int compareTo(BaseTarget o) {
		// Equal ids return 0 without consulting the sorting order. Different ids use the catalog
		// order, then id order.
		int comp = CommonUtils.compareNullable(id, o.id);
		if (comp != 0) {
			final int sortComp = ItemSorting.compare(this, o, sortingOrderInternal());
			if (sortComp != 0) {
				return sortComp;
			}
		}
		return comp;
	}

	@Override
	public String toString() {
		return name + (overridable ? " is overridable" : " not overridable") + " (" + id + ")";
	}
}
