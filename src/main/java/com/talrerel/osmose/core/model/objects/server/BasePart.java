/*
 * Base for furniture parts: catalog data is copied once from a PartTempData holder into final
 * fields, and runtime state sits beside it (linked Configuration, models, photo, option item id
 * and an OptionManager). Pricing, catalog, theme and parent lookups go through the Configuration
 * set by linkTo; while unlinked, most of them return zero, empty, absent or null instead.
 * reference(), rawPrice(true) and rawEcotax() pass the catalog values through the OptionManager's
 * selected option. Subclasses supply runtime comparison, modifiable type, sorting order and
 * fileable info, and equals, hashCode and compareTo build on these.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.Optionable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.model.objects.runtime.OptionManager;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.ThemeInstance;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class BasePart implements Optionable, FurniturePart, ItemSorting.Sortable, Serializable {
	private final long id;
	private final String name;
	private final long position;
	private final String description;
	private final Optional<String> categoriesAsString;
	/**
	 * Sorted split of categoriesAsString, computed once in the constructor by categoriesAsList.
	 */
	private final List<String> categories;
	private final Optional<BigDecimal> price;
	private final Optional<BigDecimal> ecotax;
	private final long catalogId;
	private final String reference;
	private final Optional<String> family;

	private final PartInstance relationship;

	/**
	 * Null until linkTo is called; the getters below check it before delegating.
	 */
	private Configuration linkedConfig;
	/**
	 * Derived from the linked configuration's catalog, so linkTo clears it and
	 * sortingOrderInternal rebuilds it on demand.
	 */
	private SortingOrder cachedSorting;

	/**
	 * Set from the abstract getFileableInfoInternal during construction. Because that call runs
	 * inside this constructor, a subclass implementation sees its own fields still at their
	 * default values. If the result is null, getFileableInfo retries later.
	 */
	protected Pair<String, Long> fileableInfo;
	private List<TypedData> models = Lists.newArrayList();
	private Optional<Photo> photo = Optional.absent();
	public Optional<Long> optionItemId = Optional.absent();

	/**
	 * Built with this part as owner. reference(), rawPrice(true) and rawEcotax() read its selected
	 * option.
	 */
	private final OptionManager option = new OptionManager(this);

	public BasePart(PartTempData infos) {
		this.id = infos.id;
		this.name = infos.name;
		this.position = infos.position;
		this.description = infos.description;
		this.categoriesAsString = infos.categoriesAsString;
		// A null string (absent Optional) yields an empty list. For example, "b;a" gives [a, b].
		this.categories = categoriesAsList(categoriesAsString.orNull());
		this.price = infos.price;
		this.ecotax = infos.ecotax;
		this.catalogId = infos.catalogId;
		this.reference = infos.reference;
		this.family = infos.family;
		this.relationship = infos.relationship;
		this.fileableInfo = getFileableInfoInternal();
	}

	/**
	 * Copies runtime state into a part built from the same immutable data. The models list is
	 * assigned, so both parts share one list instance. Option state is handed over through
	 * OptionManager.copyIn. linkedConfig is not copied, so the copy starts unlinked.
	 */
	protected void copyExtraInfoIn(BasePart copied) {
		/* ---- Copy runtime fields. ---- */
		copied.models = models;
		copied.photo = photo;
		copied.optionItemId = optionItemId;
		option.copyIn(copied.option);
	}

	@Override
	public void linkTo(Configuration config) {
		if (linkedConfig != null) {
			onConfigurationUnlinked(linkedConfig);
		}
		this.linkedConfig = config;
		// The cached sorting belongs to the old configuration's catalog, so it must not survive a
		// relink.
		this.cachedSorting = null;
		if (linkedConfig != null) {
			onConfigurationLinked(linkedConfig);
		}
	}

	/**
	 * Mutable holder used to build parts; fillTempData writes a part's values back into it.
	 */
	public static class PartTempData {
		public long id;
		public String name;
		public long position;
		public String description;
		public Optional<String> categoriesAsString;
		public Optional<BigDecimal> price;
		public Optional<BigDecimal> ecotax;
		public long catalogId;
		public String reference;
		public Optional<String> family;
		public PartInstance relationship;

		/**
		 * Sentinel values: ids and catalogId -1, empty strings, absent optionals, and a
		 * relationship with no instance id and compatibility ids of -1.
		 */
		public void initAsEmpty() {
			id = -1;
			name = "";
			description = "";
			position = 0;
			categoriesAsString = Optional.absent();
			price = Optional.absent();
			ecotax = Optional.absent();
			catalogId = -1;
			reference = "";
			family = Optional.absent();
			relationship = PartInstance.from(Optional.absent(), new PartInstance.PartLocation(0, -1,
					Collections.emptyList()), new PartInstance.PartCompatibility(-1, -1));
		}
	}

	/**
	 * Hook run by linkTo after the new configuration is stored.
	 */
	protected void onConfigurationLinked(Configuration config) {
		// Override this
	}

	/**
	 * Hook run by linkTo while the old configuration is still stored.
	 */
	protected void onConfigurationUnlinked(Configuration config) {
		// Override this
	}

	/**
	 * Mixed into hashCode. A subclass whose compareRuntimeInfo distinguishes parts can return a
	 * matching value here.
	 */
	protected int hashCodeInternal() {
		return 0;
	}

	@Override
	public final Pair<String, Long> getFileableInfo() {
		if (null == fileableInfo) {
			this.fileableInfo = getFileableInfoInternal();
		}
		return fileableInfo;
	}

	@Override
	public Configuration configuration() {
		return linkedConfig;
	}

	@Override
	public long id() {
		return id;
	}

	@Override
	public String description() {
		return description;
	}

	@Override
	public long catalogId() {
		return catalogId;
	}

	@Override
	public String rawReference() {
		return reference;
	}

	@Override
	public String reference() {
		// The selected option may replace the catalog reference. rawReference() always returns the
		// unmodified value.
		return option.selected().reference(reference);
	}

	@Override
	public final Optional<String> family() {
		return family;
	}

	@Override
	public Optional<String> categoriesAsString() {
		return categoriesAsString;
	}

	@Override
	public final void setOptionItemId(Optional<Long> itemId) {
		this.optionItemId = itemId;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public Optional<String> subtitle() {
		// Shades show their effective reference when the configuration flag is on, and absent if
		// that reference is empty. Every other case falls back to the family.
		if (ModelConfiguration.displayShadeReferenceInChoosers && partType().equals(ModelType.shade)) {
			final String ref = reference();
			if (ref.isEmpty()) {
				return Optional.absent();
			}
			return Optional.of(ref);
		}
		return family();
	}

	@Override
	public final List<String> categories() {
		return categories;
	}

	@Override
	public boolean hasPrice() {
		// Decision table: an own price gives true. No own price and no option candidates gives
		// false. No own price but candidates gives true only when linked and the computed price is
		// non-zero. For example, a linked configuration pricing this part at 0 gives false.
		if (!price.isPresent() && !option.hasCandidates()) {
			return false;
		}
		if (!price.isPresent()) {
			return linkedConfig != null && linkedConfig.prices().parts().price(this).compareTo(BigDecimal.ZERO) != 0;
		}
		return true;
	}

	@Override
	public Optional<BigDecimal> rawPrice(boolean applyOptionPriceFilters) {
		if (applyOptionPriceFilters) {
			// The selected option may override or supply the price. Passing false returns the
			// catalog value.
			return option.selected().price(price);
		}
		return price;
	}

	@Override
	public Optional<BigDecimal> rawEcotax() {
		return optionManager().selected().ecotax(ecotax);
	}

	@Override
	public BigDecimal price() {
		if (linkedConfig == null) {
			return BigDecimal.ZERO;
		}
		return linkedConfig.prices().parts().price(this);
	}

	@Override
	public final BigDecimal priceForList() {
		if (linkedConfig == null) {
			return BigDecimal.ZERO;
		}
		return linkedConfig.prices().parts().priceForList(this);
	}

	@Override
	public BigDecimal priceForPreparation() {
		// Requires a linked configuration. Unlike price(), there is no unlinked fallback here.
		return linkedConfig.prices().parts().priceForPreparation(this);
	}

	@Override
	public final String priceAsStringForList() {
		if (linkedConfig == null) {
			return "";
		}
		return linkedConfig.prices().parts().priceAsStringForList(this);
	}

	@Override
	public PartInstance relationship() {
		return relationship;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends BaseTarget> Optional<T> parentTarget() {
		// Looks up the parent's targets for this part's modifiable type, keyed by the
		// compatibility targetId. The result is absent when there is no parent or no entry. The
		// cast to T is unchecked.
		final Optional<? extends Modifiable> parentItem = parentItem();
		if (!parentItem.isPresent()) {
			return Optional.absent();
		}

		return Optional.fromNullable((T) parentItem.get().targets(this.modifiableType()).get(
				relationship.compatibility().targetId));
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
	public List<TypedData> getTypedDatas() {
		// The live list, shared with any copy made through copyExtraInfoIn.
		return models;
	}

	@Override
	public List<Document> getDocuments(String filter) {
		return TypedData.documentsFor(models, filter);
	}

	@Override
	public Optional<Long> optionItemId() {
		return optionItemId;
	}

	@Override
	public OptionManager optionManager() {
		return option;
	}

	@Override
	public Catalog catalog() {
		if (linkedConfig == null) {
			return null;
		}
		return linkedConfig.furniture().catalog();
	}

	@Override
	public Optional<FurnitureVariant> furnitureVariant() {
		if (linkedConfig == null) {
			return Optional.absent();
		}
		return linkedConfig.furniture().currentVariant();
	}

	@Override
	public boolean isInConfiguration() {
		// Requires both a link and membership in that configuration.
		return linkedConfig != null && linkedConfig.contains(this);
	}

	@Override
	public List<Shade> shadesOnItem() {
		if (linkedConfig == null) {
			return Collections.emptyList();
		}
		List<Shade> shades;
		// Accessories collect the shades registered under their relationship id. Every other part
		// type is treated as a shade itself, so such a part must be a Shade instance or the cast
		// fails.
		if (partType().equals(ModelType.accessory)) {
			shades = linkedConfig.shadesByParentId().get(relationship.id());
		} else {
			shades = Lists.newArrayList((Shade) this);
		}
		// A missing map entry becomes an empty list.
		return shades == null ? Collections.<Shade>emptyList() : shades;
	}

	@Override
	public Furniture linkedFurniture() {
		if (linkedConfig == null) {
			return null;
		}
		return linkedConfig.furniture();
	}

	@Override
	public Optional<? extends Modifiable> parentItem() {
		if (configuration() == null) {
			return Optional.absent();
		}
		relationship.compatibility();
		// A parentId of -1 means the part hangs on the configuration's structure; any other value
		// is looked up as an accessory instance id.
		final long id = relationship.location().parentId;
		if (id == -1) {
			return Optional.of(configuration().structure());
		}
		return configuration().accessoryForInstanceId(id);
	}

	@Override
	public ModelType optionableType() {
		return partType();
	}

	@Override
	public Set<Optionable> optionablesInConfig() {
		if (linkedConfig != null) {
			return linkedConfig.currentOptionables();
		}
		return Collections.emptySet();
	}

	@Override
	public Optional<ThemeInstance> themeInstance() {
		if (linkedConfig == null) {
			return Optional.absent();
		}
		return Optional.of(linkedConfig.themeInstance());
	}

	@Override
	public Optional<ParametricInformation> parametricInformation() {
		if (linkedConfig != null && linkedConfig.hasParametricInformation()) {
			return Optional.of(linkedConfig.parametricInformation());
		}
		return Optional.absent();
	}

	@Override
	public String sortingFamily() {
		// An absent family sorts as the empty string.
		return family.or("");
	}

	@Override
	public String sortingName() {
		return name;
	}

	/**
	 * @return The {@link #price()} asked by this {@link Configuration}, or zero if it's not yet linked to any
	 * {@link Configuration}.
	 */
	@Override
	public BigDecimal sortingPrice() {
		final Configuration config = configuration();
		if (config == null) {
			return BigDecimal.ZERO;
		} else {
			return config.prices().parts().price(this);
		}
	}

	@Override
	public long sortingPosition() {
		return position;
	}

	@Override
	public boolean equals(Object o) {
		// Parts match when the id and relationship are equal and the subclass finds no runtime
		// difference.
		if (o == null || !(o instanceof BasePart)) {
			return false;
		}
		final BasePart part = (BasePart) o;
		if (part.id != this.id) {
			return false;
		}
		if (!CommonUtils.objectsEqual(part.relationship, this.relationship)) {
			return false;
		}
		return compareRuntimeInfo(part) == 0;
	}

	@Override
	public int hashCode() {
		// Combines the same fields equals uses, with hashCodeInternal standing in for the runtime
		// information.
		int hash = CommonUtils.combineHash(0, id);
		hash = CommonUtils.combineHash(hash, relationship);
		hash = CommonUtils.combineHash(hash, hashCodeInternal());
		return hash;
	}

	@Override
	public int compareTo(FurniturePart o) {
		// Parts of different classes are ordered by class name.
		if (o.getClass() != this.getClass()) {
			return this.getClass().getName().compareTo(o.getClass().getName());
		}

		final BasePart otherPart = (BasePart) o;
		// Equal ids fall through to the relationship and runtime comparisons. If the relationships
		// differ, their order decides the result. Different ids use the catalog
		// sorting order when the part is linked, with id order as the tiebreak.
		int comp = CommonUtils.compareNullable(id, otherPart.id);
		if (comp == 0) {
			comp = CommonUtils.compareNullable(relationship, otherPart.relationship);
			if (comp == 0) {
				return compareRuntimeInfo(otherPart);
			}
		} else {
			if (configuration() != null) {
				// Uses this part's sorting order, not the other part's.
				final int sortComp = ItemSorting.compare(this, otherPart, sortingOrderInternal());
				if (sortComp != 0) {
					return sortComp;
				}
			}
		}
		return comp;
	}

	@Override
	public String toString() {
		return id() + "_" + name() + "_" + rawReference();
	}

	protected abstract int compareRuntimeInfo(BasePart o);

	protected abstract Modifiable.ModifiableType modifiableType();

	/**
	 * The order is cached only once linked; an unlinked call caches nothing, so a later link still
	 * computes it. NAME_ASC is used when unlinked or when the subclass returns null.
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

	protected abstract Pair<String, Long> getFileableInfoInternal();

	/**
	 * Writes every constructor field back except position, which the holder keeps from before.
	 */
	protected final void fillTempData(PartTempData infos) {
		fillTempData(infos, relationship);
	}

	/**
	 * Same as above but with a substitute relationship, so a copy can be placed elsewhere.
	 */
	protected final void fillTempData(PartTempData infos, PartInstance relationship) {
		infos.id = this.id;
		infos.name = this.name;
		infos.description = this.description;
		infos.categoriesAsString = this.categoriesAsString;
		infos.price = this.price;
		infos.ecotax = this.ecotax;
		infos.catalogId = this.catalogId;
		infos.reference = this.reference;
		infos.family = this.family;
		infos.relationship = relationship;
	}

	/**
	 * Splits on ';' and sorts in natural string order. For example, "a;;b" becomes ["", "a", "b"],
	 * and a null argument gives an empty list.
	 */
	public static List<String> categoriesAsList(String categoriesAsString) {
		final List<String> categories = Lists.newArrayList();
		if (categoriesAsString != null) {
			Collections.addAll(categories, categoriesAsString.split(";"));
		}
		Collections.sort(categories);
		return categories;
	}
}
