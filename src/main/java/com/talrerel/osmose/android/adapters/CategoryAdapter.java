/*
 * Shows categories as list rows with optional section headers, taking row layout, height and text
 * behaviour from a mutable CellStyle and the header look from a HeaderStyle. On its first bind,
 * each row or header builds a CategoryState whose imageBinder closure fixes how its photo view is
 * filled. The closure either shows a placeholder, loads a bundled random asset, or loads the
 * cached copy of the category's photo URL through Glide, using PictureDrawable for SVG. Later
 * binds reuse that closure. When the photo style is PARENT_POLICY, the style is resolved per
 * catalog through DataLayer and memoized in a static map that each constructor clears. Taps on
 * categories without children notify listeners, and no item is ever selectable.
 */
package com.talrerel.osmose.android.adapters;

import static com.talrerel.osmose.android.util.PhotoUtilsKt.applyPhotoStyle;
import static com.talrerel.osmose.android.util.PhotoUtilsKt.createRequestOptions;
import static com.talrerel.osmose.android.util.ResourceUtils.getColorCompat;
import static com.talrerel.osmose.android.util.ResourceUtils.memoryScale;
import static com.talrerel.osmose.android.util.ViewUtils.setBackgroundKeepPadding;
import static com.talrerel.osmose.core.cache2.CacheFiles.cachePathForUrl;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.e.listeners.CategoryListener;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.adapter.BaseRecyclerItem;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.android.util.recycler.adapter.ValueItem;
import com.talrerel.osmose.android.util.recycler.expandable.ItemViewHolder;
import com.talrerel.osmose.android.util.svg.SvgLayerTypeListener;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.function.Consumer;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Category adapter.
 */
public final class CategoryAdapter
		extends SelectableAdapter<RecyclerItem<Category, ? extends FlexibleViewHolder>> {

	/**
	 * Holds one Glide option set per PhotoStyle, built once at class load with the memory scale
	 * and the placeholder and error drawables. Binders look options up by the resolved style, so
	 * every style value has an entry.
	 */
	private static final Map<PhotoStyle, RequestOptions> photoOptions = Maps.newHashMap();
	/**
	 * Caches catalog id to photo style for PARENT_POLICY lookups. It is static, so all adapters
	 * share it, and each constructor clears it, dropping entries gathered by earlier adapters.
	 */
	private static final Map<Long, PhotoStyle> catalogPhotoStyles;

	static {
		for (final PhotoStyle style : PhotoStyle.values()) {
			photoOptions.put(
					style,
					createRequestOptions(style)
							.sizeMultiplier(memoryScale)
							.placeholder(R.drawable.placeholder_no_photo)
							.error(R.drawable.placeholder_photo_error)
			);
		}
		catalogPhotoStyles = new HashMap<>();
	}

	public final Set<CategoryListener> listeners = new HashSet<>();
	/**
	 * Keeps the constructor's style while cellStyle may be reassigned. Layout choice, row height
	 * and binding all read cellStyle at the moment they run.
	 */
	public final CellStyle initialCellStyle;
	public CellStyle cellStyle;
	private final HeaderStyle headerStyle;
	private final PhotoStyle photoStyle;
	/**
	 * Asset file names under randomcategories, used when a category has no photo. The index is
	 * position modulo size, so with 3 names a row at position 7 uses index 1. An empty list means
	 * such categories get the placeholder.
	 */
	private final List<String> randomPhotoNames;

	public CategoryAdapter(final Fragment i_fragment, CellStyle i_cellStyle, HeaderStyle i_headerStyle, PhotoStyle i_photoStyle, List<String> i_randomPhotoNames) {
		super(i_fragment);
		setDisplayHeadersAtStartUp(true);
		initialCellStyle = i_cellStyle;
		cellStyle = i_cellStyle;
		headerStyle = i_headerStyle;
		photoStyle = i_photoStyle;
		randomPhotoNames = i_randomPhotoNames;
		catalogPhotoStyles.clear();
	}

	public final CategoryItem createItem(final Category category, @Nullable final CategoryHeader header) {
		return new CategoryItem(category, header);
	}

	/**
	 * Only leaf categories (empty children) notify listeners, and returning false keeps every item
	 * out of the selection state, whether it is a leaf or has children.
	 */
	@Override
	public final boolean isSelectable(
			final RecyclerItem<Category, ? extends FlexibleViewHolder> i_item,
			final int i_position) {
		if (i_item.content().categoryChildren().isEmpty()) {
			for (final CategoryListener listener : listeners) {
				listener.onCategorySelected(i_item.content());
			}
		}
		return false;
	}

	/**
	 * hasPhoto selects the header layout with a photo and decides whether the header builds and
	 * calls an image binder.
	 */
	public enum HeaderStyle {
		SIMPLE(false), WITH_PHOTO(true);

		private final boolean hasPhoto;

		HeaderStyle(boolean withPhoto) {
			hasPhoto = withPhoto;
		}
	}

	/**
	 * Each style gives the row height dimension applied when the holder is created, the value
	 * passed to setMinLines, whether the text container and divider get the background colour,
	 * that colour resource, whether a photo is bound and whether the subtitle may show.
	 */
	public enum CellStyle {
		BASIC(R.dimen.category_recyclers_item_height, -1, true, R.color.item_background, true, true),
		SMALL(R.dimen.category_recyclers_small_item_height, -1, true, R.color.item_background, true, true),
		NO_PHOTO(R.dimen.category_recyclers_no_photo_item_height, -1, true, R.color.item_background, false, true),
		TINY_PHOTO(R.dimen.category_recyclers_tiny_item_height, 2, false, R.color.item_background, true, false),
		TINY_SIDE_PHOTO(R.dimen.category_recyclers_side_photo_item_height, 2, true, R.color.grey_200, true, false);

		private final int heightDimen, minLines, backgroundColor;
		private final boolean hasBackground, hasPhoto, hasSubtitle;

		CellStyle(int i_heightDimen, int i_minLines, boolean i_hasBackground, int i_backgroundColor, boolean i_hasPhoto, boolean i_hasSubtitle) {
			heightDimen = i_heightDimen;
			minLines = i_minLines;
			hasBackground = i_hasBackground;
			backgroundColor = i_backgroundColor;
			hasPhoto = i_hasPhoto;
			hasSubtitle = i_hasSubtitle;
		}
	}

	/**
	 * Built once per item on first bind and kept on the item, so the URL choice, the random-photo
	 * index and the photo-style lookup are not repeated. The random index therefore stays tied to
	 * the position of that first bind.
	 */
	private final static class CategoryState {
		private Consumer<TalrerelImageView> imageBinder;
	}

	private interface StatefulCategory {
		Category category();
		CategoryState state();
		void setState(final CategoryState i_state);
	}

	public static final class CategoryViewHolder extends ItemViewHolder {
		private TalrerelImageView backgroundImage;
		private View divider;
		private View textContainer;
		private TextView nameText;
		private TextView subtitleText;

		/**
		 * Empty holders skip every lookup and keep null fields. The text container falls back to
		 * the root view, and divider and subtitle may be null for layouts without them, which
		 * binding checks.
		 */
		public CategoryViewHolder(final View view, final FlexibleAdapter i_adapter, boolean isEmpty) {
			super(view, i_adapter);
			if (isEmpty) { return; }
			backgroundImage = view.findViewById(R.id.item_category_background);
			divider = view.findViewById(R.id.item_category_divider);
			textContainer = view.findViewById(R.id.item_category_text_container);
			if (textContainer == null) { textContainer = view; }
			nameText = view.findViewById(R.id.item_category_name);
			subtitleText = view.findViewById(R.id.item_category_subtitle);
		}
	}

	/**
	 * Inner (non-static) so it can read the adapter's header style, photo style and random photo
	 * names.
	 */
	public final class CategoryHeader extends ValueItem implements StatefulCategory {
		private CategoryState state;

		private CategoryHeader(@NonNull final Category category) {
			super(category);
		}

		@Override
		public final void bindViewHolder(
				final FlexibleAdapter i_adapter,
				final RecyclerView.ViewHolder i_viewHolder,
				final int i_position,
				final List i_payloads) {
			final CategoryViewHolder viewHolder = (CategoryViewHolder) i_viewHolder;
			CategoryState state = this.state();
			// State is built only on the first bind and reused afterwards.
			if (state == null) {
				state = new CategoryState();
				// Headers never use the background colour: the placeholder branch sets none, and
				// the loader always clears the background.
				final boolean showBackground = false;
				final Category category = category();
				if (headerStyle.hasPhoto) {
					boolean isRandomPhoto = false;
					String imageUrl = null;
					// A photo that is present but has a null or empty URL becomes null, so it gets
					// the placeholder rather than a random photo.
					if (category.photo().isPresent()) {
						imageUrl = category.photo().get().url();
						if (imageUrl != null) {
							if (imageUrl.isEmpty()) { imageUrl = null; }
						}
					} else if (!randomPhotoNames.isEmpty()) {
						isRandomPhoto = true;
						imageUrl = "file:///android_asset/randomcategories/" + randomPhotoNames.get(i_position % randomPhotoNames.size());
					}
					if (imageUrl == null) { // No photo at all, not even default
						state.imageBinder = imageView -> {
							if (showBackground) { imageView.setBackgroundColor(getColorCompat(imageView.getContext(), cellStyle.backgroundColor)); }
							imageView.setImageResource(R.drawable.placeholder_no_photo);
						};
					} else {
						final PhotoStyle finalPhotoStyle;
						// Under PARENT_POLICY the style comes from the catalog cache. A miss asks
						// DataLayer for the category's catalog and stores its style under the
						// catalog id, so later categories of that catalog skip the query.
						if (CategoryAdapter.this.photoStyle == PhotoStyle.PARENT_POLICY) {

							if (catalogPhotoStyles.containsKey(category.catalog().getId())) {
								finalPhotoStyle = catalogPhotoStyles.get(category.catalog().getId());
							} else {
								finalPhotoStyle = DataLayer.catalogs().getCatalogByCategory(category.id()).categoryPhotoStyle();
								catalogPhotoStyles.put(category.catalog().getId(), finalPhotoStyle);
							}
						} else { finalPhotoStyle = CategoryAdapter.this.photoStyle; }
						final String finalImageUrl = imageUrl;
						final boolean finalIsRandomPhoto = isRandomPhoto;
						state.imageBinder = imageView -> {
							setBackgroundKeepPadding(imageView, null);
							final Context context = imageView.getContext();
							// Random photos are asset URIs used as they are, while server photos
							// are mapped to their local cache path.
							final String path = finalIsRandomPhoto ? finalImageUrl : cachePathForUrl(finalImageUrl);
							final RequestManager manager = getRequestManager(context);
							RequestBuilder requestBuilder;
							// Paths ending in "svg" are decoded to a PictureDrawable with an SVG
							// layer-type listener; anything else loads as an ordinary drawable.
							if (path.endsWith("svg")) {
								requestBuilder = manager
										.as(PictureDrawable.class)
										.listener(new SvgLayerTypeListener());
							} else {
								requestBuilder = manager.asDrawable();
							}
							requestBuilder = requestBuilder
									.load(path)
									.apply(photoOptions.get(finalPhotoStyle));
							if (!showBackground) { setBackgroundKeepPadding(imageView, null); }
							// applyPhotoStyle receives the request, the view, the resolved style,
							// whether the background stays transparent, and the colour; the result
							// is handed to the image view.
							imageView.set(applyPhotoStyle(requestBuilder, imageView, finalPhotoStyle, !showBackground, cellStyle.backgroundColor));
						};
					}
				} else {
					state.imageBinder = null;
				}
				setState(state);
			}

			viewHolder.nameText.setText(((Category) content()).getName());
			// The name is set on every bind, and the stored binder runs only when the header style
			// has a photo, since it is null otherwise.
			if (headerStyle.hasPhoto) { state.imageBinder.accept(viewHolder.backgroundImage); }
		}

		@Override
		public final int getLayoutRes() {
			// A header style not matched here reaches the throw below.
			switch (headerStyle) {
				case SIMPLE:
					return R.layout.item_category_header;
				case WITH_PHOTO:
					return R.layout.item_category_header_withphoto;
			}
			throw new IllegalArgumentException("Unsupported header style : " + headerStyle);
		}

		@Override
		public final Category category() {
			return (Category) content();
		}

		@Override
		public final CategoryState state() {
			return state;
		}

		@Override
		public final void setState(final CategoryState state) {
			this.state = state;
		}

		@Override
		public final RecyclerView.ViewHolder createViewHolder(final View view, final FlexibleAdapter adapter) {
			return new CategoryViewHolder(view, adapter, false);
		}
	}

	public class CategoryItem
			extends BaseRecyclerItem<Category, CategoryViewHolder, CategoryHeader>
			implements StatefulCategory {
		private CategoryState state;

		private CategoryItem(final boolean i_isEmpty, final int i_stableId) {
			super(i_isEmpty, i_stableId);
		}

		private CategoryItem(@NonNull final Category category, @Nullable final CategoryHeader header) {
			super(category, header);
		}

		@Override
		public int getLayoutResInternal() {
			// Reads the current cellStyle, so reassigning it changes the layout chosen for rows
			// created afterwards.
			switch (cellStyle) {
				case BASIC:
				case SMALL:
					return R.layout.item_category_with_elevation;
				case TINY_PHOTO:
					return R.layout.item_category_no_elevation;
				case TINY_SIDE_PHOTO:
					return R.layout.item_category_side_photo;
				case NO_PHOTO:
					return R.layout.item_category_no_photo;
			}
			throw new IllegalArgumentException("Unsupported cell style : " + cellStyle);
		}

		@Override
		public CategoryViewHolder createViewHolderInternal(
				final FlexibleAdapter i_adapter,
				final View i_view) {
			// Height is fixed here from the style's dimension when the holder is created. This
			// needs the inflated view to already have layout params.
			i_view.getLayoutParams().height = i_view.getResources().getDimensionPixelOffset(cellStyle.heightDimen);
			return new CategoryViewHolder(i_view, i_adapter, false);
		}

		@Override
		public CategoryViewHolder createEmptyViewHolderInternal(
				final FlexibleAdapter i_adapter, final View i_view) {
			return new CategoryViewHolder(i_view, i_adapter, true);
		}

		@Override
		public void bindViewHolderInternal(
				final FlexibleAdapter i_adapter,
				final CategoryViewHolder i_viewHolder,
				final int i_position,
				final List i_payloads) {
			final boolean showPhoto = cellStyle.hasPhoto;

			CategoryState state = this.state();
			// State is also rebuilt when a photo is now shown but the stored binder is null. This
			// happens when the state was built while cellStyle had no photo and cellStyle was then
			// changed to one with a photo.
			if (state == null || (showPhoto && state.imageBinder == null)) {
				state = new CategoryState();
				// The background flag is taken from the cell style current when the state is built
				// and captured in the binder.
				final boolean showBackground = false || cellStyle.hasBackground;
				final Category category = category();
				if (showPhoto) {
					boolean isRandomPhoto = false;
					String imageUrl = null;
					if (category.photo().isPresent()) {
						imageUrl = category.photo().get().url();
						if (imageUrl != null) {
							if (imageUrl.isEmpty()) { imageUrl = null; }
						}
					} else if (!randomPhotoNames.isEmpty()) {
						isRandomPhoto = true;
						imageUrl = "file:///android_asset/randomcategories/" + randomPhotoNames.get(i_position % randomPhotoNames.size());
					}
					if (imageUrl == null) { // No photo at all, not even default
						state.imageBinder = imageView -> {
							if (showBackground) { imageView.setBackgroundColor(getColorCompat(imageView.getContext(), cellStyle.backgroundColor)); }
							imageView.setImageResource(R.drawable.placeholder_no_photo);
						};
					} else {
						final PhotoStyle finalPhotoStyle;
						if (CategoryAdapter.this.photoStyle == PhotoStyle.PARENT_POLICY) {

							if (catalogPhotoStyles.containsKey(category.catalog().getId())) {
								finalPhotoStyle = catalogPhotoStyles.get(category.catalog().getId());
							} else {
								finalPhotoStyle = DataLayer.catalogs().getCatalogByCategory(category.id()).categoryPhotoStyle();
								catalogPhotoStyles.put(category.catalog().getId(), finalPhotoStyle);
							}
						} else { finalPhotoStyle = CategoryAdapter.this.photoStyle; }
						final String finalImageUrl = imageUrl;
						final boolean finalIsRandomPhoto = isRandomPhoto;
						state.imageBinder = imageView -> {
							setBackgroundKeepPadding(imageView, null);
							final Context context = imageView.getContext();
							final String path = finalIsRandomPhoto ? finalImageUrl : cachePathForUrl(finalImageUrl);
							RequestManager manager = CategoryAdapter.this.getRequestManager(context);
							RequestBuilder requestBuilder;
							if (path.endsWith("svg")) {
								requestBuilder = manager
										.as(PictureDrawable.class)
										.listener(new SvgLayerTypeListener());
							} else {
								requestBuilder = manager.asDrawable();
							}
							requestBuilder = requestBuilder
									.load(path)
									.apply(photoOptions.get(finalPhotoStyle));
							if (!showBackground) { setBackgroundKeepPadding(imageView, null); }
							imageView.set(applyPhotoStyle(requestBuilder, imageView, finalPhotoStyle, !showBackground, cellStyle.backgroundColor));
						};
					}
				} else {
					state.imageBinder = null;
				}
				setState(state);
			}

			i_viewHolder.nameText.setText(content().getName());
			// minLines comes from the current style, either 2 or -1 depending on the style.
			i_viewHolder.nameText.setMinLines(cellStyle.minLines);
			if (i_viewHolder.subtitleText != null) {
				final String subtitle = content().getSubtitle();
				// The subtitle is hidden when it is null, empty or not allowed by the style; the
				// outer check covers layouts without a subtitle view.
				if (subtitle == null || subtitle.isEmpty() || !cellStyle.hasSubtitle) {
					i_viewHolder.subtitleText.setVisibility(View.GONE);
				} else {
					i_viewHolder.subtitleText.setVisibility(View.VISIBLE);
					i_viewHolder.subtitleText.setText(subtitle);
				}
			}
			// The colour resource is applied as a background resource. Without a background the
			// container's background is cleared, so a recycled view does not keep the previous
			// one.
			if (cellStyle.hasBackground) {
				i_viewHolder.textContainer.setBackgroundResource(cellStyle.backgroundColor);
			} else {
				i_viewHolder.textContainer.setBackground(null);
			}
			if (cellStyle.hasPhoto) {
				if (i_viewHolder.divider != null) {
					// The divider shows with a background and is INVISIBLE otherwise, which keeps
					// its space in the layout.
					i_viewHolder.divider.setVisibility(cellStyle.hasBackground ? View.VISIBLE : View.INVISIBLE);
				}
				// A binder exists here because the state is rebuilt above whenever the photo flag
				// is set and no binder was built before.
				state.imageBinder.accept(i_viewHolder.backgroundImage);
			}
		}

		@Override
		public Category category() {
			return content;
		}

		@Override
		public CategoryState state() {
			return state;
		}

		@Override
		public void setState(final CategoryState state) {
			this.state = state;
		}
	}
}
