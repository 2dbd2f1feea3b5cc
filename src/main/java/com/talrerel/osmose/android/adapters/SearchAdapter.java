/*
 * Shows an editable search form in a RecyclerView and writes each user change into shadeSearch
 * before calling listener.onSearchChanged. SearchItemRow wraps each SearchItem, picks a layout by
 * the item's type and fills a SearchItemViewHolder. Multi-choice groups appear as expandable
 * SearchMultipleItem headers whose rows are MULTIPLE_SUBITEM checkboxes. Text and switch listeners
 * are attached once per holder, in its constructor, and act on whichever item is bound when the
 * event fires, while checkbox listeners are replaced on every bind. shadeSearch must be assigned
 * before the user edits anything, since every listener writes to it.
 */
package com.talrerel.osmose.android.adapters;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.adapter.BaseRecyclerItem;
import com.talrerel.osmose.android.util.recycler.adapter.ContentItem;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.android.util.recycler.expandable.ItemViewHolder;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.android.util.views.TalrerelTextView;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem.SearchItemType;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemBasic;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemMultiple;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemMultipleSubItem;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemString;
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch;

import java.util.List;
import java.util.Locale;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.ExpandableViewHolder;
import eu.davidea.viewholders.FlexibleViewHolder;

public final class SearchAdapter extends SelectableAdapter<RecyclerItem<SearchItem, ? extends FlexibleViewHolder>> {

    /**
     * Called after an edit in the list has already been applied to the item and to shadeSearch.
     */
    public interface SearchListener {
        void onSearchChanged();
    }

    public final SearchListener listener;
    /**
     * Search state the row listeners change in place, through its search-string setter and its tag
     * add and remove calls.
     */
    public ShadeSearch shadeSearch;

    public SearchAdapter(final Fragment fragment, @NonNull final SearchListener listener) {
        super(fragment);
        // Asks FlexibleAdapter to display header items from start-up, so the SearchMultipleItem
        // group headers are visible in the first list shown.
        setDisplayHeadersAtStartUp(true);
        this.listener = listener;
    }

    /*package*/ static final class SearchMultipleViewHolder extends ExpandableViewHolder {

        private final TextView label;
        private final TalrerelTextView selectedCount;
        private final TalrerelImageView arrow;

        /**
         * Only MULTIPLE items have this header layout; any other type throws here, so a wrongly
         * typed header fails at creation instead of binding with null views.
         */
        SearchMultipleViewHolder(@NonNull final View itemView, @NonNull final FlexibleAdapter adapter, @NonNull final SearchItemType searchItemType) {
            super(itemView, adapter);
            switch (searchItemType) {
                case MULTIPLE:
                    label = itemView.findViewById(R.id.item_search_label);
                    selectedCount = itemView.findViewById(R.id.item_search_selected_count);
                    arrow = itemView.findViewById(R.id.item_search_arrow);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported about item type");
            }
        }

        @Override
        protected final boolean shouldNotifyParentOnClick() {
            return true;
        }

    }

    /**
     * Holder for every non-header row; which fields are set depends on the type passed to the
     * second constructor, and the others stay null.
     */
    public final class SearchItemViewHolder extends ItemViewHolder {

        private TextView label;
        private EditText userString;
        private CheckBox checkBox;
        private SwitchCompat switchView;

        /**
         * Looks up no views, leaving every field null; createEmptyViewHolderInternal uses it for
         * the empty view.
         */
        public SearchItemViewHolder(@NonNull final View itemView, @NonNull final FlexibleAdapter adapter) {
            super(itemView, adapter);
        }

        public SearchItemViewHolder(@NonNull final View itemView, @NonNull final SearchItemType searchItemType, @NonNull final FlexibleAdapter adapter) {
            this(itemView, adapter);
            switch (searchItemType) {
                case STRING:
                    label = itemView.findViewById(R.id.item_search_label);
                    userString = itemView.findViewById(R.id.item_search_user_string);
                    // The watcher is attached in a posted task that runs after the current
                    // message, so text written by a bind in the same pass does not reach it; it is
                    // attached once and serves every item this holder is later bound to.
                    userString.post(() -> userString.addTextChangedListener(new TextWatcher() {
                        @Override
                        public final void beforeTextChanged(final CharSequence s, int start, int count, int after) {
                            // nothing to do
                        }

                        @Override
                        public final void onTextChanged(CharSequence s, int start, int before, int count) {
                            // nothing to do
                        }

                        @Override
                        public final void afterTextChanged(final Editable s) {
                            // The item is looked up by the holder's current adapter position
                            // rather than captured, because the holder is recycled; the null and
                            // type checks stop an edit from being applied when that position now
                            // holds no content or a different kind of row.
                            final SearchItem searchItem = (SearchItem) ((RecyclerItem) SearchAdapter.this.getItem(getAdapterPosition())).content();
                            if (searchItem == null || !searchItem.type().equals(SearchItemType.STRING)) return;
                            final SearchItemString item = (SearchItemString) searchItem;
                            // The raw text, empty included, is stored as a present value, and the
                            // search string is read back from the item so the item and shadeSearch
                            // hold the same value.
                            item.setValue(Optional.of(s.toString()));
                            shadeSearch.setSearchString(item.value());
                            listener.onSearchChanged();
                        }
                    }));
                    break;
                case BASIC:
                    switchView = itemView.findViewById(R.id.item_search_switch);
                    // Same posted, attach-once pattern as the text watcher; adding and removing
                    // are keyed by item.position together with the tag id, and the item's own
                    // selected flag is updated first.
                    switchView.post(() -> switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        final SearchItem searchItem = (SearchItem) ((RecyclerItem) SearchAdapter.this.getItem(getAdapterPosition())).content();
                        if (searchItem == null || !searchItem.type().equals(SearchItemType.BASIC)) return;
                        final SearchItemBasic item = (SearchItemBasic) searchItem;
                        item.setSelected(isChecked);
                        if (isChecked) {
                            shadeSearch.addTag(item.position, item.tag().id());
                        } else {
                            shadeSearch.removeTag(item.position, item.tag().id());
                        }
                        listener.onSearchChanged();
                    }));
                    break;
                case SEPARATOR:
                    // nothing to do
                    break;
                case MULTIPLE_SUBITEM:
                    // In this layout the row view is the CheckBox itself, so it is cast instead of
                    // searched for.
                    checkBox = (CheckBox) itemView;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported about item type");
            }
        }

    }

    /**
     * Expandable group header around a SearchItemMultiple; it starts collapsed, and the rows
     * attached to it are the MULTIPLE_SUBITEM checkboxes whose changes alter its selected count.
     */
    public static final class SearchMultipleItem extends ContentItem {

        private SearchMultipleItem(@NonNull final SearchItem content) {
            super(content);
            setExpanded(false);
        }

        @Override
        public final @LayoutRes int getLayoutRes() {
            return R.layout.item_search_multichoice;
        }

        @Override
        public final RecyclerView.ViewHolder createViewHolder(@NonNull final View itemView, @NonNull final FlexibleAdapter adapter) {
            // The holder is built from the content's type, so wrapping anything other than a
            // MULTIPLE item fails here.
            return new SearchMultipleViewHolder(itemView, adapter, ((SearchItem) content()).type());
        }

        @Override
        public final void bindViewHolder(final @NonNull FlexibleAdapter adapter, @NonNull final RecyclerView.ViewHolder holder, final int position, final @NonNull List payloads) {
            final SearchMultipleViewHolder viewHolder = (SearchMultipleViewHolder) holder;
            switch (((SearchItem) content()).type()) {
                case MULTIPLE:
                    final SearchItemMultiple searchItemMultiple = (SearchItemMultiple) content();
                    viewHolder.label.setText(searchItemMultiple.label());
                    // A count of zero or less shows no number and clears the row's selected state;
                    // with 3 selected tags the counter reads "(3)" and the row is marked selected.
                    final int selectedCount = searchItemMultiple.selectedItemsCount();
                    if (selectedCount <= 0) {
                        viewHolder.selectedCount.setText(null);
                        viewHolder.itemView.setSelected(false);
                    } else {
                        viewHolder.selectedCount.setText(String.format(Locale.getDefault(), "(%d)", selectedCount));
                        viewHolder.itemView.setSelected(true);
                    }
                    // The arrow is chosen from isExpanded at bind time, so it changes only when
                    // this header is bound again.
                    viewHolder.arrow.setImageResource(isExpanded() ? R.drawable.ic_action_top : R.drawable.ic_action_bottom);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported search item type");
            }
        }

    }

    /**
     * Row item for each entry under or beside a group, tied to its SearchMultipleItem header; as
     * an inner class it reaches shadeSearch, listener and the adapter's position lookups.
     */
    public final class SearchItemRow extends BaseRecyclerItem {

        private SearchItemRow(@NonNull final SearchItem content, @NonNull final SearchMultipleItem header) {
            super(content, header);
        }

        @Override
        public final @LayoutRes int getLayoutResInternal() {
            switch (((SearchItem) content()).type()) {
                case STRING:
                    return R.layout.item_search_string;
                case BASIC:
                    return R.layout.item_search_switch;
                case SEPARATOR:
                    return R.layout.item_search_separator;
                case MULTIPLE_SUBITEM:
                    return R.layout.item_search_multichoice_item;
                case MULTIPLE:
                    return R.layout.item_search_multichoice;
                default:
                    throw new IllegalArgumentException("Unsupported search item type");
            }
        }

        @Override
        public final FlexibleViewHolder createViewHolderInternal(@NonNull final FlexibleAdapter adapter, @NonNull final View itemView) {
            // Each holder is built for its row's type, so the later bind can use the views that
            // type looked up.
            return new SearchItemViewHolder(itemView, ((SearchItem) content()).type(), adapter);
        }

        @Override
        public final FlexibleViewHolder createEmptyViewHolderInternal(@NonNull final FlexibleAdapter adapter, @NonNull final View emptyView) {
            return new SearchItemViewHolder(emptyView, adapter);
        }

        @Override
        public final void bindViewHolderInternal(@NonNull final FlexibleAdapter adapter, @NonNull final FlexibleViewHolder holder, int position, @NonNull final List payloads) {
            // The cast assumes a holder from createViewHolderInternal for the same type; a holder
            // for the empty view has only null fields.
            final SearchItemViewHolder viewHolder = (SearchItemViewHolder) holder;
            switch (((SearchItem) content()).type()) {
                case STRING:
                    final SearchItemString searchItemString = (SearchItemString) content();
                    viewHolder.label.setText(searchItemString.label());
                    // An absent value clears the field.
                    viewHolder.userString.setText(searchItemString.value().orNull());
                    break;
                case BASIC:
                    final SearchItemBasic searchItemBasic = (SearchItemBasic) content();
                    viewHolder.switchView.setText(searchItemBasic.label());
                    // setChecked is posted, so it is queued after the listener attachment posted
                    // by the constructor; when it changes the switch state that listener runs and
                    // writes the same selection back to the item and shadeSearch.
                    viewHolder.switchView.post(() -> viewHolder.switchView.setChecked(searchItemBasic.selected()));
                    break;
                case SEPARATOR:
                    // nothing to do
                    break;
                case MULTIPLE_SUBITEM:
                    final SearchItemMultipleSubItem searchItemMultipleSubItem = (SearchItemMultipleSubItem) content();
                    viewHolder.checkBox.setText(searchItemMultipleSubItem.label());
                    // The listener left from whatever item this recycled holder showed before is
                    // removed first, so restoring the stored state with setChecked does not fire
                    // it.
                    viewHolder.checkBox.setOnCheckedChangeListener(null);
                    viewHolder.checkBox.setChecked(searchItemMultipleSubItem.isSelected());
                    viewHolder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        // The parent applies the change to its own selection and is handed
                        // shadeSearch for it.
                        searchItemMultipleSubItem.parent().setSelected(searchItemMultipleSubItem.tag(), isChecked, shadeSearch);
                        // The header and all its rows are rebound: the range starts at the
                        // header's position and spans the sub-item count plus one, so a group of 4
                        // options refreshes 5 rows, updating both the header count and the default
                        // entry's enabled state.
                        SearchAdapter.this.notifyItemRangeChanged(SearchAdapter.this.getGlobalPositionOf(new SearchMultipleItem(searchItemMultipleSubItem.parent())), ((SearchMultipleItem) header).getSubItemsCount() + 1);
                        listener.onSearchChanged();
                    });
                    // the default entry is only enabled once some tag is selected
                    if (searchItemMultipleSubItem.isDefault() && searchItemMultipleSubItem.parent().selectedItemsCount() <= 0) {
                        viewHolder.checkBox.setEnabled(false);
                    } else {
                        viewHolder.checkBox.setEnabled(true);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported search item type");
            }
        }

    }

}
