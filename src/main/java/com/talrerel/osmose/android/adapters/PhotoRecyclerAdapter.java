/*
 * Shows photos in a selectable recycler list, where each PhotoRecyclerItem wraps an IndexedUrl, an
 * index paired with a URL. Binding loads the URL's local cache path through Glide, with options
 * looked up by scaleType and decoding chosen by bitmapConfig. The public fields are read at bind
 * time, so changes appear on the next bind. configureLayout builds a framed style that view
 * holders apply when they are constructed. Each selectability check passes the item's URL and
 * position to every EntryListener.
 */
package com.talrerel.osmose.android.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.e.listeners.EntryListener;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.PhotoUtilsKt;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.android.util.recycler.adapter.SpecialItem;
import com.talrerel.osmose.android.util.recycler.expandable.ItemViewHolder;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.android.util.views.Tintable;
import com.talrerel.osmose.core.cache2.CacheFiles;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

public final class PhotoRecyclerAdapter extends SelectableAdapter {
    /**
     * Holds an entry for every PhotoStyle value, so lookup by scaleType always finds options. The
     * decode format is added per bind.
     */
    private static final Map<PhotoStyle, RequestOptions> thumbnailStyles;

    static {
        PhotoStyle[] values;
        int length = (values = PhotoStyle.values()).length;
        thumbnailStyles = Maps.newHashMap();

        for (int index = 0; index < length; index++) {
            PhotoStyle type = values[index];
            thumbnailStyles.put(type, PhotoUtilsKt.createRequestOptions(type).sizeMultiplier(ResourceUtils.memoryScale));
        }
    }

    /**
     * Zero or less keeps the layout's own width. A positive value is written into
     * LayoutParams.width, which is in pixels.
     */
    public int maxWidth;
    public final Set<EntryListener> listeners = new HashSet<>();
    public PhotoStyle scaleType = PhotoStyle.FIT_CENTER;

    public Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;

    public boolean selectionVisible = true;
    private final float elevation;
    /**
     * Stays null until configureLayout runs. Only holders constructed afterwards get the frame,
     * because binding does not apply it.
     */
    private ViewUtils.StyleParams layoutConfig;

    public PhotoRecyclerAdapter(Fragment fragment) {
        super(fragment);
        this.elevation = 0.0F;
    }

    @Override
    public final boolean isSelectable(RecyclerItem recyclerItem, int position) {
        PhotoRecyclerItem item = (PhotoRecyclerItem) recyclerItem;
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            EntryListener listener = (EntryListener) iterator.next();
            listener.onEntryChanged(((IndexedUrl) item.content()).second, position);
        }

        return super.isSelectable(item, position);
    }

    /**
     * getContext must already return a context here. For example, the 1 dp stroke is 2 px at
     * density 2, which later gives each holder 8 px of padding on every side.
     */
    public final void configureLayout() {
        this.layoutConfig = new ViewUtils.StyleParams();
        this.layoutConfig.style = Tintable.ButtonStyle.OPAQUE;
        this.layoutConfig.shape = Tintable.ButtonShape.FRAMED;
        this.layoutConfig.backgroundColor = ResourceUtils.getColorStateListCompat(this.getContext(), R.color.grey_0);
        this.layoutConfig.autoTint = false;
        this.layoutConfig.strokeEnabled = true;
        this.layoutConfig.strokeColor = ResourceUtils.getColorStateListCompat(this.getContext(), R.color.list_divider_light);
        this.layoutConfig.strokeWidth = ResourceUtils.dpToPx(this.getContext(), 1);
        notifyDataSetChanged();
    }

    public final class PhotoViewHolder extends ItemViewHolder {
        private View selectionView;
        private TalrerelImageView photoView;

        /**
         * Used for empty holders, and it leaves selectionView and photoView null, so such holders
         * cannot be bound.
         */
        public PhotoViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
        }

        public PhotoViewHolder(View view, boolean withElevation, FlexibleAdapter adapter) {
            this(view, adapter);
            if (withElevation) {
                ((CardView) view).setCardElevation(elevation);
            }

            this.selectionView = view.findViewById(R.id.item_selection);
            this.photoView = view.findViewById(R.id.item_simple_photo_photo);
            if (layoutConfig != null) {
                // Padding of four stroke widths keeps the photo inside the framed background.
                int padding = layoutConfig.strokeWidth * 4;
                view.setPadding(padding, padding, padding, padding);
                ViewUtils.applyStyleParams(view, layoutConfig);
            }
        }
    }

    public final class PhotoRecyclerItem extends SpecialItem {
        public PhotoRecyclerItem(IndexedUrl url) {
            super(url);
        }

        @Override
        public final void bindViewHolderInternal(FlexibleAdapter adapter, FlexibleViewHolder holder, int pos, List payload) {
            PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
            String url = ((IndexedUrl) this.content()).second;
            // Visibility is set both ways on every bind, because recycled holders keep the state
            // of their previous item.
            if (selectionVisible) {
                viewHolder.selectionView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectionView.setVisibility(View.GONE);
            }

            // The width is set only when maxWidth is positive, so a holder recycled after maxWidth
            // drops to 0 keeps the last width it was given.
            if (maxWidth > 0) {
                ViewGroup.LayoutParams params = viewHolder.itemView.getLayoutParams();
                params.width = maxWidth;
                viewHolder.itemView.setLayoutParams(params);
            }

            RequestBuilder<Drawable> requestBuilder =
                    PhotoRecyclerAdapter.this.getRequestManager(viewHolder.photoView.getContext())
                            .load(CacheFiles.cachePathForUrl(url))
                            .apply(
                                    thumbnailStyles
                                            .get(scaleType)
                                            .format(
                                                    bitmapConfig.equals(Bitmap.Config.RGB_565)
                                                            ? DecodeFormat.PREFER_RGB_565
                                                            : DecodeFormat.PREFER_ARGB_8888));
            viewHolder.photoView.set(requestBuilder);
        }

        @Override
        public final int getLayoutResInternal() {
            //noinspection ConstantConditions
            return PhotoRecyclerAdapter.this.elevation > 0.5F
                    ? R.layout.item_simple_photo_elevation
                    : R.layout.item_simple_photo_noelevation;
        }

        @Override
        public final FlexibleViewHolder createEmptyViewHolderInternal(FlexibleAdapter adapter, View v) {
            return new PhotoRecyclerAdapter.PhotoViewHolder(v, adapter);
        }

        @Override
        public final FlexibleViewHolder createViewHolderInternal(FlexibleAdapter adapter, View v) {
            // This uses the same 0.5 threshold as getLayoutResInternal, so the CardView cast runs
            // only on the elevation layout.
            return new PhotoRecyclerAdapter.PhotoViewHolder(v, 0.5F < elevation, adapter);
        }
    }

    /**
     * Ordering, equality and hashing all use only the index, so two entries with the same index
     * but different URLs count as equal.
     */
    public static class IndexedUrl extends Pair<Integer, String> implements Comparable {
        @Override
        public int compareTo(Object other) {
            // Casting means comparison with any non-IndexedUrl throws. For example, 2 against 5
            // gives -1, 5 against 5 gives 0, and 7 against 5 gives 1.
            IndexedUrl otherUrl = (IndexedUrl) other;
            if (this.first.intValue() < otherUrl.first.intValue()) {
                return -1;
            }
            if (this.first.equals(otherUrl.first)) {
                return 0;
            }
            return 1;
        }

        public IndexedUrl(Integer first, String second) {
            super(first, second);
        }

        @Override
        public boolean equals(Object other) {
            // The exact-class test means a subclass instance never equals an IndexedUrl, even with
            // the same index.
            return other != null
                    && other.getClass() == IndexedUrl.class
                    && this.first.equals(((IndexedUrl) other).first);
        }

        @Override
        public int hashCode() {
            // Returns the unboxed index, which stays consistent with equals comparing only first.
            return this.first;
        }
    }
}
