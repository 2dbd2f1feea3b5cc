/*
 * Shows configurations as list rows with a name, an optional price, a photo and an optional
 * checkbox. The adapter holds two public listener sets that callers fill. Selecting a row notifies
 * `configurationListeners`, and ticking a row's checkbox updates that item's `checked` flag and
 * notifies `checkedListeners`. Photo request options are built once per photo style in a static
 * block and looked up by the adapter's category when a row is bound. Items are inner classes, so
 * they read the enclosing adapter's category, checkbox flag and listeners.
 */
package com.talrerel.osmose.android.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.e.listeners.ConfigurationListener;
import com.talrerel.osmose.android.e.listeners.ConfigurationToggleListener;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.PhotoUtilsKt;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.android.util.recycler.adapter.SpecialItem;
import com.talrerel.osmose.android.util.recycler.expandable.ItemViewHolder;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.RequestBuilder;

public final class ConfigurationAdapter extends SelectableAdapter {

  /**
   * One entry is built per `PhotoStyle` value when the class loads, so a bind-time lookup by any
   * `PhotoStyle` finds options carrying the memory scale, the no-photo placeholder and the error
   * drawable.
   */
  private static final Map<PhotoStyle, RequestOptions> placeholderOptions = Maps.newHashMap();
  static {
    for (final PhotoStyle photoStyle : PhotoStyle.values()) {
      placeholderOptions.put(
          photoStyle,
          PhotoUtilsKt.createRequestOptions(photoStyle)
              .sizeMultiplier(ResourceUtils.memoryScale)
              .placeholder(R.drawable.placeholder_no_photo)
              .error(R.drawable.placeholder_photo_error));
    }
  }

  /**
   * Callers register listeners here directly. Being a `HashSet`, registering an equal listener
   * twice leaves one entry, so it is notified once.
   */
  public final Set<ConfigurationListener> configurationListeners = new HashSet<>();
  public final Set<ConfigurationToggleListener> checkedListeners = new HashSet<>();
  /**
   * Fixed at construction and handed to every view holder, which shows the checkbox or sets it to
   * `GONE` for all rows alike.
   */
  private final boolean checkboxVisible;
  private final PhotoStyle category;

  public ConfigurationAdapter(
      final Fragment fragment, final PhotoStyle category, final boolean checkboxVisible) {
    super(fragment);
    this.checkboxVisible = checkboxVisible;
    this.category = category;
  }

  /**
   * Each listener gets `onConfigurationSelected` every time selectability is asked for, before the
   * superclass decides. Listeners are therefore notified even when the superclass returns false.
   */
  @Override
  public final boolean isSelectable(final RecyclerItem item, final int position) {
    final ConfigurationItem configurationItem = (ConfigurationItem) item;
    for (ConfigurationListener listener : configurationListeners) {
      listener.onConfigurationSelected((Configuration) configurationItem.content());
    }
    return super.isSelectable(configurationItem, position);
  }

  /**
   * `checked` lives on the item, not the holder, so a row's state outlives view recycling and is
   * restored on each bind.
   */
  public final class ConfigurationItem extends SpecialItem {
    private boolean checked;

    public ConfigurationItem(final Configuration configuration, final boolean checked) {
      super(configuration);
      this.checked = checked;
    }

    @Override
    public final int getLayoutResInternal() {
      return R.layout.item_configuration;
    }

    @Override
    public final FlexibleViewHolder createViewHolderInternal(final FlexibleAdapter adapter, final View view) {
      return new ConfigurationViewHolder(view, adapter, false, checkboxVisible);
    }

    @Override
    public final FlexibleViewHolder createEmptyViewHolderInternal(
        final FlexibleAdapter adapter, final View view) {
      // Passing `true` makes the holder skip its view lookups, so its fields stay null.
      return new ConfigurationViewHolder(view, adapter, true, checkboxVisible);
    }

    @Override
    public final void bindViewHolderInternal(
        final FlexibleAdapter adapter, final FlexibleViewHolder holder, final int position, final List payloads) {
      ConfigurationViewHolder viewHolder = (ConfigurationViewHolder) holder;
      final Context context = viewHolder.itemView.getContext();

      viewHolder.name.setText(
          ((Configuration) content()).hasFurniture()
              ? ((Configuration) content()).furniture().name()
              : "");
      // `INVISIBLE` rather than `GONE` keeps the price's space, so rows with and without a price
      // line up.
      if (((Configuration) content()).displayPrice()) {
        viewHolder.price.setVisibility(View.VISIBLE);
        viewHolder.price.setText(((Configuration) content()).prices().totalAsString());
      } else {
        viewHolder.price.setVisibility(View.INVISIBLE);
      }
      // A recycled holder still carries the listener of the item it showed before. Clearing it
      // first stops `setChecked` from writing into that other item's `checked` field and firing a
      // toggle the user never made.
      viewHolder.checkbox.setOnCheckedChangeListener(null);
      viewHolder.checkbox.setChecked(checked);
      viewHolder.checkbox.setOnCheckedChangeListener(
          (button, isChecked) -> {
            // Saved so that the next bind of this item restores the user's choice.
            checked = isChecked;
            for (final ConfigurationToggleListener listener : checkedListeners) {
              listener.onConfigurationToggled((Configuration) content(), isChecked);
            }
          });

      // The photo is absent either when there is no furniture or when the furniture has no main
      // photo.
      final Optional<String> photoUrl =
          ((Configuration) content()).hasFurniture()
              ? ((Configuration) content()).furniture().mainPhoto()
              : Optional.<String>absent();
      if (photoUrl.isPresent()) {
        // Clears any background colour left by the no-photo branch on an earlier bind of this
        // recycled view, while keeping its padding.
        ViewUtils.setBackgroundKeepPadding(viewHolder.image, null);
        RequestBuilder<Drawable> req =
            getRequestManager(context)
                .load(photoUrl.get())
                .apply(placeholderOptions.get(category));

        viewHolder.image.set(PhotoUtilsKt.applyPhotoStyle(req, viewHolder.image, category));
      } else {
        // Both background and image are set because the recycled view may still hold an earlier
        // photo.
        viewHolder.image.setBackgroundColor(
            ResourceUtils.getColorCompat(context, R.color.background));
        viewHolder.image.setImageResource(R.drawable.placeholder_no_photo);
      }
    }
  }

  /**
   * For placeholder holders the constructor returns early, so every field below stays null.
   */
  public static final class ConfigurationViewHolder extends ItemViewHolder {

    private TextView name;
    private TextView price;
    private TalrerelImageView image;
    private CheckBox checkbox;

    private ConfigurationViewHolder(
        final View view,
        final FlexibleAdapter adapter,
        final boolean placeholder,
        final boolean checkboxVisible) {
      super(view, adapter);

      if (placeholder) return;

      name = view.findViewById(R.id.item_configuration_name);
      price = view.findViewById(R.id.item_configuration_price);
      image = view.findViewById(R.id.item_configuration_image);
      checkbox = view.findViewById(R.id.item_configuration_checkbox);
      checkbox.setVisibility(checkboxVisible ? View.VISIBLE : View.GONE);
    }
  }
}
