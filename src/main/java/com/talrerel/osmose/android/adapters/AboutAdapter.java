/*
 * Builds the rows of an about screen from ListItem content, choosing a layout, a view-holder
 * wiring and a binding for each ListItemType. AboutItem picks the layout and creates an
 * AboutViewHolder for its type. That holder looks up only the views that layout contains, and
 * bindViewHolderInternal then fills those same fields, so the type used at creation and at binding
 * must match. Taps reach the adapter through isSelectable, which notifies every registered
 * listener when the tapped row is a license file.
 */
package com.talrerel.osmose.android.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.e.listeners.ListItemListener;
import com.talrerel.osmose.android.listitem.ButtonItem;
import com.talrerel.osmose.android.listitem.TalrerelItem;
import com.talrerel.osmose.android.listitem.LicenseFileItem;
import com.talrerel.osmose.android.listitem.ListItem;
import com.talrerel.osmose.android.listitem.SwitchItem;
import com.talrerel.osmose.android.listitem.TextValueItem;
import com.talrerel.osmose.android.listitem.TitleItem;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.UrlUtils;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.android.util.recycler.adapter.SpecialItem;
import com.talrerel.osmose.android.util.recycler.expandable.ItemViewHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Adapter for about items.
 */
public final class AboutAdapter extends SelectableAdapter {

	/**
	 * Listeners told about taps on license-file rows; the set is public and filled by callers
	 * directly, and being a HashSet it holds a given listener once even if added twice.
	 */
	public final Set<ListItemListener> listeners = new HashSet<>(1);

	public AboutAdapter(final Fragment i_fragment) {
		super(i_fragment);
	}

	/**
	 * Serves as the tap hook: for a LICENSE_FILE row each listener gets the ListItem, and the
	 * selectable answer still comes from the superclass, so listeners fire whatever that answer
	 * is.
	 */
	@Override
	public final boolean isSelectable(final RecyclerItem i_item, final int i_position) {
		final AboutItem item = (AboutItem) i_item;
		if (((ListItem) item.content()).type == ListItem.ListItemType.LICENSE_FILE) {
			for (final ListItemListener listener : listeners) {
				listener.onListItemClicked((ListItem) item.content());
			}
		}
		return super.isSelectable(item, i_position);
	}

	public static AboutItem createItem(final ListItem item) {
		return new AboutItem(item);
	}
	public static AboutItem createEmptyItem(final int i_stableId) {
		return new AboutItem(false, i_stableId);
	}

	public final static class AboutItem extends SpecialItem {
		private AboutItem(final boolean i_isEmpty, final int i_stableId) {
			super(i_isEmpty, i_stableId);
		}
		private AboutItem(@NonNull final ListItem i_content) {
			super(i_content);
		}

		/**
		 * Maps each item type to its layout; a type not covered by a case leaves the switch and
		 * reaches the throw.
		 */
		@Override
		public final int getLayoutResInternal() {
			switch (((ListItem) content()).type) {
				case TITLE:
					return R.layout.item_about_title;
				case TEXT_VALUE:
					return R.layout.item_about_text;
				case SEPARATOR:
					return R.layout.item_about_separator;
				case BUTTON:
					return R.layout.item_about_button;
				case LICENSE_FILE:
					return R.layout.item_about_license;
				case SWITCH:
					return R.layout.item_about_switch;
				case EMPTY:
					return R.layout.item_about_empty;
				case TALREREL:
					return R.layout.item_about_talrerel;
			}
			throw new IllegalArgumentException("Unsupported about item type");
		}

		@Override
		public final FlexibleViewHolder createEmptyViewHolderInternal(
				final FlexibleAdapter i_adapter,
				final View i_view) {
			return new AboutViewHolder(i_view, i_adapter);
		}
		@Override
		public final FlexibleViewHolder createViewHolderInternal(
				final FlexibleAdapter i_adapter,
				final View i_view) {
			// Passing the type lets the holder look up only the views this type's layout has.
			return new AboutViewHolder(i_view, ((ListItem) content()).type, i_adapter);
		}

		@Override
		public final void bindViewHolderInternal(
				final FlexibleAdapter i_adapter,
				final FlexibleViewHolder i_viewHolder,
				final int i_position,
				final List i_payloads) {
			final AboutViewHolder viewHolder = (AboutViewHolder) i_viewHolder;
			switch (((ListItem) content()).type) {
				case TITLE:
					final TitleItem title = (TitleItem) content();
					viewHolder.labelText.setText(title.title);
					break;
				case TEXT_VALUE:
					final TextValueItem textValue = (TextValueItem) content();
					viewHolder.labelText.setText(textValue.label);
					viewHolder.valueText.setText(textValue.value);
					break;
				case SWITCH:
					final SwitchItem switchItem = (SwitchItem) content();
					viewHolder.labelText.setText(switchItem.label);
					// The old listener is removed before setChecked so that restoring the stored
					// state does not report a change. The item's listener is attached again only
					// through post, after the current binding has finished.
					viewHolder.switchView.setOnCheckedChangeListener(null);
					viewHolder.switchView.setChecked(switchItem.checked);
					viewHolder.switchView.post(() -> viewHolder.switchView.setOnCheckedChangeListener(switchItem.checkedListener));
					break;
				case BUTTON:
					final ButtonItem button = (ButtonItem) content();
					viewHolder.labelText.setText(button.label);
					// Only the label reacts to clicks here, not the whole row.
					viewHolder.labelText.setOnClickListener(button.clickListener);
					break;
				case LICENSE_FILE:
					final LicenseFileItem fileItem = (LicenseFileItem) content();
					viewHolder.labelText.setText(fileItem.fileName);
					break;
				case EMPTY:
				case SEPARATOR:
					break;
				case TALREREL:
					final TalrerelItem talrerel = (TalrerelItem) content();
					viewHolder.labelText.setText(talrerel.title);
					viewHolder.valueText.setText(talrerel.description);
					// The whole row opens the footer URL; the context is cast to Activity, so the
					// row must be inflated with an Activity context or the click throws
					// ClassCastException.
					viewHolder.itemView.setOnClickListener(v -> UrlUtils.openUrl((Activity) v.getContext(), talrerel.footer));
					break;
				default:
					throw new IllegalArgumentException("Unsupported about item type");
			}
		}
	}

	public final static class AboutViewHolder extends ItemViewHolder {
		/**
		 * Set only by the typed constructor; holders from the two-argument constructor, and types
		 * that need no views, leave them null.
		 */
		private TextView labelText, valueText;
		private SwitchCompat switchView;

		public AboutViewHolder(final View view, final FlexibleAdapter i_adapter) {
			super(view, i_adapter);
		}

		/**
		 * Each case looks up exactly the ids that the type's layout provides. For example,
		 * TEXT_VALUE and TALREREL fill both text views, while EMPTY and SEPARATOR leave every
		 * field null.
		 */
		public AboutViewHolder(final View view, final ListItem.ListItemType type, final FlexibleAdapter i_adapter) {
			this(view, i_adapter);
			switch (type) {
				case TITLE:
				case LICENSE_FILE:
					labelText = view.findViewById(R.id.item_about_label);
					break;

				case TEXT_VALUE:
				case TALREREL:
					valueText = view.findViewById(R.id.item_about_text);
					labelText = view.findViewById(R.id.item_about_label);
					break;

				case SWITCH:
					labelText = view.findViewById(R.id.item_about_label);
					switchView = view.findViewById(R.id.item_about_switch);
					// Tapping the label toggles the switch, which then runs whatever checked
					// listener binding has attached.
					labelText.setOnClickListener(v -> switchView.toggle());
					break;

				case EMPTY:
				case SEPARATOR:
					break;

				case BUTTON:
					labelText = view.findViewById(R.id.item_about_label);
					break;

				default:
					throw new IllegalArgumentException("Unsupported about item type");
			}
		}
	}
}
