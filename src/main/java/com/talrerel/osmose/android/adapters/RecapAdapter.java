/*
 * Renders the recap of a configuration, building one row per CartItem. A row is furniture, an
 * accessory or shade part, an accessory or shade header, or an empty row. RecapItem maps each
 * CartItem to a layout and builds a RecapViewHolder that finds only the views that layout carries.
 * Binding fills the same views, so the three switches over view type in getLayoutResInternal, the
 * holder constructor and bindViewHolderInternal must stay in step. Photo request options are
 * prebuilt per PhotoStyle in a static map. The style for each row comes from the default
 * furniture's catalog, read once in the adapter constructor. The ConfigurationReadyListener
 * receives variant dismissals and datasheet requests from the furniture row.
 */
package com.talrerel.osmose.android.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.e.listeners.ConfigurationReadyListener;
import com.talrerel.osmose.android.navigation.CartItem;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.PhotoUtilsKt;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.VariantSpinnerBinder;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.expandable.ItemViewHolder;
import com.talrerel.osmose.android.util.recycler.adapter.SpecialItem;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.cache2.CacheFiles;
import com.talrerel.osmose.core.util.PhotoStyle;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewAccessoryHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewPart;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewShadeHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem.Usage;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewType;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.util.List;
import java.util.Map;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;
import com.bumptech.glide.request.RequestOptions;

public final class RecapAdapter extends SelectableAdapter<RecapAdapter.RecapItem> {

  //
  // Private
  //
  private final ConfigurationReadyListener listener;
  /**
   * This field and the two below are null when no default furniture is passed.
   */
  private final PhotoStyle furniturePhotoStyle;
  private final PhotoStyle accessoriesPhotoStyle;
  private final PhotoStyle shadesPhotoStyle;
  /**
   * Filled once when the class loads and only read afterwards.
   */
  private static final Map<PhotoStyle, RequestOptions> PHOTO_OPTIONS_BY_STYLE = Maps.newHashMap();
  static {
    // One entry per PhotoStyle value, so a lookup with any non-null style finds options. Every
    // entry decodes as RGB 565, scales by memoryScale and shares the same placeholder and error
    // drawables.
    for (PhotoStyle style : PhotoStyle.values()) {
      PHOTO_OPTIONS_BY_STYLE.put(style,
        PhotoUtilsKt.createRequestOptions(style)
          .format(DecodeFormat.PREFER_RGB_565)
          .sizeMultiplier(ResourceUtils.memoryScale)
          .placeholder(R.drawable.placeholder_no_photo)
          .error(R.drawable.placeholder_photo_error)
      );
    }
  }

  //
  // Lifecycle
  //
  public RecapAdapter(
    Fragment fragment,
    ConfigurationReadyListener listener,
    Furniture defaultFurniture,
    Category defaultCategory
  ) {
    super(fragment);
    this.listener = listener;
    // The furniture style comes from the catalog and the optional default category; a null
    // defaultCategory becomes an absent optional. Without furniture (whose recap lists no rows)
    // there are no styles.
    furniturePhotoStyle = defaultFurniture == null ? null : PhotoUtilsKt.resolvePhotoStyle(
      defaultFurniture.catalog(),
      Optional.fromNullable(defaultCategory)
    );
    // Accessory and shade styles come straight from the catalog, with no category override, unlike
    // the furniture style.
    accessoriesPhotoStyle = defaultFurniture == null ? null : defaultFurniture.catalog().accessoriesPhotoStyle();
    shadesPhotoStyle = defaultFurniture == null ? null : defaultFurniture.catalog().shadesPhotoStyle();
  }

  //
  // Item
  //
  public final class RecapItem extends SpecialItem {

    //
    // Lifecycle
    //
    public RecapItem(CartItem content) {
      super(content);
    }

    //
    // Binding
    //
    @Override
    public final int getLayoutResInternal() {
      // Two-level choice: CART_ITEM rows go by their view item's type, EMPTY rows get the empty
      // layout. For example SHADE maps to item_recap_part and SHADE_HEADER to item_recap_header.
      switch (((CartItem) content()).type) {
        case CART_ITEM:
          switch (((CartItem) content()).viewItem.getType()) {
            case ACCESSORY:
            case SHADE:
              return R.layout.item_recap_part;
            case FURNITURE:
              return R.layout.item_recap_furniture;
            case ACCESSORY_HEADER:
            case SHADE_HEADER:
              return R.layout.item_recap_header;
            default:
              throw new IllegalArgumentException(
                "Unsupported recap adapter item : " + ((CartItem) content()).viewItem.getType()
              );
          }
        case EMPTY:
          return R.layout.item_recap_empty;
      }
      // Reached for any CartItemType other than CART_ITEM and EMPTY, because the outer switch has
      // no default branch.
      throw new IllegalArgumentException(
        "Unsupported recap adapter item : " + ((CartItem) content()).type
      );
    }

    @Override
    public final FlexibleViewHolder createEmptyViewHolderInternal(
      FlexibleAdapter adapter,
      View itemView
    ) {
      // Empty holders get only the base wiring, with no view lookups.
      return new RecapViewHolder(itemView, adapter);
    }

    @Override
    public final FlexibleViewHolder createViewHolderInternal(
      FlexibleAdapter adapter,
      View itemView
    ) {
      // CART_ITEM rows find views by their view item's type. Every other type goes to the
      // CartItemType constructor, which accepts only EMPTY and throws for anything else.
      return ((CartItem) content()).type == CartItem.CartItemType.CART_ITEM
        ? new RecapViewHolder(itemView, ((CartItem) content()).viewItem.getType(), adapter)
        : new RecapViewHolder(itemView, ((CartItem) content()).type, adapter);
    }

    @Override
    public final void bindViewHolderInternal(
      FlexibleAdapter adapter,
      FlexibleViewHolder holder,
      int position,
      List payloads
    ) {
      final RecapViewHolder view = (RecapViewHolder) holder;
      // Rows that are not CART_ITEM, such as EMPTY, have nothing to bind.
      if (((CartItem) content()).type == CartItem.CartItemType.CART_ITEM) {
          // titleView is found for every CART_ITEM view type the holder handles, so it serves as a
          // source of context.
          final Context context = view.titleView.getContext();
          switch (((CartItem) content()).viewItem.getType()) {
            case ACCESSORY:
            case SHADE:
              // Part data
              final ConfigurationViewPart part = (ConfigurationViewPart) ((CartItem) content()).viewItem;
              view.titleView.setText(part.name(Usage.RECAP));
              // Reference and unit details
              StringBuilder details = new StringBuilder(50);
              if (part.hasReference()) {
                details.append(part.reference(Usage.RECAP));
              }
              if (part.hasUnitDetails()) {
                if (details.length() > 0) {
                  details.append("<br/>");
                }
                details.append(part.unitDetails(Usage.RECAP));
              }
              view.detailsView.setText(details.toString());
              if (details.length() > 0) {
                view.detailsView.setVisibility(View.VISIBLE);
              } else {
                view.detailsView.setVisibility(View.GONE);
              }
              view.quantityView.setText(part.quantity(Usage.RECAP));
              if (part.hasDescription()) {
                view.descriptionView.setText(part.description(Usage.RECAP));
                view.descriptionView.setVisibility(View.VISIBLE);
              } else {
                // Clearing the text as well as hiding keeps a recycled holder from carrying an
                // earlier part's description.
                view.descriptionView.setVisibility(View.GONE);
                view.descriptionView.setText(null);
              }

              // Part price
              if (part.displayPartPrice()) {
                // Visibility and text are set together in both branches so recycled rows never
                // show a stale price.
                view.priceView.setVisibility(View.VISIBLE);
                view.priceView.setText(part.price(Usage.RECAP));
              } else {
                view.priceView.setText(null);
                view.priceView.setVisibility(View.GONE);
              }

              // Part photo
              if (part.hasPhoto()) {
                final PhotoStyle photoStyle;
                // Accessories use the catalog's accessory style and shades the shade style; any
                // other part type throws.
                switch (part.getType()) {
                  case ACCESSORY:
                  case ACCESSORY_HEADER:
                    photoStyle = accessoriesPhotoStyle;
                    break;
                  case SHADE:
                  case SHADE_HEADER:
                    photoStyle = shadesPhotoStyle;
                    break;
                  default:
                    throw new IllegalArgumentException("Could not retrieve photo style for : " + part.getType());
                }

                // Part photos are loaded from the local cache path that CacheFiles derives from
                // the photo URL, not from the URL itself. The get() call relies on the hasPhoto
                // check above.
                RequestBuilder<Drawable> requestBuilder = getRequestManager(context)
                    .load(CacheFiles.cachePathForUrl(part.photo().get().url()))
                    .apply(PHOTO_OPTIONS_BY_STYLE.get(photoStyle));
                // The request is adjusted by applyPhotoStyle for this image view and style before
                // the view starts it.
                view.photoView.set(PhotoUtilsKt.applyPhotoStyle(requestBuilder, view.photoView, photoStyle));
              } else {
                view.photoView.setImageResource(R.drawable.placeholder_no_photo);
              }
              break;

            case ACCESSORY_HEADER:
              final ConfigurationViewAccessoryHeader accessoryHeader =
                (ConfigurationViewAccessoryHeader) ((CartItem) content()).viewItem;
              view.titleView.setText(accessoryHeader.title(Usage.RECAP));
              // Unlike the shade header, the accessory total is read without a Usage argument.
              final String accessoryPrice = accessoryHeader.totalPrice();
              // An empty string means there is no price to show, so the view is cleared and
              // collapsed.
              if (accessoryPrice.isEmpty()) {
                view.priceView.setText(null);
                view.priceView.setVisibility(View.GONE);
              } else {
                view.priceView.setVisibility(View.VISIBLE);
                view.priceView.setText(accessoryPrice);
              }
              break;

            case SHADE_HEADER:
              final ConfigurationViewShadeHeader shadeHeader =
                (ConfigurationViewShadeHeader) ((CartItem) content()).viewItem;
              view.titleView.setText(shadeHeader.title(Usage.RECAP));
              // The same empty-means-hidden rule as the accessory header, but the total is
              // computed for Usage.RECAP.
              final String shadePrice = shadeHeader.totalPrice(Usage.RECAP);
              if (shadePrice.isEmpty()) {
                view.priceView.setText(null);
                view.priceView.setVisibility(View.GONE);
              } else {
                view.priceView.setVisibility(View.VISIBLE);
                view.priceView.setText(shadePrice);
              }
              break;

            case FURNITURE:
              // Furniture data
              final ConfigurationViewFurniture furniture =
                (ConfigurationViewFurniture) ((CartItem) content()).viewItem;
              // The price is read up front and hidden below when empty, just as for headers.
              final String furniturePrice = furniture.price();
              view.titleView.setText(furniture.name());

              // Furniture reference
              if (furniture.hasReference()) {
                view.detailsView.setVisibility(View.VISIBLE);
                view.detailsView.setText(furniture.reference(Usage.RECAP));
              } else {
                view.detailsView.setVisibility(View.GONE);
              }

              // Furniture description
              if (furniture.hasDescription()) {
                view.descriptionView.setVisibility(View.VISIBLE);
                view.descriptionView.setText(furniture.description(Usage.RECAP));
              } else {
                view.descriptionView.setVisibility(View.GONE);
              }

              // Price
              if (furniturePrice.isEmpty()) {
                view.priceView.setText(null);
                view.priceView.setVisibility(View.GONE);
              } else {
                view.priceView.setVisibility(View.VISIBLE);
                view.priceView.setText(furniturePrice);
              }

              // Furniture photo
              if (furniture.hasPhoto()) {
                // The furniture photo is loaded directly from furniture.photo(), without the cache
                // path used for parts. furniturePhotoStyle selects both the options and the
                // styling.
                RequestBuilder<Drawable> requestBuilder = getRequestManager(view.photoView.getContext())
                  .load(furniture.photo().get())
                  .apply(PHOTO_OPTIONS_BY_STYLE.get(furniturePhotoStyle));
                view.photoView.set(PhotoUtilsKt.applyPhotoStyle(requestBuilder, view.photoView, furniturePhotoStyle));
              } else {
                view.photoView.setImageResource(R.drawable.placeholder_no_photo);
              }

              // Variant
              VariantSpinnerBinder.bindVariants(furniture, view.variantLayout, view.variantSpinner, listener::onDismissed);

              // Furniture datasheet
              if (furniture.hasDatasheet()) {
                // Clicking the icon hands the datasheet configuration to the listener. The click
                // handler is attached only when a datasheet exists, and the icon is hidden
                // otherwise.
                view.iconView.setOnClickListener(button ->
                  listener.onConfigurationReady(furniture.configurationForDatasheet())
                );
                view.iconView.setVisibility(View.VISIBLE);
              } else {
                view.iconView.setVisibility(View.GONE);
              }
              break;
          }
      }
    }
  }

  //
  // View holder
  //
  public static final class RecapViewHolder extends ItemViewHolder {

    //
    // Private
    //
    private TextView titleView, detailsView, descriptionView, priceView,
      quantityView;
    private TalrerelImageView photoView;
    private View variantLayout, iconView;
    private Spinner variantSpinner;

    /**
     * Finds only the views the chosen layout holds. Parts get title, price, details, description,
     * photo and quantity. Headers get only title and price. Furniture adds the variant layout,
     * spinner and icon but has no quantity. Any other type leaves every view null.
     */
    public RecapViewHolder(
      View itemView,
      _ConfigurationViewType viewType,
      FlexibleAdapter adapter
    ) {
      this(itemView, adapter);
      switch (viewType) {
        case ACCESSORY:
        case SHADE:
          titleView = itemView.findViewById(R.id.item_recap_title);
          priceView = itemView.findViewById(R.id.item_recap_price);
          detailsView = itemView.findViewById(R.id.item_recap_details);
          descriptionView = itemView.findViewById(R.id.item_recap_description);
          photoView = itemView.findViewById(R.id.item_recap_photo);
          quantityView = itemView.findViewById(R.id.item_recap_quantity);
          break;
        case ACCESSORY_HEADER:
        case SHADE_HEADER:
          titleView = itemView.findViewById(R.id.item_recap_title);
          priceView = itemView.findViewById(R.id.item_recap_price);
          break;
        case FURNITURE:
          titleView = itemView.findViewById(R.id.item_recap_title);
          detailsView = itemView.findViewById(R.id.item_recap_details);
          descriptionView = itemView.findViewById(R.id.item_recap_description);
          priceView = itemView.findViewById(R.id.item_recap_price);
          photoView = itemView.findViewById(R.id.item_recap_photo);
          variantLayout = itemView.findViewById(R.id.item_recap_furniture_variant_layout);
          variantSpinner = itemView.findViewById(R.id.item_recap_furniture_variant_spinner);
          iconView = itemView.findViewById(R.id.item_recap_icon);
          break;
      }
    }

    /**
     * Accepts only EMPTY and throws IllegalStateException for any other cart item type.
     * createViewHolderInternal sends CART_ITEM rows to the view-type constructor instead.
     */
    public RecapViewHolder(
      View itemView,
      CartItem.CartItemType cartItemType,
      FlexibleAdapter adapter
    ) {
      this(itemView, adapter);
      switch (cartItemType) {
        case EMPTY:
          break;
        default:
          throw new IllegalStateException("RecapAdapter : unknow item type.");
      }
    }

    /**
     * Base wiring shared by the other two constructors and used alone for empty holders.
     */
    public RecapViewHolder(View itemView, FlexibleAdapter adapter) {
      super(itemView, adapter);
    }
  }
}
