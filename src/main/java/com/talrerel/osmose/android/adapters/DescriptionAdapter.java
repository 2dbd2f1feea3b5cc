/*
 * Lists the sections of a furniture description: album, reviews, details, more info, full
 * description, and a divider for any other tab. Each item wraps a `DescriptionTab`, whose `tab`
 * value picks both the layout and the concrete view holder type. Binding fills nothing itself; it
 * hands the holder and tab to `DescriptionListener.onTabClicked`, which populates the views. The
 * adapter also calls `onCommentsShown` whenever a `COMMENTS` item is checked for selectability.
 */
package com.talrerel.osmose.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.android.util.recycler.adapter.SpecialItem;
import com.talrerel.osmose.android.util.recycler.expandable.ItemViewHolder;
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;
import java.util.List;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

public final class DescriptionAdapter extends SelectableAdapter {

  /**
   * Must be non-null, since it is called on every bind and on each `COMMENTS` selectability check.
   */
  private final DescriptionListener listener;

  /**
   * Selectability checks double as the signal that comments are shown. For a `COMMENTS` item the
   * listener fires on each call, before the superclass decides.
   */
  @Override
  public final boolean isSelectable(final RecyclerItem item, final int position) {
    final DescriptionItem descriptionItem = (DescriptionItem) item;

    if (descriptionItem.content().tab == FurnitureDescTabs.COMMENTS) {
      listener.onCommentsShown();
    }

    return super.isSelectable(descriptionItem, position);
  }

  /**
   * `DescriptionItem` is an inner class, so code outside needs an adapter instance to create one.
   * This wraps that construction.
   */
  public final DescriptionItem createItem(final DescriptionAdapter.DescriptionTab content) {
    return new DescriptionItem(content);
  }

  public DescriptionAdapter(
      final Fragment fragment, final DescriptionAdapter.DescriptionListener listener) {
    super(fragment);
    this.listener = listener;
  }

  /**
   * `onTabClicked` receives the holder built for the tab's type in `createViewHolderInternal`. For
   * example, a `DETAILS` tab comes with a `DetailsViewHolder`, so an implementation can cast by
   * `tab`.
   */
  public interface DescriptionListener {
    void onTabClicked(final FlexibleViewHolder viewHolder, final DescriptionTab tab);

    void onCommentsShown();
  }

  /**
   * Fields are public and final so that the listener fills them straight from `onTabClicked`.
   */
  public static final class DetailsViewHolder extends ItemViewHolder {

    public final TextView name;
    public final View indicativePrice;
    public final TextView price;
    public final TextView ecotax;
    public final LinearLayout buttonsContainer1;
    public final LinearLayout buttonsContainer2;

    DetailsViewHolder(final View view, final FlexibleAdapter adapter) {
      super(view, adapter);
      name = view.findViewById(R.id.fragment_description_details_name);
      indicativePrice = view.findViewById(R.id.fragment_description_details_indicative_price);
      price = view.findViewById(R.id.fragment_description_details_price);
      ecotax = view.findViewById(R.id.fragment_description_details_ecotax);
      buttonsContainer1 =
          view.findViewById(R.id.fragment_description_details_buttons_container_1);
      buttonsContainer2 =
          view.findViewById(R.id.fragment_description_details_buttons_container_2);
    }
  }

  public static final class FullDescViewHolder extends ItemViewHolder {

    public final TextView collectionName;
    public final TextView collectionDescription;
    public final TextView description;

    FullDescViewHolder(final View view, final FlexibleAdapter adapter) {
      super(view, adapter);
      collectionName = view.findViewById(R.id.fragment_description_details_collection_name);
      collectionDescription =
          view.findViewById(R.id.fragment_description_details_collection_description);
      description = view.findViewById(R.id.fragment_description_details_description);
    }
  }

  public static final class MoreInfoViewHolder extends ItemViewHolder {

    public final ViewGroup firstContainer;
    public final ViewGroup secondContainer;
    public final View middle;

    MoreInfoViewHolder(final View view, final FlexibleAdapter adapter) {
      super(view, adapter);
      firstContainer = view.findViewById(R.id.fragment_description_details_moreinfo_container);
      secondContainer = view.findViewById(R.id.fragment_description_details_moreinfo_container2);
      middle = view.findViewById(R.id.middle);
    }
  }

  public static final class ReviewsViewHolder extends ItemViewHolder {

    public final View view;
    public final TextView title;
    public final LinearLayout container;
    public final TextView moreButton;

    ReviewsViewHolder(final View view, final FlexibleAdapter adapter) {
      super(view, adapter);
      this.view = view;
      title = view.findViewById(R.id.fragment_description_reviews_title);
      container = view.findViewById(R.id.fragment_description_reviews_container);
      moreButton = view.findViewById(R.id.fragment_description_reviews_more);
    }
  }

  public static final class AlbumViewHolder extends ItemViewHolder {

    public final RecyclerView recyclerView;

    /**
     * The recycler's height is set from two dimensions before the first layout, so the album row
     * has a fixed height whatever its content. For example, a 120px image and 8px inside padding
     * give 120 + 2 * 8 = 136px.
     */
    AlbumViewHolder(final View view, final FlexibleAdapter adapter) {
      super(view, adapter);
      recyclerView = view.findViewById(R.id.fragment_description_album_recycler);

      final int imageDimen =
          view.getResources().getDimensionPixelOffset(R.dimen.furniture_description_image_height);
      final int insidePadding =
          view.getResources()
              .getDimensionPixelOffset(R.dimen.furniture_description_inside_padding);
      recyclerView.getLayoutParams().height = imageDimen + (2 * insidePadding);
    }
  }

  /**
   * Looks up no views; it serves the divider layout that every unlisted tab falls back to.
   */
  public static final class DividerViewHolder extends ItemViewHolder {

    DividerViewHolder(final View view, final FlexibleAdapter adapter) {
      super(view, adapter);
    }
  }

  public static final class DescriptionTab implements Serializable, Comparable<DescriptionTab> {

    public final FurnitureDescTabs tab;
    /**
     * Used only for ordering and equality. A value of -1 marks a tab built without a position.
     */
    private final int position;

    public DescriptionTab(final FurnitureDescTabs tab, final int position) {
      this.tab = tab;
      this.position = position;
    }

    public DescriptionTab(final FurnitureDescTabs tab) {
      this.tab = tab;
      // All tabs built this way compare equal in order to one another, and sort before any tab
      // whose position is zero or more.
      this.position = -1;
    }

    /**
     * Orders by position alone, so two different tabs at the same position compare as 0 even
     * though `equals` returns false for them.
     */
    @Override
    public final int compareTo(final DescriptionTab tab) {
      return ((Integer) position).compareTo(tab.position);
    }

    @Override
    public final boolean equals(final Object o) {
      // Needs an exact class match and then equal `tab` and `position` values. `hashCode` combines
      // the same two fields, so equal tabs hash alike.
      if (!o.getClass().equals(DescriptionTab.class)) {
        return false;
      } else {
        final DescriptionAdapter.DescriptionTab other = (DescriptionAdapter.DescriptionTab) o;
        return CommonUtils.objectsEqual(this.tab, other.tab)
               && CommonUtils.objectsEqual(position, other.position);
      }
    }

    @Override
    public final int hashCode() {
      return CommonUtils.combineHash(CommonUtils.combineHash(0, tab), position);
    }
  }

  public final class DescriptionItem
      extends SpecialItem<DescriptionAdapter.DescriptionTab, FlexibleViewHolder> {

    /**
     * Builds an item from a selectable flag and layout resource with no `DescriptionTab` content.
     * The layout and holder switches read `content().tab`.
     */
    public DescriptionItem(final boolean selectable, final int layoutRes) {
      super(selectable, layoutRes);
    }

    public DescriptionItem(final DescriptionAdapter.DescriptionTab content) {
      super(content);
    }

    /**
     * This switch must stay in step with `createViewHolderInternal`, so that each layout gets the
     * holder that looks up its view ids. Any tab not listed, for instance, gets the divider layout
     * and a `DividerViewHolder`.
     */
    @Override
    public final int getLayoutResInternal() {
      switch (content().tab) {
        case ALBUM:
          return R.layout.fragment_description_album;
        case COMMENTS:
          return R.layout.fragment_description_review;
        case DETAILS:
          return R.layout.fragment_description_details;
        case DETAILS_MORE:
          return R.layout.fragment_description_details_moreinfo;
        case FULL_DESC:
          return R.layout.fragment_description_details_full_desc;
        default:
          return R.layout.fragment_description_divider;
      }
    }

    @Override
    public final FlexibleViewHolder createEmptyViewHolderInternal(
        final FlexibleAdapter adapter, final View view) {
      // An anonymous subclass with no view lookups serves as the empty holder for every tab.
      return new FlexibleViewHolder(view, adapter) {};
    }

    @Override
    public final FlexibleViewHolder createViewHolderInternal(final FlexibleAdapter adapter, final View view) {
      switch (content().tab) {
        case ALBUM:
          return new DescriptionAdapter.AlbumViewHolder(view, adapter);
        case COMMENTS:
          return new DescriptionAdapter.ReviewsViewHolder(view, adapter);
        case DETAILS:
          return new DescriptionAdapter.DetailsViewHolder(view, adapter);
        case DETAILS_MORE:
          return new DescriptionAdapter.MoreInfoViewHolder(view, adapter);
        case FULL_DESC:
          return new DescriptionAdapter.FullDescViewHolder(view, adapter);
        default:
          return new DescriptionAdapter.DividerViewHolder(view, adapter);
      }
    }

    /**
     * Binding is handed entirely to the listener. `position` and `payloads` are not used here, so
     * any partial-update payload reaches the listener only through the holder's state.
     */
    @Override
    public final void bindViewHolderInternal(
        final FlexibleAdapter adapter, final FlexibleViewHolder holder, final int position, final List payloads) {
      listener.onTabClicked(holder, content());
    }
  }
}
