/*
 * Lists projects as cards with name, last-update date, customer and seller tags, an optional
 * price, an optional product count and the main photo, plus remove, edit and visualize buttons.
 * ProjectItem picks the item_project layout, applies the adapter's horizontal margin to real rows
 * and fills a ProjectViewHolder on bind. Every button click and every isSelectable check reports
 * the project to each listener in the shared public listeners set. Two flags, read once per
 * adapter, shape the rows: editionEnabled comes from a boolean resource, hides the edit button and
 * turns selection into an edit event. multiModuleEnabled comes from the data layer version and
 * shows the product count.
 */
package com.talrerel.osmose.android.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.e.listeners.ProjectListener;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.PhotoUtilsKt;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.expandable.ItemViewHolder;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.android.util.recycler.adapter.SpecialItem;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.configuration.DateFormats;
import com.talrerel.osmose.core.util.PhotoStyle;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;
import com.bumptech.glide.request.RequestOptions;

public final class ProjectAdapter extends SelectableAdapter {

  //
  // Private
  //
  private static final RequestOptions PHOTO_OPTIONS =
    PhotoUtilsKt.createRequestOptions(PhotoStyle.CENTER_CROP)
      .sizeMultiplier(ResourceUtils.memoryScale)
      .centerCrop()
      .placeholder(R.drawable.placeholder_no_photo)
      .error(R.drawable.placeholder_photo_error);
  private final int itemMargin;
  /**
   * Field initializers run after the superclass constructor returns, so getContext() is called on
   * an already constructed base adapter; the value is read once and not refreshed later.
   */
  private final boolean editionEnabled = getContext().getResources().getBoolean(R.bool.enable_project_edition_screen);
  private final boolean multiModuleEnabled;
  /**
   * Callers register listeners here directly; a HashSet gives no fixed notification order, and
   * adding the same listener twice has no effect.
   */
  public final Set<ProjectListener> listeners = new HashSet<>();

  @Override
  public final boolean isSelectable(RecyclerItem item, int position) {
    // Each selectability check first notifies every listener: with edition enabled it reports an
    // edit, otherwise a selection. The returned value comes from the superclass alone, and with an
    // empty listener set nothing is notified.
    final ProjectItem projectItem = (ProjectItem) item;
    for (final ProjectListener listener : listeners) {
      if (editionEnabled) {
        listener.onProjectEdited((Project) projectItem.content());
      } else {
        listener.onProjectSelected((Project) projectItem.content());
      }
    }
    return super.isSelectable(projectItem, position);
  }

  //
  // Lifecycle
  //
  public ProjectAdapter(Fragment fragment, int itemMargin) {
    super(fragment);
    this.itemMargin = itemMargin;
    // Read once at construction; both the bind step and the holder constructor use this copy.
    this.multiModuleEnabled = DataLayer.version().getVersion().enableMultimeuble;
  }

  //
  // Item
  //
  public final class ProjectItem extends SpecialItem {

    //
    // Lifecycle
    //
    public ProjectItem(Project content) {
      super(content);
    }

    public ProjectItem(boolean placeholder, int dateWidth) {
      super(placeholder, dateWidth);
    }

    @Override
    public final int getLayoutResInternal() {
      return R.layout.item_project;
    }

    @Override
    public final FlexibleViewHolder createEmptyViewHolderInternal(FlexibleAdapter adapter, View itemView) {
      return new ProjectViewHolder(itemView, adapter, true);
    }

    @Override
    public final FlexibleViewHolder createViewHolderInternal(FlexibleAdapter adapter, View itemView) {
      // Apply the horizontal item margin
      RecyclerView.LayoutParams iLayoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
      // Left and right margins get the same value. The cast assumes the inflated view already
      // carries RecyclerView layout params.
      iLayoutParams.rightMargin = itemMargin;
      iLayoutParams.leftMargin = itemMargin;
      itemView.setLayoutParams(iLayoutParams);

      return new ProjectViewHolder(itemView, adapter, false);
    }

    @Override
    public final void bindViewHolderInternal(FlexibleAdapter adapter, FlexibleViewHolder viewHolder, int position, List payloads) {
      final ProjectViewHolder holder = (ProjectViewHolder) viewHolder;
      // The context is only needed to resolve the singular or plural product string below.
      final Context context = holder.itemView.getContext();

      // Project name
      holder.nameView.setText(((Project) content()).name());

      // Project date
      holder.dateView.setText(DateFormats.formatLongDate(((Project) content()).getLastUpdateDate()));

      // Customer
      bindTag(holder.customerView, LocalTag.ProjectTagCategory.CUSTOMER_NAME);

      // Login
      bindTag(holder.loginView, LocalTag.ProjectTagCategory.USER_LOGIN);

      // Price
      final boolean displayPrice = ((Project) content()).displayPrice();
      // When the project hides its price, the view is collapsed and its text cleared, so a
      // recycled holder cannot keep showing another project's total.
      holder.totalPriceView.setVisibility(displayPrice ? View.VISIBLE : View.GONE);
      holder.totalPriceView.setText(displayPrice ? ((Project) content()).getTotalPriceAsStringWithMoneySymbol() : null);

      // Multi-module
      if (multiModuleEnabled) {
        // The count of basic configurations chooses the word. A count of 2 gives "2 " plus the
        // products string, 1 gives "1 " plus the product string, and 0 also uses the singular
        // because only counts above 1 are plural. With the flag off, the text is left alone and
        // the view stays hidden from holder creation.
        final int configurationCount = ((Project) content()).basicConfigurations().size();
        holder.productCountView.setText(String.format(
                Locale.getDefault(),
          "%d %s",
          configurationCount,
          context.getString(configurationCount > 1 ? R.string.products : R.string.product))
        );
      }

      // Photo
      final Optional<String> optionalPhoto = ((Project) content()).mainPhoto();
      if (optionalPhoto.isPresent()) {
        // Loads the main photo with the shared options and asks Glide for a thumbnail at one tenth
        // of the size, shown until the full image arrives.
        holder.photoView.set(getRequestManager(context).load(optionalPhoto.get())
          .apply(PHOTO_OPTIONS)
          .thumbnail(0.1f));
      } else {
        // Resetting to the placeholder matters for recycled holders that last showed another
        // project's photo.
        holder.photoView.setImageResource(R.drawable.placeholder_no_photo);
      }

      // Buttons
      holder.removeButton.setOnClickListener(v -> {
          // The set is iterated when the button is clicked, not when the row is bound, so
          // listeners added after binding still receive the event.
          for (final ProjectListener listener : listeners) {
            listener.onProjectDeleted((Project) content());
          }
        }
      );

      holder.editButton.setOnClickListener(v -> {
          for (final ProjectListener listener : listeners) {
            listener.onProjectEdited((Project) content());
          }
        }
      );

      holder.visualizeButton.setOnClickListener(v -> {
          for (final ProjectListener listener : listeners) {
            listener.onProjectSelected((Project) content());
          }
        }
      );
    }

    //
    // Various
    //
    private void bindTag(TextView view, LocalTag.ProjectTagCategory category) {
      // Shows the first tag of the category after a localized label: the customer or seller
      // string, then " : ", then the tag name. Only CUSTOMER_NAME and USER_LOGIN are handled, and
      // any other category throws, but only if the project actually has such a tag. With no tag,
      // the view is cleared and collapsed.
      final Optional<LocalTag> optionalTag = ((Project) content()).firstTagOfCategory(category);
      if (optionalTag.isPresent()) {
        final StringBuilder stringBuilder = new StringBuilder(20);
        switch (category) {
          case CUSTOMER_NAME:
            stringBuilder.append(view.getResources().getString(R.string.customer));
            break;
          case USER_LOGIN:
            stringBuilder.append(view.getResources().getString(R.string.seller));
            break;
          default:
            throw new IllegalArgumentException("Unsuported tag category : " + category);
        }
        view.setText(stringBuilder.append(" : ").append(optionalTag.get().name()).toString());
        view.setVisibility(View.VISIBLE);
      } else {
        view.setText(null);
        view.setVisibility(View.GONE);
      }
    }
  }

  //
  // View holder
  //
  public final class ProjectViewHolder extends ItemViewHolder {

    /**
     * All these fields stay null for placeholder holders.
     */
    private TextView dateView, customerView, loginView, nameView, totalPriceView, productCountView;
    private TalrerelImageView photoView;
    private View removeButton, editButton, visualizeButton;

    public ProjectViewHolder(View itemView, FlexibleAdapter adapter, boolean placeholder) {
      super(itemView, adapter);

      // Placeholder rows have no content views
      if (placeholder) {
        return;
      }

      // Items
      dateView = itemView.findViewById(R.id.item_project_date);
      customerView = itemView.findViewById(R.id.item_project_customer);
      loginView = itemView.findViewById(R.id.item_project_login);
      nameView = itemView.findViewById(R.id.item_project_name);
      totalPriceView = itemView.findViewById(R.id.item_project_total_price);
      productCountView = itemView.findViewById(R.id.item_project_product_count);
      // Product count visibility is fixed once per holder, so binding only sets its text.
      productCountView.setVisibility(multiModuleEnabled ? View.VISIBLE : View.GONE);
      photoView = itemView.findViewById(R.id.item_project_photo);

      // Buttons
      removeButton = itemView.findViewById(R.id.item_project_button_remove);
      editButton = itemView.findViewById(R.id.item_project_button_edit);
      // The edit button is hidden without edition, although bind still attaches its click
      // listener.
      if (!editionEnabled) {
        editButton.setVisibility(View.GONE);
      }
      visualizeButton = itemView.findViewById(R.id.item_project_visualize);
    }
  }
}
