/*
 * Shows cart entries in a RecyclerView. Each entry wraps an Item, and the item's type picks one of
 * three layouts: a saved configuration, a project header or a separator. The adapter carries the
 * selection of configuration entries across setItems calls. Configuration rows show a furniture
 * photo, price, date, quantity and lists of shade and accessory lines; project rows show name,
 * date, title text and product count. Shade and accessory line views come from a ViewPool that the
 * attach and detach callbacks fill and empty, and row actions are reported to every
 * CartItemListener in listeners with the item and an adapter position.
 */
package com.talrerel.osmose.android.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.cart.process.item.ConfigItem;
import com.talrerel.osmose.android.cart.process.item.Item;
import com.talrerel.osmose.android.cart.process.item.ProjectItem;
import com.talrerel.osmose.android.e.listeners.CartItemListener;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.InputHelper;
import com.talrerel.osmose.android.util.PhotoUtilsKt;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.VariantSpinnerBinder;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.adapter.SpecialItem;
import com.talrerel.osmose.android.util.recycler.expandable.ItemViewHolder;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.android.util.views.Tintable;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.configuration.DateFormats;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewAccessoryHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewPart;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewShadeHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.util.PhotoStyle;
import com.talrerel.osmose.core.function.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;
import com.bumptech.glide.request.RequestOptions;

/**
 * Adapter whose rows are CartItem wrappers; CartItem and CartViewHolder do the per-type work and
 * reach listeners and viewPool through their enclosing instance.
 */
public final class CartAdapter extends SelectableAdapter<CartAdapter.CartItem> {
  //region Fields
  private static final Map<PhotoStyle, RequestOptions> requestOptions = Maps.newHashMap();

  static {
    // One Glide RequestOptions per PhotoStyle is built once at class load, so each bind looks up a
    // shared instance instead of rebuilding it; each is scaled by ResourceUtils.memoryScale and
    // uses the no-photo placeholder while loading and the error placeholder on failure.
    for (PhotoStyle style : PhotoStyle.values()) {
      requestOptions.put(style,
          PhotoUtilsKt.createRequestOptions(style).sizeMultiplier(ResourceUtils.memoryScale)
              .placeholder(R.drawable.placeholder_no_photo)
              .error(R.drawable.placeholder_photo_error)
      );
    }
  }

  /**
   * Observers of row actions; as a HashSet it notifies a listener added twice only once, and the
   * notification order is not defined.
   */
  @NonNull
  public final Set<CartItemListener> listeners = new HashSet<>();
  /**
   * Pool of detail line views shared by every configuration row of this adapter; it holds a
   * Context only while the adapter is attached.
   */
  @NonNull
  private final ViewPool viewPool = new ViewPool();
  //endregion

  //region Initialization
  public CartAdapter(@NonNull final Fragment fragment) {
    super(fragment);
  }
  //endregion

  //region Inherited methods
  @Override public void onAttachedToRecyclerView(@NonNull final RecyclerView recyclerView) {
    // The context has to be set before any row is bound, because ViewPool.createView inflates from
    // it. The three empty lists let the bind code take from any kind without a missing key.
    viewPool.context = recyclerView.getContext();
    viewPool.viewsByType.put(ViewPool.ViewType.HEADER, new ArrayList<>());
    viewPool.viewsByType.put(ViewPool.ViewType.SHADE, new ArrayList<>());
    viewPool.viewsByType.put(ViewPool.ViewType.ACCESSORY, new ArrayList<>());
    super.onAttachedToRecyclerView(recyclerView);
  }

  @Override public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    // Clearing the lists and the map and dropping the context leaves no pooled view or Context
    // held after detachment; the next attach builds fresh lists.
    super.onDetachedFromRecyclerView(recyclerView);
    viewPool.context = null;

    final Collection<List<ViewPool.PooledViewHolder>> values = viewPool.viewsByType.values();

    for (List<ViewPool.PooledViewHolder> pooledViewHolderList : values) {
      pooledViewHolderList.clear();
    }
    viewPool.viewsByType.clear();
  }

  /**
   * Reapplies selection to the incoming list. A new CONFIG item is marked selected when a
   * currently held item was selected and both have equal configurations. For example, if
   * configuration A was selected and the new list holds another CONFIG item for A, that item
   * starts selected and its row binds expanded. Flags already true on incoming items are never
   * cleared here.
   */
  @Override public void setItems(@NonNull final List<CartItem> items) {

    // Dropping items with no content or not selected leaves only selected entries for the inner
    // loop, so its casts to Item see non-null content.
    final List<CartItem> selectedItems = Lists.newArrayList(copyItems(true));
    selectedItems.removeIf(item -> item.content() == null || !((Item) item.content()).selected);

    for (CartItem item : items) {
      if (item.content() != null) {
        for (CartItem selectedItem : selectedItems) {
          // Both sides must be CONFIG before the casts to ConfigItem; project and separator items
          // are never touched.
          if (((Item) item.content()).type.equals(Item.Type.CONFIG)
              && ((Item) selectedItem.content()).type.equals(Item.Type.CONFIG)
              && ((ConfigItem) item.content()).recapView.getConfiguration()
              .equals(((ConfigItem) selectedItem.content()).recapView.getConfiguration())
              ) {
            ((Item) item.content()).selected = true;
          }
        }
      }
    }
    super.setItems(items);
  }
  //endregion

  //region Nested types
  public final class CartItem extends SpecialItem {

    //region Fields
    @Nullable
    private PhotoLoader photoHolder;
    //endregion

    //region Initialization
    public CartItem(@NonNull final Item content) {
      // Row wrapper whose Item type decides layout, holder lookups and binding; a PhotoLoader
      // built on first bind caches how the row's main photo is loaded.
      super(content);
    }

    public CartItem(final boolean expanded,
                     @LayoutRes final int parentLayoutRes) {
      super(expanded, parentLayoutRes);
    }
    //endregion

    //region Inherited methods
    @Override public int getLayoutResInternal() {
      // The layout returned here must match the type switch in the CartViewHolder constructor,
      // which looks up view ids found only in the matching layout; any other type throws.
      switch (((Item) content()).type) {
        case CONFIG:
          return R.layout.item_cart;
        case PROJECT:
          return R.layout.item_cart_project;
        case PROJECT_TOP_SEPARATOR:
        case PROJECT_BOTTOM_SEPARATOR:
          return R.layout.item_cart_separator;
        default:
          throw new IllegalArgumentException("Unsupported cart item type");
      }
    }

    @NonNull
    @Override public FlexibleViewHolder createViewHolderInternal(
        @NonNull final FlexibleAdapter adapter,
        @NonNull final View view) {
      // Passing the item type lets the holder look up only the views of that layout.
      return new CartViewHolder(view, ((Item) content()).type, adapter);
    }

    @NonNull
    @Override public FlexibleViewHolder createEmptyViewHolderInternal(
        @NonNull final FlexibleAdapter adapter,
        @NonNull final View view) {
      // Empty holders get no view lookups and no listeners, so none of the type-specific fields
      // are set.
      return new CartViewHolder(view, adapter);
    }

    /**
     * Binds the row by item type. For CONFIG it styles the card by project position, returns old
     * detail views to the pool and fills the text fields. It then walks the configuration's view
     * items, filling the header from the furniture item and appending pooled header, shade and
     * accessory views, and finally expands or collapses at once from the selected flag. For
     * PROJECT it fills the header summary; separators need no data.
     */
    @Override public void bindViewHolderInternal(@NonNull final FlexibleAdapter adapter,
                                             @NonNull final FlexibleViewHolder viewHolder,
                                             final int position,
                                             @NonNull final List payloads) {
      final CartViewHolder holder = (CartViewHolder) viewHolder;
      final Context context = holder.itemView.getContext();
      switch (((Item) content()).type) {
        case CONFIG:
          final ConfigItem item = (ConfigItem) content();
          // The loader is built on the first bind of this CartItem and reused later, so the photo
          // style lookup through DataLayer is not repeated on each rebind.
          if (this.photoHolder == null && ((Item) this.content()).type == Item.Type.CONFIG) {
            this.photoHolder = new PhotoLoader();

            final Furniture furniture = ((ConfigItem) this.content()).recapView.getConfiguration().furniture();
            final Optional<String> mainPhoto = ((ConfigItem) this.content()).recapView.mainPhoto();

            if (mainPhoto.isPresent()) {
              // Apply correct scale type depending on the current category and furniture id
              final PhotoStyle style = PhotoUtilsKt.resolvePhotoStyle(furniture.catalog(),
                  Optional.fromNullable(DataLayer.categories().categoryOf(furniture.id())));

              // The lambda captures the photo URL and style, so a later bind can load into
              // whichever image view the recycled holder owns; it also clears that view's
              // background while keeping its padding.
              this.photoHolder.loader = imageView -> {
                imageView.set(PhotoUtilsKt.applyPhotoStyle(getRequestManager(imageView.getContext())
                    .load(mainPhoto.get())
                    .apply(requestOptions.get(style)), imageView, style));
                ViewUtils.setBackgroundKeepPadding(imageView, (Drawable) null);
              };
            } else {
              // A null loader makes the FURNITURE branch show the no-photo placeholder.
              this.photoHolder.loader = null;
            }
          }
          final PhotoLoader photoLoader = this.photoHolder;
          final boolean displayPrice = item.recapView.getConfiguration().displayPrice();
          final float pixelRadius =
              context.getResources().getDimensionPixelOffset(R.dimen.button_rounded_radius);

          final boolean hasBottomLine;
          final boolean hasLongBottomLine;
          final boolean hasLeftRightLine;
          @ColorRes final int backgroundColor;

          // The row's place in a project decides corner rounding, lines and tint. ALONE sets all
          // four corner flags and the plain item background. MIDDLE sets no corner flags, the
          // short bottom line and side lines. BOTTOM sets the last two corner flags, the long
          // bottom line and side lines. Any other position gets the plain background, no lines,
          // and keeps whatever corner radius the recycled view had.
          switch (item.recapView.projectPosition()) {
            case ALONE:
              ViewUtils.applyCornerRadius(holder.background, pixelRadius, true, true, true, true);
              hasBottomLine = false;
              hasLeftRightLine = false;
              hasLongBottomLine = false;
              backgroundColor = R.color.item_background;
              break;
            case MIDDLE:
              ViewUtils.applyCornerRadius(holder.background, pixelRadius, false, false, false, false);
              hasBottomLine = true;
              hasLeftRightLine = true;
              hasLongBottomLine = false;
              backgroundColor = R.color.cart_project_item_light;
              break;
            case BOTTOM:
              ViewUtils.applyCornerRadius(holder.background, pixelRadius, false, false, true, true);
              hasBottomLine = false;
              hasLongBottomLine = true;
              hasLeftRightLine = true;
              backgroundColor = R.color.cart_project_item_light;
              break;
            default:
              hasBottomLine = false;
              hasLeftRightLine = false;
              hasLongBottomLine = false;
              backgroundColor = R.color.item_background;
              break;
          }
          ((Tintable) holder.background).setBackgroundTint(ResourceUtils.getColorStateListCompat(context,
              backgroundColor));

          // The short bottom line turns INVISIBLE rather than GONE, so it keeps its space, while
          // the other lines collapse fully.
          holder.bottomLine.setVisibility(hasBottomLine ? View.VISIBLE : View.INVISIBLE);
          holder.bottomLineBig.setVisibility(hasLongBottomLine ? View.VISIBLE : View.GONE);
          holder.configLeftLine.setVisibility(hasLeftRightLine ? View.VISIBLE : View.GONE);
          holder.configRightLine.setVisibility(hasLeftRightLine ? View.VISIBLE : View.GONE);

          // Recycling views from removed layouts
          for (int childPos = holder.accessoryLayout.getChildCount() - 1; childPos >= 0;
               childPos--) {
            // Children are released from the last index down, before removeAllViews. release reads
            // the PooledViewHolder from each view's tag and skips untagged children, so only
            // pooled detail views go back.
            viewPool.release(holder.accessoryLayout.getChildAt(childPos));
          }
          // Removing the children is needed before reuse, since a view still attached here could
          // not be added to another parent.
          holder.accessoryLayout.removeAllViews();
          for (int childPos = holder.shadeLayout.getChildCount() - 1; childPos >= 0; childPos--) {
            viewPool.release(holder.shadeLayout.getChildAt(childPos));
          }
          holder.shadeLayout.removeAllViews();

          // Whether to show the price is set per configuration; when hidden the view is GONE, so
          // it takes no space.
          if (displayPrice) {
            holder.price.setVisibility(View.VISIBLE);
            holder.price.setText(item.recapView.getConfiguration().prices().totalAsString());
          } else {
            holder.price.setVisibility(View.GONE);
          }
          // The label is the added_colon resource text, one space, then the long-format creation
          // date.
          final CharSequence dateLabel =
              new StringBuilder(context.getString(R.string.added_colon)).append(" ")
                  .append(DateFormats.formatLongDate(item.recapView.getConfiguration().getCreationDate()));
          holder.date.setText(dateLabel.toString());
          // Formatted with the default locale, so the digits follow the device locale; for
          // example, quantity 3 gives 3.
          holder.quantityField.setText(
              String.format(Locale.getDefault(), "%d", item.recapView.getQuantity()));
          // The validator follows the field's current focus, so a row rebound during editing keeps
          // its confirm icon visible.
          holder.quantityValidator.setVisibility(
              holder.quantityField.hasFocus() ? View.VISIBLE : View.INVISIBLE);

          final Iterable<_ConfigurationViewItem> viewItems = item.recapView.getItems();
          // Each view item becomes part of the row. FURNITURE fills fixed views of the holder,
          // while headers and parts are taken from the pool or inflated and appended in iteration
          // order.
          for (final _ConfigurationViewItem viewItem : viewItems) {
            ViewPool.PooledViewHolder pooledHolder;
            switch (viewItem.getType()) {
              case FURNITURE: {
                final ConfigurationViewFurniture furnitureItem = (ConfigurationViewFurniture) viewItem;
                // photoLoader is non-null here because the CONFIG branch creates it above whenever
                // it is missing.
                if (photoLoader.loader != null) {
                  photoLoader.loader.accept(holder.photo);
                } else {
                  holder.photo.setImageResource(R.drawable.placeholder_no_photo);
                }
                holder.nameView.setText(furnitureItem.name());

                // Bind references and details
                if (furnitureItem.isDisplayable()) {
                  holder.visualizeButton.setVisibility(View.VISIBLE);
                } else {
                  holder.visualizeButton.setVisibility(View.GONE);
                }
                if (furnitureItem.hasReference()) {
                  holder.mainReference.setText(furnitureItem.reference(_ConfigurationViewItem.Usage.CART));
                  holder.mainReference.setVisibility(View.VISIBLE);
                } else {
                  holder.mainReference.setVisibility(View.GONE);
                }
                if (furnitureItem.hasDescription()) {
                  holder.description.setText(furnitureItem.description(_ConfigurationViewItem.Usage.CART));
                  holder.description.setVisibility(View.VISIBLE);
                } else {
                  holder.description.setVisibility(View.GONE);
                }

                // Setup variants
                VariantSpinnerBinder.bindVariants(furnitureItem, holder.variantLayout, holder.variantSpinner,
                    () -> {
                      // A variant change notifies every listener with the configuration item and
                      // the position passed to this bind.
                      for (final CartItemListener listener : listeners) {
                        listener.onCartItemMoved(item, position);
                      }
                    }
                );
                break;
              }
              case ACCESSORY_HEADER: {
                // A free HEADER view is taken from the front of its list, or else one is inflated.
                // Shade headers draw from the same list, so a header released from one layout may
                // reappear in the other. For example, the first bind of a configuration with one
                // accessory header and two accessories inflates three views, and a rebind takes
                // all three back from the pool.
                final ConfigurationViewAccessoryHeader headerItem =
                    (ConfigurationViewAccessoryHeader) viewItem;
                // Bind header
                pooledHolder =
                    viewPool.viewsByType.containsKey(ViewPool.ViewType.HEADER)
                        && !viewPool.viewsByType.get(ViewPool.ViewType.HEADER)
                        .isEmpty() ?
                        viewPool.viewsByType.get(ViewPool.ViewType.HEADER).remove(0) :
                        viewPool.createView(ViewPool.ViewType.HEADER, holder.accessoryLayout);
                pooledHolder.titleView
                    .setText(headerItem.title(_ConfigurationViewItem.Usage.CART));
                holder.accessoryLayout.addView(pooledHolder.root);
                break;
              }
              case ACCESSORY: {
                // Bind accessory
                pooledHolder =
                    viewPool.viewsByType.containsKey(ViewPool.ViewType.ACCESSORY)
                        && !viewPool.viewsByType.get(ViewPool.ViewType.ACCESSORY)
                        .isEmpty() ?
                        viewPool.viewsByType.get(ViewPool.ViewType.ACCESSORY).remove(0) :
                        viewPool.createView(ViewPool.ViewType.ACCESSORY, holder.accessoryLayout);
                // bindPart writes the bulleted title and the details text of this accessory.
                bindPart(context, pooledHolder, (ConfigurationViewPart) viewItem);
                holder.accessoryLayout.addView(pooledHolder.root);
                break;
              }
              case SHADE_HEADER: {
                // Same pool rule as the accessory header, but the view goes into shadeLayout.
                final ConfigurationViewShadeHeader headerItem = (ConfigurationViewShadeHeader) viewItem;
                // Bind header
                pooledHolder =
                    viewPool.viewsByType.containsKey(ViewPool.ViewType.HEADER)
                        && !viewPool.viewsByType.get(ViewPool.ViewType.HEADER)
                        .isEmpty() ?
                        viewPool.viewsByType.get(ViewPool.ViewType.HEADER).remove(0) :
                        viewPool.createView(ViewPool.ViewType.HEADER, holder.shadeLayout);
                pooledHolder.titleView.setText(headerItem.title(_ConfigurationViewItem.Usage.CART));
                holder.shadeLayout.addView(pooledHolder.root);
                break;
              }
              case SHADE: {
                // Bind shade
                pooledHolder =
                    viewPool.viewsByType.containsKey(ViewPool.ViewType.SHADE)
                        && !viewPool.viewsByType.get(ViewPool.ViewType.SHADE)
                        .isEmpty() ?
                        viewPool.viewsByType.get(ViewPool.ViewType.SHADE).remove(0) :
                        viewPool.createView(ViewPool.ViewType.SHADE, holder.shadeLayout);
                // Shade parts use the SHADE list and the same binding as accessories.
                bindPart(context, pooledHolder, (ConfigurationViewPart) viewItem);
                holder.shadeLayout.addView(pooledHolder.root);
                break;
              }
              // Other view item types add nothing to the row.
              default:
                break;
            }
          }

          // Expand item if currently selected
          if (item.selected) {
            // INSTANT avoids animating on each rebind; selected is the flag that shouldExpandAt
            // toggles and setItems carries over.
            holder.expand(ViewUtils.AnimationMode.INSTANT);
          } else {
            holder.collapse(ViewUtils.AnimationMode.INSTANT);
          }
          break;
        case PROJECT:
          final ProjectItem project = (ProjectItem) this.content();
          holder.projectName.setText(project.project.name());
          holder.date.setText(
              DateFormats.formatLongDate(project.project.getLastUpdateDate()));

          // Project rows show the project's title text in the price slot; an empty title hides it.
          final boolean hasPrice = !project.title.isEmpty();
          if (hasPrice) {
            holder.price.setText(project.title);
            holder.price.setVisibility(View.VISIBLE);
          } else {
            holder.price.setVisibility(View.GONE);
          }

          // project.position is shown as the product count, and only counts above one use the
          // products resource, so 0 and 1 use product. With a title and a count of 3, the text is
          // " - " followed by 3 and the products text, aligned to the start. Without a title it
          // has no dash and is centered.
          final int count = project.position;
          final StringBuilder countBuilder =
              new StringBuilder(10).append(hasPrice ? " - " : "")
                  .append(String.format(Locale.getDefault(), "%d %s",
                      count,
                      context.getString(count > 1 ? R.string.products : R.string.product)));
          if (hasPrice) {
            holder.productCount.setGravity(Gravity.START);
          } else {
            holder.productCount.setGravity(Gravity.CENTER);
          }
          holder.productCount.setText(countBuilder);

          // Project photos always use the CENTER_CROP options, unlike configuration photos, whose
          // style depends on catalog and category.
          final Optional<String> photo = project.project.mainPhoto();
          if (photo.isPresent()) {
            holder.photo.set(getRequestManager(context)
                .load(photo.get())
                .apply(requestOptions.get(PhotoStyle.CENTER_CROP))
            );
          } else {
            holder.photo.setImageResource(R.drawable.placeholder_no_photo);
          }
          break;
        case PROJECT_TOP_SEPARATOR:
        case PROJECT_BOTTOM_SEPARATOR:
          // Separators only need their layout.
          break;
        default:
          throw new IllegalArgumentException("Unsupported cart item type");
      }
    }

    /**
     * Sets the title to the bullet symbol, a space, then the name with the quantity appended
     * directly, with no separator. Details join the reference, unit details and description, each
     * only if present, with "<br/>" between parts; for example, reference R1 and description Oak
     * give R1<br/>Oak. The details view is GONE when none of the three is present.
     */
    private void bindPart(@NonNull final Context context,
                          @NonNull final ViewPool.PooledViewHolder pooledHolder,
                          @NonNull final ConfigurationViewPart part) {
      final StringBuilder partNameBuilder = new StringBuilder(part.name(_ConfigurationViewItem.Usage.CART));
      if (part.hasQuantity()) {
        partNameBuilder.append(part.quantity(_ConfigurationViewItem.Usage.CART));
      }
      pooledHolder.titleView.setText(context.getString(R.string.bullet_symbol) + " " + partNameBuilder.toString());

      final StringBuilder detailsBuilder = new StringBuilder(200);
      if (part.hasReference()) {
        detailsBuilder.append(part.reference(_ConfigurationViewItem.Usage.CART));
      }
      if (part.hasUnitDetails()) {
        if (detailsBuilder.length() > 0) {
          detailsBuilder.append("<br/>");
        }
        detailsBuilder.append(part.unitDetails(_ConfigurationViewItem.Usage.CART));
      }
      if (part.hasDescription()) {
        if (detailsBuilder.length() > 0) {
          detailsBuilder.append("<br/>");
        }
        detailsBuilder.append(part.description(_ConfigurationViewItem.Usage.CART));
      }
      if (detailsBuilder.length() > 0) {
        pooledHolder.detailsView.setVisibility(View.VISIBLE);
        pooledHolder.detailsView.setText(detailsBuilder.toString());
      } else {
        pooledHolder.detailsView.setVisibility(View.GONE);
      }
    }
    //endregion
  }

  /**
   * Holder for all three row kinds. Which fields are set depends on the type given to the
   * constructor and the rest stay null, so binding code may only touch fields of its own type.
   * Config rows also wire the quantity editor and two buttons; project rows wire two buttons.
   */
  public final class CartViewHolder extends ItemViewHolder {

    //region Fields
    // General
    private TextView projectName;
    private TextView productCount;

    // Config
    private View background;
    private View bottomLine;
    private View bottomLineBig;
    private View configLeftLine;
    private View configRightLine;
    private TalrerelImageView photo;
    private TextView nameView;
    private TextView price;
    private TextView date;
    private TextView mainReference;
    /**
     * Clickable confirm icon, visible while the quantity field has focus.
     */
    private TalrerelImageView quantityValidator;
    private EditText quantityField;
    private TextView description;
    private View variantLayout;
    private Spinner variantSpinner;
    private ViewGroup shadeLayout;
    private ViewGroup accessoryLayout;
    private ImageView removeButton;
    private ImageView visualizeButton;
    //endregion

    //region View holder
    public CartViewHolder(@NonNull final View root,
                          @NonNull final Item.Type type,
                          @NonNull final FlexibleAdapter adapter) {
      // Delegating first lets ItemViewHolder set itself up before the type-specific lookups.
      this(root, adapter);

      switch (type) {
        case CONFIG:
          background = root.findViewById(R.id.item_cart_background);
          bottomLine = root.findViewById(R.id.item_cart_bottom_line);
          bottomLineBig = root.findViewById(R.id.item_cart_bottom_line_big);
          configLeftLine = root.findViewById(R.id.item_cart_config_left_line);
          configRightLine = root.findViewById(R.id.item_cart_config_right_line);
          photo = root.findViewById(R.id.item_cart_photo);
          nameView = root.findViewById(R.id.item_cart_name);
          price = root.findViewById(R.id.item_cart_price);
          quantityField = root.findViewById(R.id.item_cart_quantity);
          quantityValidator = root.findViewById(R.id.item_cart_quantity_validator);
          date = root.findViewById(R.id.item_cart_date);
          description = root.findViewById(R.id.item_cart_description);
          removeButton = root.findViewById(R.id.item_cart_button_remove);
          //noinspection ConstantConditions
          removeButton.setContentDescription(root.getContext().getString(R.string.cart_remove));
          visualizeButton = root.findViewById(R.id.item_cart_button_visualize);
          mainReference = root.findViewById(R.id.item_cart_details_main_reference);
          variantLayout = root.findViewById(R.id.item_cart_variant_layout);
          variantSpinner = root.findViewById(R.id.item_cart_furniture_variant_spinner);
          shadeLayout = root.findViewById(R.id.item_cart_details_shade_layout);
          accessoryLayout = root.findViewById(R.id.item_cart_details_accessory_layout);
          expandableView = root.findViewById(R.id.item_cart_expand_layout);

          final InputHelper.TextChangeListener
              textChangeListener = new InputHelper.TextChangeListener() {
            // On committed text the number is parsed, raised to at least 1 and stored on the
            // configuration, then every listener gets the item and position; a null item at the
            // holder's current position is ignored.
            @Override public void onTextChanged(@NonNull final CharSequence text) {
              final int position = getAdapterPosition();
              final CartItem cartItem =
                  CartAdapter.this.getItem(position);
              if (cartItem != null) {
                final ConfigItem item = (ConfigItem) cartItem.content();
                item.recapView.setQuantity(Math.max(1, Integer.parseInt(text.toString())));
                for (final CartItemListener listener : listeners) {
                  listener.onCartItemRemoved(item, position);
                }
              }
            }

            @Override public void onFocusChanged(final boolean hasFocus) {
              quantityValidator.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
          };
          // The focus listener is built with bounds 1 and 99 and the input filter with 99;
          // InputHelper.handleFocus receives both listeners on each focus change of the field.
          final InputHelper.RangeFocusListener
              focusListener =
              new InputHelper.RangeFocusListener(1, 99);

          quantityField.setOnFocusChangeListener(
              (v, hasFocus) -> InputHelper.handleFocus(focusListener, textChangeListener, v, hasFocus));
          quantityField.setFilters(new InputFilter[]{ new InputHelper.MaxValueFilter(99)});
          quantityField.setOnEditorActionListener(InputHelper::onEditorAction);
          // Clicking the validator requests focus for the field's parent; when the parent takes
          // it, the field loses focus and its focus change listener runs.
          quantityValidator.setOnClickListener((v) ->
              ((View) quantityField.getParent()).requestFocus());

          // Buttons read the holder's current adapter position at click time rather than the bound
          // position; a null item at that position is ignored.
          removeButton.setOnClickListener(v -> {
            final int position = getAdapterPosition();
            final CartItem item = CartAdapter.this.getItem(position);
            if (item != null) {
              final ConfigItem configItem = (ConfigItem) item.content();
              for (final CartItemListener listener : listeners) {
                listener.onCartItemIncremented(configItem, position);
              }
            }
          });
          visualizeButton.setOnClickListener(v -> {
            final int position = getAdapterPosition();
            final CartItem item = CartAdapter.this.getItem(position);
            if (item != null) {
              final ConfigItem configItem = (ConfigItem) item.content();
              for (final CartItemListener listener : listeners) {
                listener.onCartItemDecremented(configItem, position);
              }
            }
          });
          break;
        // Project rows have no quantity editor or detail lists; only the summary views and two
        // buttons are looked up.
        case PROJECT:
          projectName = root.findViewById(R.id.item_cart_project_name);
          photo = root.findViewById(R.id.item_cart_photo);
          date = root.findViewById(R.id.item_cart_date);
          price = root.findViewById(R.id.item_cart_project_total);
          productCount = root.findViewById(R.id.item_cart_product_count);
          removeButton = root.findViewById(R.id.item_cart_button_remove);
          //noinspection ConstantConditions
          removeButton.setContentDescription(root.getContext().getString(R.string.cart_remove));
          visualizeButton = root.findViewById(R.id.item_cart_button_visualize);
          removeButton.setOnClickListener(v -> {
            final int position = getAdapterPosition();
            final CartItem item = CartAdapter.this.getItem(position);
            if (item != null) {
              final ProjectItem projectItem = (ProjectItem) item.content();
              for (final CartItemListener listener : listeners) {
                listener.onCartButtonIncremented(projectItem, position);
              }
            }
          });
          visualizeButton.setOnClickListener(v -> {
            final int position = getAdapterPosition();
            final CartItem item = CartAdapter.this.getItem(position);
            if (item != null) {
              final ProjectItem projectItem = (ProjectItem) item.content();
              for (final CartItemListener listener : listeners) {
                listener.onCartButtonDecremented(projectItem, position);
              }
            }
          });
          break;
        case PROJECT_TOP_SEPARATOR:
        case PROJECT_BOTTOM_SEPARATOR:
          break;
        default:
          // Unknown types throw, matching getLayoutResInternal.
          throw new IllegalArgumentException("Unsupported cart item type");
      }
    }

    /**
     * Used for empty rows; no views are looked up.
     */
    public CartViewHolder(@NonNull final View root, @NonNull final FlexibleAdapter adapter) {
      super(root, adapter);

    }
    //endregion

    //region Inherited methods
    @Override public boolean shouldExpandAt(final int position) {
      // Toggles the item's selected flag and returns its new value, so the flag stored on the Item
      // drives expansion and persists across rebinds; the item at position is assumed to exist.
      final CartItem item = CartAdapter.this.getItem(position);
      final Item content = (Item) item.content();
      content.selected = !content.selected;
      return content.selected;
    }
    //endregion
  }

  /**
   * Per-adapter cache of detail line views keyed by kind. The bind code takes views out and
   * release puts them back, and a view finds its PooledViewHolder again through its tag.
   */
  static final class ViewPool {
    //region Fields
    @Nullable
    private Context context;

    /**
     * Lists are created on attach or by release, and callers check containsKey before get because
     * the map is empty after detach.
     */
    @NonNull
    private final Map<ViewType, List<PooledViewHolder>> viewsByType = new HashMap<>();
    //endregion

    //region View creation
    @NonNull
    private PooledViewHolder createView(@NonNull final ViewType type,
                                        @NonNull final ViewGroup parentView) {
      // HEADER and SHADE are inflated against the parent without attaching, so their layout params
      // come from it; any other type, here ACCESSORY, is inflated with no parent. All of them need
      // the context set in onAttachedToRecyclerView.
      switch (type) {
        case HEADER:
          return new PooledViewHolder(type, LayoutInflater.from(this.context)
              .inflate(R.layout.item_cart_details_header, parentView, false));
        case SHADE:
          return new PooledViewHolder(type, LayoutInflater.from(this.context)
              .inflate(R.layout.item_cart_details_shade, parentView, false));
        default:
          return new PooledViewHolder(type, LayoutInflater.from(this.context)
              .inflate(R.layout.item_cart_details_accessory, null));
      }
    }

    final void release(final View viewToRelease) {
      // Views that were never pooled have no tag and are skipped; a tag of another class is
      // dropped through the caught ClassCastException.
      if (viewToRelease.getTag() == null) {
        return;
      }
      try {
        final PooledViewHolder pooledHolder = (PooledViewHolder) viewToRelease.getTag();
        final ViewType type = pooledHolder.type;
        // Recreates a missing list, for instance after detach cleared the map.
        if (!viewsByType.containsKey(type)) {
          viewsByType.put(type, new ArrayList<>(3));
        }
        this.viewsByType.get(type).add(pooledHolder);
      } catch (ClassCastException ignored) {
      }
    }
    //endregion

    //region Nested types
    enum ViewType {
      HEADER, SHADE, ACCESSORY
    }

    /**
     * Keeps the text views of one pooled line and its kind, so release knows which list to return
     * it to.
     */
    static final class PooledViewHolder {
      //region Fields
      private final ViewType type;

      private final TextView titleView;
      private final TextView detailsView;
      //endregion

      //region View holder
      public final View root;

      private PooledViewHolder(@NonNull final ViewType type, @NonNull final View root) {
        this.type = type;
        this.root = root;
        // Storing itself as the tag lets release recover the holder from a plain child View.
        root.setTag(this);
        titleView = root.findViewById(R.id.item_cart_details_title);
        detailsView = root.findViewById(R.id.item_cart_details_details);
      }
      //endregion
    }
    //endregion
  }

  /**
   * Holds the photo-loading action built on the first CONFIG bind; a null loader means the
   * configuration has no main photo.
   */
  private static final class PhotoLoader {

    //region Fields
    @Nullable
    private Consumer<TalrerelImageView> loader;
    //endregion
  }
  //endregion
}
