/*
 * Pages through a list of photos in a ViewPager, inflating a new page view for each position. Each
 * page loads with Glide from the local cache path of its photo URL. Every setter changes state and
 * calls notifyDataSetChanged, and because getItemPosition always returns POSITION_NONE, that
 * rebuilds every page with the new settings. Page views are tagged with their position, and
 * isViewFromObject matches pages on that tag. Clicking a page passes the photo URL and position to
 * every EntryListener.
 */
package com.talrerel.osmose.android.adapters;

import android.graphics.Bitmap.Config;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.e.listeners.EntryListener;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.PhotoUtilsKt;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.cache2.CacheFiles;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PhotoPagerAdapter extends PagerAdapter {
    /**
     * Unlike the recycler adapters, these options carry no decode format or placeholders. The
     * format is chosen per page in instantiateItem from bitmapConfig.
     */
    private static final Map<PhotoStyle, RequestOptions> thumbnailStyles;

    static {
        thumbnailStyles = Maps.newHashMap();
        PhotoStyle[] values = PhotoStyle.values();
        int length = values.length;
        for (int i = 0; i < length; i += 1) {
            PhotoStyle type = values[i];
            thumbnailStyles.put(type, PhotoUtilsKt.createRequestOptions(type).sizeMultiplier(ResourceUtils.memoryScale));
        }
    }

    /**
     * The list is private and changed only through clearPhotos and addPhotos, which both notify
     * the pager.
     */
    private final List<Photo> photos = new ArrayList<>();
    public final Set<EntryListener> listeners = new HashSet<>();
    private int spacing;
    private int edgePadding;
    private boolean selectionVisible;
    private final float elevation;
    private float edgeScaleDelta;
    private float pageWidth = 1.0F;
    private PhotoStyle scaleType = PhotoStyle.FIT_CENTER;
    private Config bitmapConfig = Config.RGB_565;

    /**
     * With elevation fixed at 0 here, instantiateItem always takes the no-elevation layout.
     */
    public PhotoPagerAdapter() {
        this.selectionVisible = true;
        this.elevation = 0.0F;
    }

    public final void clearPhotos() {
        this.photos.clear();
        this.notifyDataSetChanged();
    }

    public final void addPhotos(Collection<Photo> photos) {
        // Appends without deduplication, so the same photo can appear on several pages.
        this.photos.addAll(photos);
        this.notifyDataSetChanged();
    }

    public final void setScaleType(PhotoStyle scaleType) {
        this.scaleType = scaleType;
        this.notifyDataSetChanged();
    }

    public final void setBitmapConfig(Config bitmapConfig) {
        this.bitmapConfig = bitmapConfig;
        this.notifyDataSetChanged();
    }

    public final void hideSelection() {
        this.selectionVisible = false;
        this.notifyDataSetChanged();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        Photo img = this.photos.get(position);
        Object view;
        // Only an elevation above 0.5 selects the CardView layout, which makes the cast below
        // valid.
        if (this.elevation > 0.5F) {
            view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_simple_photo_elevation, container, false);
            ((CardView) view).setCardElevation(this.elevation);
        } else {
            view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_simple_photo_noelevation, container, false);
        }

        ((View) view).setTag(position);
        ((View) view).setOnClickListener(clicked -> {
            // The handler captures img and position at inflate time. Since any change through this
            // adapter rebuilds the pages, those captured values match the page.
            String uniqueKey = img.url();
            Iterator iterator = this.listeners.iterator();

            while (iterator.hasNext()) {
                EntryListener listener = (EntryListener) iterator.next();
                listener.onEntryChanged(uniqueKey, position);
            }

        });
        View selection = ((View) view).findViewById(R.id.item_selection);
        if (this.selectionVisible) {
            selection.setVisibility(View.VISIBLE);
        } else {
            selection.setVisibility(View.GONE);
        }

        // With three photos, page 0 gets edgePadding on the left and spacing on the right. Page 1
        // gets 0 and spacing, and page 2 gets 0 and edgePadding. A single photo is both first and
        // last, but the position != 0 test gives it spacing on the right.
        int paddingLeft = position == 0 ? this.edgePadding : 0;
        int paddingRight = position == this.getCount() - 1 && position != 0 ? this.edgePadding : this.spacing;
        ((View) view).setPadding(paddingLeft, ((View) view).getPaddingTop(), paddingRight, ((View) view).getPaddingBottom());
        TalrerelImageView viewHolder = (TalrerelImageView) ((View) view).findViewById(R.id.item_simple_photo_photo);
        // An RGB_565 bitmapConfig maps to PREFER_RGB_565, and any other config maps to
        // PREFER_ARGB_8888.
        RequestBuilder<Drawable> requestBuilder = Glide.with(container.getContext()).load(CacheFiles.cachePathForUrl(img.url())).apply(thumbnailStyles.get(this.scaleType).format(this.bitmapConfig.equals(Config.RGB_565) ? DecodeFormat.PREFER_RGB_565 : DecodeFormat.PREFER_ARGB_8888));
        viewHolder.set(requestBuilder);
        // PagerAdapter requires the page to be added to the container here, and the returned view
        // is the key later passed to destroyItem and isViewFromObject.
        container.addView((View) view);
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public final float getPageWidth(int position) {
        // For example, with pageWidth 0.8 and edgeScaleDelta 0.1, first and last pages take 0.9 of
        // the width and middle pages take 0.8. A lone page takes 1 - 0.1 = 0.9.
        return this.getCount() == 1 ? 1.0F - this.edgeScaleDelta : (position != 0 && position != this.getCount() - 1 ? this.pageWidth : this.pageWidth + this.edgeScaleDelta);
    }

    @Override
    public final int getItemPosition(Object object) {
        // Returns POSITION_NONE, so the pager rebuilds every page whenever the data set changes.
        return POSITION_NONE;
    }

    @Override
    public final int getCount() {
        return this.photos.size();
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // Compares the position tags set in instantiateItem. Unboxing throws if either view lacks
        // a tag, so both views must come from this adapter.
        return (int) ((Integer) ((View) object).getTag()) == (int) ((Integer) view.getTag());
    }

}
