/*
 * Base for recycler adapters of the part chooser that show items of a comparable type T. Category
 * rows load their photos through a table of image request options that every instance shares, with
 * one entry per photo style. Subclasses supply item binding. This class redraws every row on the
 * main thread when the configurator reports an accessory refresh. Its view holders size themselves
 * along the scroll axis from a dimension resource, and the public scaleType picks which options a
 * category photo is loaded with.
 */
package com.talrerel.osmose.android.adapters.chooser;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.collect.Maps;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.PhotoUtilsKt;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.android.util.recycler.adapter.SpecialItem;
import com.talrerel.osmose.android.util.recycler.expandable.ItemViewHolder;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.chooser.PartChooserService;
import com.talrerel.osmose.core.chooser.ViewerController;
import com.talrerel.osmose.core.listener.AccessoryRefreshListener;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.Map;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;
import com.bumptech.glide.request.RequestOptions;

public abstract class BasePartChooserAdapter<T extends Comparable<T>>
    extends SelectableAdapter<RecyclerItem<T, ? extends FlexibleViewHolder>>
    implements AccessoryRefreshListener {

  /**
   * Built once per class load with one entry for each PhotoStyle value, so a lookup with any
   * non-null scaleType finds options. The 0.75 size multiplier makes the image loader request
   * three quarters of the target size.
   */
  static final Map<PhotoStyle, RequestOptions> optionsByScaleType = Maps.newHashMap();

  static {
    for (final PhotoStyle photoStyle : PhotoStyle.values()) {
      optionsByScaleType.put(
          photoStyle,
          PhotoUtilsKt.createRequestOptions(photoStyle)
              .sizeMultiplier(0.75f)
              .placeholder(R.drawable.placeholder_no_photo)
              .error(R.drawable.placeholder_photo_error));
    }
  }

  final boolean horizontal;
  /**
   * Read each time a category is bound, so a new value only shows on rows bound after the change.
   */
  public PhotoStyle scaleType = PhotoStyle.FIT_CENTER;

  BasePartChooserAdapter(Fragment fragment, boolean horizontal) {
    super(fragment);
    this.horizontal = horizontal;
  }

  /** Listens to the configurator: the rows are redrawn when its part screenshots are refreshed. */
  public final void attach(ViewerController configurator) {
    configurator.addListener(this);
  }

  /**
   * Needs the same controller that was given to attach, or that controller keeps holding this
   * adapter as a listener.
   */
  public final void detach(ViewerController configurator) {
    configurator.removeListener(this);
  }

  @Override
  public final void refreshAccessories() {
    // Posting to the main looper runs the redraw on the UI thread whatever thread calls this. The
    // redraw is deferred until the queued message is handled.
    new Handler(Looper.getMainLooper()).post(this::notifyDataSetChanged);
  }

  /** Shows the category's name and photo, or the no-photo placeholder. */
  final void bindCategory(CategoryViewHolder holder, PartChooserService.PartChooserCategory category) {
    holder.titleView.setText(category.getName());
    // Without a URL the no-photo drawable goes through the same request path and options, so it is
    // scaled with the current style like a real photo.
    if (category.getPhotoUrl().isPresent()) {
      holder.photoView.set(getRequestManager(holder.photoView.getContext())
          .load(category.getPhotoUrl().get()).apply(optionsByScaleType.get(scaleType)));
    } else {
      holder.photoView.set(getRequestManager(holder.photoView.getContext())
          .load(R.drawable.placeholder_no_photo).apply(optionsByScaleType.get(scaleType)));
    }
  }

  public abstract void bindItem(Object item);

  public abstract void bindHeaderItem(Object item);

  public static abstract class PartChooserBaseViewHolder extends ItemViewHolder {

    protected final TextView titleView;
    protected final TalrerelImageView photoView;
    protected final View dividerView;

    public PartChooserBaseViewHolder(View itemView, FlexibleAdapter adapter, boolean horizontal) {
      super(itemView, adapter, false);
      titleView = itemView.findViewById(R.id.item_part_chooser_title);
      photoView = itemView.findViewById(R.id.item_chooser_photo);
      dividerView = itemView.findViewById(R.id.item_part_chooser_divider);
      // The offset resource gives the item's extent along the scroll axis: its width when the list
      // scrolls horizontally and its height otherwise. The other axis fills the parent.
      final int itemWidth = itemView.getResources().getDimensionPixelOffset(getItemDimensionRes());
      if (horizontal) {
        itemView.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
        itemView.getLayoutParams().width = itemWidth;
      } else {
        itemView.getLayoutParams().height = itemWidth;
        itemView.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
      }
    }

    /**
     * Called from the base constructor before subclass fields are set, so implementations must
     * return a constant and not read instance state.
     */
    abstract int getItemDimensionRes();
  }

  /** View holder of a category row, sized like the part rows. */
  static final class CategoryViewHolder extends PartChooserBaseViewHolder {
    CategoryViewHolder(View itemView, FlexibleAdapter adapter, boolean horizontal) {
      super(itemView, adapter, horizontal);
    }

    @Override
    int getItemDimensionRes() {
      return R.dimen.furniture_part_recyclers_item_height;
    }
  }

  /** Generic category item of the part chooser. */
  abstract class PartChooserCategoryItem<
          VIEWHOLDER extends PartChooserBaseViewHolder>
      extends SpecialItem<T, VIEWHOLDER> {

    PartChooserCategoryItem(T category) {
      super(category);
    }

    PartChooserCategoryItem(boolean expandable, int initialBackgroundColor) {
      super(expandable, initialBackgroundColor);
    }

    @Override
    public final int getLayoutResInternal() {
      return R.layout.item_part_chooser_category;
    }
  }
}
