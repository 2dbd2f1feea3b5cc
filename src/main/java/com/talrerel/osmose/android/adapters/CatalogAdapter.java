/*
 * Shows catalogs in a selectable recycler list, each row holding a catalog name and a photo
 * thumbnail. A static table, built once, maps each PhotoStyle to image-loading options, and
 * binding looks up the entry for the catalog's thumbnail style. The adapter wraps each Catalog in
 * a CatalogItem, which creates a CatalogViewHolder and fills it on bind. Before deferring to the
 * base class, each selectability check passes the catalog to every registered CatalogListener.
 */
package com.talrerel.osmose.android.adapters;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.e.listeners.CatalogListener;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.PhotoUtilsKt;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.android.util.recycler.adapter.SpecialItem;
import com.talrerel.osmose.android.util.recycler.expandable.ItemViewHolder;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.cache2.CacheFiles;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Recycler adapter listing catalogs with their thumbnail and name.
 */
public final class CatalogAdapter extends SelectableAdapter {
  /**
   * Holds an entry for every PhotoStyle value, so lookup by any style finds options. It is filled
   * once in the static block and only read afterwards.
   */
  private static final Map<PhotoStyle, RequestOptions> thumbnailStyles;

  static {
    thumbnailStyles = Maps.newHashMap();
    for (PhotoStyle type : PhotoStyle.values()) {
      // Each entry starts from the style's own options and scales the decoded size by memoryScale.
      // It prefers 16-bit RGB_565 decoding, shows the no-photo drawable while loading and shows
      // the error drawable on failure.
      thumbnailStyles.put(
          type,
          PhotoUtilsKt.createRequestOptions(type)
              .sizeMultiplier(ResourceUtils.memoryScale)
              .format(DecodeFormat.PREFER_RGB_565)
              .placeholder(R.drawable.placeholder_no_photo)
              .error(R.drawable.placeholder_photo_error));
    }
  }

  /**
   * Public and mutable, so callers add and remove listeners directly. Being a HashSet, a listener
   * added twice is notified once, and notification order is not fixed.
   */
  public final Set<CatalogListener> listeners = new HashSet<>();

  public CatalogAdapter(Fragment fragment) {
    super(fragment);
  }

  /**
   * Listeners hear about the catalog on every selectability check, even when the base class then
   * answers false. The casts require every item in this adapter to be a CatalogItem holding a
   * Catalog.
   */
  @Override
  public final boolean isSelectable(RecyclerItem recyclerItem, int position) {
    CatalogItem item = (CatalogItem) recyclerItem;
    for (CatalogListener listener : listeners) {
      listener.onCatalogSelected((Catalog) item.content());
    }
    return super.isSelectable(item, position);
  }

  public final CatalogItem createItem(final Catalog catalog) {
    return new CatalogItem(catalog);
  }

  public final class CatalogItem extends SpecialItem {

    private CatalogItem(Catalog catalog) {
      super(catalog);
    }

    private CatalogItem(boolean special, int id) {
      super(special, id);
    }

    @Override
    public final FlexibleViewHolder createEmptyViewHolderInternal(FlexibleAdapter adapter, View view) {
      // Empty holders are built in placeholder mode, so they never look up the name or image
      // views.
      return new CatalogViewHolder(view, adapter, true);
    }

    @Override
    public final FlexibleViewHolder createViewHolderInternal(FlexibleAdapter adapter, View view) {
      return new CatalogViewHolder(view, adapter, false);
    }

    @Override
    public final int getLayoutResInternal() {
      return R.layout.item_catalog;
    }

    @Override
    public final void bindViewHolderInternal(FlexibleAdapter adapter, FlexibleViewHolder holder, int pos, List payload) {
      CatalogViewHolder viewHolder = (CatalogViewHolder) holder;
      viewHolder.nameView.setText(((Catalog) this.content()).getName());
      // A catalog without a photo gets the static placeholder directly, and no load request is
      // made.
      if (((Catalog) this.content()).photo().isPresent()) {
        // Loads from the local cache path derived from the photo URL, not from the URL itself,
        // using the enclosing adapter's request manager.
        RequestBuilder<Drawable> requestBuilder =
            CatalogAdapter.this
                .getRequestManager(viewHolder.backgroundView.getContext())
                .load(CacheFiles.cachePathForUrl(((Catalog) this.content()).photo().get().url()))
                .apply(thumbnailStyles.get(((Catalog) this.content()).catalogThumbnailPhotoStyle()));
        // The thumbnail style is passed again so applyPhotoStyle can adjust the request for the
        // target view before the image view receives it.
        viewHolder.backgroundView.set(
            PhotoUtilsKt.applyPhotoStyle(
                requestBuilder,
                viewHolder.backgroundView,
                ((Catalog) this.content()).catalogThumbnailPhotoStyle()));
      } else {
        viewHolder.backgroundView.setImageResource(R.drawable.placeholder_no_photo);
      }
    }
  }

  /**
   * Both view fields stay null for placeholder holders, so only holders built with placeholder
   * false can go through bindViewHolderInternal.
   */
  public static final class CatalogViewHolder extends ItemViewHolder {
    private TextView nameView;
    private TalrerelImageView backgroundView;

    public CatalogViewHolder(View view, FlexibleAdapter adapter, boolean placeholder) {
      super(view, adapter);
      // Placeholder holders look up no child views.
      if (!placeholder) {
        this.backgroundView = view.findViewById(R.id.item_catalog_background);
        this.nameView = view.findViewById(R.id.item_catalog_name);
      }
    }
  }
}
