/*
 * Recycler adapter for the part chooser of one Configuration, holding part, theme, header and
 * empty-spacer items. A content item builds a loading state the first time it is bound: its price
 * text, the status and progress of its scene task, and a closure that loads its photo. Later binds
 * reuse that state until deselect(position) reports true. View holders take their size, elevation
 * and child views from the item type, the scroll orientation and compactMode, and binding fills
 * only the views made for that mode. Selection checks on part and theme items are passed to every
 * registered PartChooserListener.
 */
package com.talrerel.osmose.android.adapters.chooser;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.e.listeners.PartChooserListener;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.PhotoUtilsKt;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils.AnimationBuilder;
import com.talrerel.osmose.android.util.ViewUtils.AnimationMode;
import com.talrerel.osmose.android.util.ViewUtils.AnimationType;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.adapter.BaseRecyclerItem;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.android.util.recycler.adapter.ValueItem;
import com.talrerel.osmose.android.util.recycler.expandable.ItemViewHolder;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.android.util.views.layouts.CardView;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.mapping.SceneController;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem.PartChooserItemType;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.util.PhotoStyle;
import com.talrerel.osmose.core.function.Consumer;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.RequestBuilder;

public final class PartChooserAdapter
    extends SelectableAdapter<RecyclerItem<PartChooserItem, ? extends FlexibleViewHolder>> {

  /**
   * Filled in the static block with one entry per PhotoStyle and used for full-size part and theme
   * photos. The 0.75 sizeMultiplier requests three quarters of the target size.
   */
  private static final Map<PhotoStyle, RequestOptions> optionsByScaleType =
      Maps.newHashMap();

  /**
   * Used for part photos in compact mode: always center-cropped and shown without a transition
   * because of dontAnimate, whatever scaleType is.
   */
  private static final RequestOptions placeholderOptions =
      new RequestOptions()
          .centerCrop()
          .sizeMultiplier(0.75f)
          .placeholder(R.drawable.placeholder_no_photo)
          .error(R.drawable.placeholder_photo_error)
          .dontAnimate();

  /**
   * Applied only to the no-photo drawable, so it carries no placeholder or error drawable of its
   * own.
   */
  private static final RequestOptions centerCropOptions;

  static {
    for (final PhotoStyle photoStyle : PhotoStyle.values()) {
      optionsByScaleType.put(
          photoStyle,
          PhotoUtilsKt.createRequestOptions(photoStyle)
              .sizeMultiplier(0.75f)
              .placeholder(R.drawable.placeholder_no_photo)
              .error(R.drawable.placeholder_photo_error));
    }
    centerCropOptions = PhotoUtilsKt.createRequestOptions(PhotoStyle.CENTER_CROP);
  }

  private final Catalog catalog;
  private final Configuration configuration;
  /**
   * Notified from isSelectable. Because it is a HashSet, a listener added twice is called once and
   * the call order is not fixed.
   */
  public final Set<PartChooserListener> changeListeners = new HashSet<>();
  public PhotoStyle scaleType = PhotoStyle.FIT_CENTER;
  /**
   * Read when layouts are picked, when holders are created and when rows are bound. Compact
   * holders lack the title, subtitle, price and loading text views, and those views are touched
   * only when this is false. The flag must therefore hold the same value between creating a row
   * and binding it.
   */
  public boolean compactMode;
  private final boolean horizontal;

  public PartChooserAdapter(
      Fragment fragment, Configuration configuration, boolean horizontal) {
    super(fragment);
    setDisplayHeadersAtStartUp(true);
    // The catalog is read once here and passed to every price format call in this adapter.
    this.catalog = configuration.furniture().catalog();
    this.configuration = configuration;
    this.horizontal = horizontal;
  }

  @Override
  public final boolean isSelectable(
      RecyclerItem<PartChooserItem, ? extends FlexibleViewHolder> item, int position) {
    // Listeners are told on every selectability check of a part or theme item, before the base
    // result is known and whatever it turns out to be. Headers and empty rows produce no callback.
    switch (item.content().type()) {
      case THEME_ITEM:
      case PART_ITEM:
        for (PartChooserListener listener : changeListeners) {
          listener.onPartChooserItemSelected(item.content());
        }
        break;
      default:
        break;
    }
    return super.isSelectable(item, position);
  }

  /**
   * The item classes are inner classes with private constructors, so these factories are how
   * outside code creates items tied to this adapter's orientation and compact mode.
   */
  public final PartChooserHeaderItem createHeaderItem(PartChooserItem item) {
    return new PartChooserHeaderItem(item);
  }

  public final RecyclerItem<PartChooserItem, ? extends FlexibleViewHolder> createContentItem(
      PartChooserItem item, Optional<PartChooserHeaderItem> headerItem) {
    // An absent header is unwrapped to null before it reaches BaseRecyclerItem.
    return new PartChooserContentItem(item, headerItem);
  }

  /**
   * Cache filled on a content item's first bind. A null priceText means the price view is hidden,
   * and imageBinder loads the photo into whatever view it is given.
   */
  private static final class ItemLoadingState {
    private SceneController.ElementStatus loadingStep;
    private boolean hasProgress;
    private String priceText;
    private Consumer<TalrerelImageView> imageBinder;
  }

  /** Adapter item used for part chooser content. */
  public final class PartChooserContentItem extends BaseRecyclerItem {

    /**
     * Null until the first bind of a part or theme item, and reset when deselect(position) returns
     * true. Header and empty items never set it.
     */
    private ItemLoadingState loadingState;

    private PartChooserContentItem(boolean expandable, int initialBackgroundColor) {
      super(expandable, initialBackgroundColor);
    }

    private PartChooserContentItem(
        PartChooserItem item, Optional<PartChooserHeaderItem> headerItem) {
      super(item, headerItem.orNull());
    }

    @Override
    public final void bindViewHolderInternal(
        FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payload) {
      final PartChooserViewHolder viewHolder = (PartChooserViewHolder) holder;
      // A true result drops the cached state so the block below rebuilds it from the current price
      // and scene task. Otherwise a rebound row keeps its earlier price text and loading step.
      final boolean allItemBeforeThisOne = deselect(position);
      if (allItemBeforeThisOne) {
        loadingState = null;
      }
      switch (((PartChooserItem) content()).type()) {
        case PART_ITEM:
          {
            final PartChooserItem item = (PartChooserItem) content();
            final FurniturePart part = item.part();
            if (part != null && loadingState == null) {
              loadingState = new ItemLoadingState();
              // Compact rows show no price, and neither does a configuration with displayPrice
              // off. In both cases priceText stays null.
              if (!compactMode) {
                if (configuration.displayPrice()) {
                  final BigDecimal price = part.priceForList();
                  // compareTo ignores scale, so 0 and 0.00 both count as zero and hide the price.
                  // Example: a price of 12.5 shows the formatted amount as is, while -12.5 shows
                  // the string formatted for -12.5 with "- " put in front.
                  final int comparison = price.compareTo(BigDecimal.ZERO);
                  final StringBuilder priceWithSymbol = new StringBuilder(10);
                  priceWithSymbol.append(Model.instance().priceAsStringWithMoneySymbol(catalog, price));
                  if (comparison == 0) {
                    loadingState.priceText = null;
                  } else if (comparison > 0) {
                    loadingState.priceText = priceWithSymbol.toString();
                  } else {
                    priceWithSymbol.insert(0, "- ");
                    loadingState.priceText = priceWithSymbol.toString();
                  }
                }
              }
              // An item with no scene task counts as DONE. A task whose version is above 0 counts
              // as having progress, which later picks the downloading label rather than the
              // loading one.
              final Optional<SceneController.ElementTask> elementTask =
                  ConfiguratorController.getPriceService().getSceneController().findElementTask(configuration, item);
              loadingState.loadingStep =
                  elementTask.isPresent() ? elementTask.get().status : SceneController.ElementStatus.DONE;
              loadingState.hasProgress =
                  elementTask.isPresent() && elementTask.get().version > 0;
              final Optional<String> photo = item.photo();
              // The closure reads compactMode and scaleType when it runs, not when it is built, so
              // later changes to those fields apply on the next bind even though the cached state
              // is reused. Only the photo URL is fixed here.
              loadingState.imageBinder =
                  view -> {
                    if (photo.isPresent()) {
                      final RequestBuilder<Drawable> request =
                          getRequestManager(view.getContext()).load(photo.get());
                      view.set(
                          compactMode
                              ? request.apply(placeholderOptions)
                              : PhotoUtilsKt.applyPhotoStyle(
                              request.apply(optionsByScaleType.get(scaleType)),
                                  view,
                                  scaleType));
                      return;
                    }
                    view.set(
                        getRequestManager(view.getContext())
                            .load(R.drawable.placeholder_no_photo)
                            .apply(centerCropOptions));
                  };
            }
            // The local copy is the state just cached. bindPart reads its priceText, so the state
            // has to be set before the views are bound.
            final ItemLoadingState loadingState = this.loadingState;
            bindPart(viewHolder, ((PartChooserItem) content()).part());
            loadingState.imageBinder.accept(viewHolder.photoView);
            bindLoadingState(viewHolder);
            break;
          }
        case THEME_ITEM:
          {
            final PartChooserItem item = (PartChooserItem) content();
            final Theme theme = item.theme();
            // Theme rows are built like part rows, except that compact mode does not stop the
            // price being computed and the photo always goes through the style-specific options.
            if (theme != null && loadingState == null) {
              final BigDecimal price = theme.priceForList();
              final String priceText =
                  configuration.displayPrice() && !price.equals(BigDecimal.ZERO)
                          ? Model
                          .instance()
                          .priceAsStringWithMoneySymbol(catalog, price)
                      : null;
              loadingState = new ItemLoadingState();
              loadingState.priceText = priceText;
              final Optional<SceneController.ElementTask> elementTask =
                  ConfiguratorController.getPriceService().getSceneController().findElementTask(configuration, item);
              loadingState.loadingStep =
                  elementTask.isPresent() ? elementTask.get().status : SceneController.ElementStatus.DONE;
              loadingState.hasProgress =
                  elementTask.isPresent() && elementTask.get().version > 0;
              final Optional<String> photo = item.photo();
              loadingState.imageBinder =
                  view -> {
                    if (photo.isPresent()) {
                      view.set(
                          PhotoUtilsKt.applyPhotoStyle(
                              getRequestManager(view.getContext())
                                  .load(photo.get())
                                  .apply(optionsByScaleType.get(scaleType)),
                              view,
                              scaleType));
                      return;
                    }
                    view.set(
                        getRequestManager(view.getContext())
                            .load(R.drawable.placeholder_no_photo)
                            .apply(centerCropOptions));
                  };
            }
            final ItemLoadingState loadingState = this.loadingState;
            bindTheme(viewHolder, ((PartChooserItem) content()).theme());
            loadingState.imageBinder.accept(viewHolder.photoView);
            bindLoadingState(viewHolder);
            break;
          }
        // Header rows carry only text, and empty rows are spacers that bind nothing.
        case HEADER:
          bindPartHeader(viewHolder, ((PartChooserItem) content()).text());
          break;
        case EMPTY:
          break;
        default:
          throw new IllegalArgumentException("Unsupported part chooser item type");
      }
    }

    @Override
    public final FlexibleViewHolder createEmptyViewHolderInternal(
        FlexibleAdapter adapter, View layoutView) {
      // This holder comes from the two-argument constructor, which neither sizes the view nor
      // looks up any child views.
      return new PartChooserViewHolder(layoutView, adapter);
    }

    @Override
    public final FlexibleViewHolder createViewHolderInternal(
        FlexibleAdapter adapter, View layoutView) {
      // The type, orientation and compactMode are passed in so the holder sizes itself and finds
      // only the views its layout has.
      return new PartChooserViewHolder(
          layoutView,
          ((PartChooserItem) content()).type(),
          adapter,
          horizontal,
          compactMode);
    }

    /**
     * In compact mode nothing is bound here, and the row shows only its photo and loading overlay.
     */
    private void bindPart(PartChooserViewHolder viewHolder, FurniturePart furniture) {
      if (!compactMode) {
        viewHolder.titleView.setText(furniture.name());
        final Optional<String> subtitleText = furniture.subtitle();
        if (subtitleText.isPresent()) {
          viewHolder.subtitleView.setVisibility(View.VISIBLE);
          viewHolder.subtitleView.setText(subtitleText.get());
        } else {
          viewHolder.subtitleView.setVisibility(View.GONE);
        }
        if (loadingState.priceText != null) {
          viewHolder.priceView.setVisibility(View.VISIBLE);
          viewHolder.priceView.setText(loadingState.priceText);
        } else {
          viewHolder.priceView.setVisibility(View.GONE);
        }
      }
    }

    private void bindTheme(PartChooserViewHolder viewHolder, Theme item) {
      if (compactMode) {
        return;
      }
      viewHolder.titleView.setText(item.name());
      final Optional<String> subtitleText = item.subtitle();
      if (subtitleText.isPresent()) {
        viewHolder.subtitleView.setVisibility(View.VISIBLE);
        viewHolder.subtitleView.setText(subtitleText.get());
      } else {
        viewHolder.subtitleView.setVisibility(View.GONE);
      }
      if (loadingState.priceText != null) {
        viewHolder.priceView.setVisibility(View.VISIBLE);
        viewHolder.priceView.setText(loadingState.priceText);
      } else {
        viewHolder.priceView.setVisibility(View.GONE);
      }
    }

    private void bindPartHeader(PartChooserViewHolder viewHolder, String text) {
      viewHolder.titleView.setText(text);
    }

    @Override
    public final int getLayoutResInternal() {
      // Compact part and theme rows use the mini layout, whose holders skip the text views.
      // Unknown types throw.
      switch (((PartChooserItem) content()).type()) {
        case PART_ITEM:
        case THEME_ITEM:
          return compactMode
              ? R.layout.item_part_chooser_content_mini
              : R.layout.item_part_chooser_content;
        case EMPTY:
          return R.layout.item_part_chooser_empty;
        case HEADER:
          return R.layout.item_part_chooser_header;
        default:
          throw new IllegalArgumentException("Unsupported part chooser item type");
      }
    }

    private void bindLoadingState(PartChooserViewHolder viewHolder) {
      final AnimationType animationType;
      // Compact rows only fade the overlay in while downloading or loading into 3D, and fade it
      // out once done or failed. No text is set.
      if (compactMode) {
        switch (loadingState.loadingStep) {
          case DOWNLOADING:
          case LOADING_IN_3D:
            animationType = AnimationType.ALPHA_IN;
            break;
          case DONE:
          case ERROR:
            animationType = AnimationType.ALPHA_OUT;
            break;
          default:
            throw new IllegalArgumentException(
                "Unsuported loading step : " + loadingState.loadingStep);
        }
      } else {
        // Example: a DOWNLOADING task with version 3 shows the downloading string, and one with
        // version 0 shows the loading string. LOADING_IN_3D always shows loading.
        String textToSet = null;
        switch (loadingState.loadingStep) {
          case DOWNLOADING:
            animationType = AnimationType.FROM_SIDE_VERTICAL;
            textToSet =
                loadingState.hasProgress
                    ? PartChooserAdapter.this.getContext().getString(R.string.downloading)
                    : PartChooserAdapter.this.getContext().getString(R.string.loading);
            break;
          case LOADING_IN_3D:
            animationType = AnimationType.FROM_SIDE_VERTICAL;
            textToSet = PartChooserAdapter.this.getContext().getString(R.string.loading);
            break;
          case DONE:
          case ERROR:
            animationType = AnimationType.TO_THE_TOP;
            // On DONE or ERROR the label keeps what it already showed, or an empty string if it
            // showed nothing, so the text does not change while the overlay moves away.
            textToSet = viewHolder.loadingTextView.getText() == null ? "" : viewHolder.loadingTextView.getText().toString();
            break;
          default:
            throw new IllegalArgumentException(
                "Unsuported loading step : " + loadingState.loadingStep);
        }
        viewHolder.loadingTextView.setText(textToSet);
      }
      // A hidden overlay is first put instantly into the TO_THE_TOP state, so the slide-in starts
      // from there rather than from the state it was left in.
      if (animationType == AnimationType.FROM_SIDE_VERTICAL && viewHolder.loadingView.getVisibility() == View.GONE) {
        final AnimationBuilder resetBuilder =
            AnimationBuilder.create(viewHolder.loadingView, AnimationType.TO_THE_TOP);
        resetBuilder.mode = AnimationMode.INSTANT;
        resetBuilder.start();
      }
      AnimationBuilder.create(viewHolder.loadingView, animationType).start();
    }
  }

  /**
   * Adapter item used for part chooser header.
   */
  public final class PartChooserHeaderItem extends ValueItem {

    private PartChooserHeaderItem(final PartChooserItem item) {
      super(item);
    }

    @Override
    public final int getLayoutRes() {
      // Header items accept only HEADER content, and any other type throws here and in
      // bindViewHolder.
      switch (((PartChooserItem) content()).type()) {
        case HEADER:
          return R.layout.item_part_chooser_header;
        default:
          throw new IllegalArgumentException("Unsupported part chooser item type");
      }
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(
        View layoutView, FlexibleAdapter adapter) {
      return buildViewHolder(layoutView, adapter);
    }

    private PartChooserViewHolder buildViewHolder(
        View layoutView, FlexibleAdapter adapter) {
      // Any failure while building the holder is printed and null is returned instead of the
      // exception being thrown to the adapter.
      try {
        return
            new PartChooserViewHolder(
                layoutView,
                ((PartChooserItem) content()).type(),
                adapter,
                horizontal,
                compactMode);
      } catch (Exception exception) {
        exception.printStackTrace();
        return null;
      }
    }

    @Override
    public final void bindViewHolder(
        FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payload) {
      final PartChooserViewHolder viewHolder = (PartChooserViewHolder) holder;
      switch (((PartChooserItem) content()).type()) {
        case HEADER:
          bindPartHeaderItem(viewHolder, ((PartChooserItem) content()).text());
          break;
        default:
          throw new IllegalArgumentException("Unsupported part chooser item type");
      }
    }

    private void bindPartHeaderItem(PartChooserViewHolder viewHolder, String text) {
      viewHolder.titleView.setText(text);
    }
  }

  /**
   * Fields stay null for views that the row type or compact mode does not have. Empty rows set
   * none and headers set only the title. Compact rows skip the title, subtitle, price and loading
   * text.
   */
  public static final class PartChooserViewHolder extends ItemViewHolder {

    private TextView titleView;
    private TextView subtitleView;
    private TextView priceView;
    private TalrerelImageView photoView;
    private View loadingView;
    private TextView loadingTextView;

    public PartChooserViewHolder(View itemView, FlexibleAdapter adapter) {
      super(itemView, adapter);
    }

    public PartChooserViewHolder(
        View itemView, PartChooserItemType type, FlexibleAdapter adapter, boolean horizontal, boolean compactMode) {
      super(itemView, adapter, type.equals(PartChooserItemType.HEADER));
      final int itemWidth;
      switch (type) {
        case EMPTY:
          // Empty rows are a 10 dp spacer along the scroll axis that fills the parent across it.
          // They return before any child view is looked up.
          if (horizontal) {
            itemView.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
            itemView.getLayoutParams().width = ResourceUtils.dpToPx(itemView.getContext(), 10);
          } else {
            itemView.getLayoutParams().height = ResourceUtils.dpToPx(itemView.getContext(), 10);
            itemView.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
          }
          return;
        case HEADER:
          // Headers wrap their content along the scroll axis and fill the parent across it.
          if (horizontal) {
            itemView.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
            itemView.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
          } else {
            itemView.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
            itemView.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
          }
          break;
        case PART_ITEM:
        case THEME_ITEM:
          // Compact rows keep the size and elevation given by their layout.
          if (compactMode) {
            break;
          }
          // Parts and themes use separate size and elevation dimensions. The cast requires the
          // root of the full content layout to be a CardView.
          itemWidth =
              itemView
                  .getResources()
                  .getDimensionPixelOffset(
                      type.equals(PartChooserItemType.PART_ITEM)
                          ? R.dimen.furniture_part_recyclers_item_height
                          : R.dimen.furniture_theme_recyclers_item_height);
          ((CardView) itemView)
              .setCardElevation(
                  itemView
                      .getResources()
                      .getDimensionPixelOffset(
                          type.equals(PartChooserItemType.PART_ITEM)
                              ? R.dimen.furniture_part_recyclers_elevation
                              : R.dimen.furniture_theme_recyclers_elevation));
          if (horizontal) {
            itemView.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
            itemView.getLayoutParams().width = itemWidth;
          } else {
            itemView.getLayoutParams().height = itemWidth;
            itemView.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
          }
          break;
        default:
          throw new IllegalArgumentException("Unknown item type : " + type);
      }
      switch (type) {
        case EMPTY:
          return;
        case THEME_ITEM:
        case PART_ITEM:
          final Resources res = itemView.getResources();
          if (!compactMode) {
            titleView = itemView.findViewById(R.id.item_part_chooser_title);
            subtitleView = itemView.findViewById(R.id.item_part_chooser_subtitle);
            priceView = itemView.findViewById(R.id.item_part_chooser_price);
          }
          photoView = itemView.findViewById(R.id.item_chooser_photo);
          // Part photos and theme photos get different accessibility descriptions.
          photoView.setContentDescription(
              res.getString(
                  type.equals(PartChooserItemType.PART_ITEM)
                      ? R.string.accessory_photo
                      : R.string.shade_photo));
          loadingView = itemView.findViewById(R.id.item_chooser_loading);
          if (!compactMode) {
            loadingTextView = loadingView.findViewById(R.id.item_chooser_loading_text);
          }
          break;
        case HEADER:
          titleView = itemView.findViewById(R.id.item_part_chooser_title);
          // In horizontal lists a header may wrap to three lines within a maximum width. In
          // vertical lists it stays on one line.
          titleView.setMaxLines(horizontal ? 3 : 1);
          if (horizontal) {
            final int maxWidth =
                titleView
                    .getResources()
                    .getDimensionPixelOffset(R.dimen.furniture_part_header_max_width);
            titleView.setMaxWidth(maxWidth);
          }
          break;
        default:
          throw new IllegalArgumentException("Unknown item type : " + type);
      }
    }
  }
}
