/*
 * Shows home slides as image rows of a fixed height. Each bound slide loads the cached copy of its
 * photo URL through Glide with one shared option set, or shows the background colour and no bitmap
 * when the slide has no usable photo. Every tap on a slide notifies all listeners added through
 * addListener, and the selectable answer then comes from the superclass.
 */
package com.talrerel.osmose.android.adapters;

import static com.talrerel.osmose.android.util.ResourceUtils.getColorCompat;
import static com.talrerel.osmose.android.util.ResourceUtils.memoryScale;
import static com.talrerel.osmose.core.cache2.CacheFiles.cachePathForUrl;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.talrerel.osmose.android.e.listeners.HomeSlideListener;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.android.util.recycler.adapter.SpecialItem;
import com.talrerel.osmose.android.util.recycler.expandable.ItemViewHolder;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.model.objects.server.HomeSlide;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Home slides adapter.
 */
public final class HomeSlidesAdapter
		extends SelectableAdapter {
	/**
	 * Shared by every slide: memory scaling, RGB_565 decoding (2 bytes per pixel instead of 4 for
	 * ARGB_8888), centre crop and an error drawable, with no placeholder.
	 */
	private static final RequestOptions slideOptions = new RequestOptions()
			.sizeMultiplier(memoryScale)
			.format(DecodeFormat.PREFER_RGB_565)
			.centerCrop()
			.error(R.drawable.placeholder_photo_error);
	/**
	 * Private, so listeners can only be added through addListener; duplicates are stored once.
	 */
	private final Set<HomeSlideListener> listeners = new HashSet<>();

	public HomeSlidesAdapter(final Fragment i_fragment) {
		super(i_fragment);
	}

	public final HomeSlideItem createItem(final HomeSlide slide) {
		return new HomeSlideItem(slide);
	}

	public final HomeSlideItem createEmptyItem(final int i_stableId) {
		return new HomeSlideItem(true, i_stableId);
	}

	public final void addListener(final HomeSlideListener i_listener) {
		listeners.add(i_listener);
	}

	@Override
	public final boolean isSelectable(final RecyclerItem i_item, final int i_position) {
		final HomeSlideItem item = (HomeSlideItem) i_item;
		// Any tapped slide notifies every listener before the superclass decides selectability.
		for (final HomeSlideListener listener : listeners) {
			listener.onHomeSlideSelected((HomeSlide) item.content());
		}
		return super.isSelectable(item, i_position);
	}

	public static final class HomeSlideViewHolder extends ItemViewHolder {
		private TalrerelImageView photoView;

		public HomeSlideViewHolder(final View view, final FlexibleAdapter i_adapter, boolean isEmpty) {
			super(view, i_adapter);
			if (isEmpty) { return; }

			// Non-empty holders get a fixed height from the dimension resource, which needs layout
			// params on the inflated view.
			view.getLayoutParams().height = view.getResources().getDimensionPixelOffset(R.dimen.homeslides_recyclers_item_height);

			photoView = view.findViewById(R.id.item_slide_photo);
		}
	}

	public final class HomeSlideItem extends SpecialItem {
		private HomeSlideItem(final boolean i_isEmpty, final int i_stableId) {
			super(i_isEmpty, i_stableId);
		}
		private HomeSlideItem(@NonNull final HomeSlide i_content) {
			super(i_content);
		}

		@Override
		public final int getLayoutResInternal() {
			return R.layout.item_slide;
		}

		@Override
		public final FlexibleViewHolder createEmptyViewHolderInternal(
				final FlexibleAdapter i_adapter,
				final View i_view) {
			return new HomeSlideViewHolder(i_view, i_adapter, true);
		}

		@Override
		public final FlexibleViewHolder createViewHolderInternal(
				final FlexibleAdapter i_adapter,
				final View i_view) {
			return new HomeSlideViewHolder(i_view, i_adapter, false);
		}

		@Override
		public final void bindViewHolderInternal(
				final FlexibleAdapter i_adapter,
				final FlexibleViewHolder i_viewHolder,
				final int i_position,
				final List i_payloads) {
			final HomeSlideViewHolder viewHolder = (HomeSlideViewHolder) i_viewHolder;
			final HomeSlide slide = (HomeSlide) content();
			// An absent photo or a null URL gives the background colour and a null bitmap, so a
			// recycled holder stops showing the previous slide. An empty URL still goes to the
			// loading branch.
			if (!slide.photo().isPresent()
					|| slide.photo().get().url() == null) {
				viewHolder.photoView.setBackgroundColor(getColorCompat(viewHolder.photoView.getContext(), R.color.background));
				viewHolder.photoView.setImageBitmap(null);
			} else {
				// The Glide builder is handed to the image view, which receives the request for
				// the slide's cached path.
				viewHolder.photoView.set(
						getRequestManager(viewHolder.photoView.getContext())
								.load(cachePathForUrl(slide.photo().get().url()))
								.apply(slideOptions)
				);
			}
		}
	}
}
