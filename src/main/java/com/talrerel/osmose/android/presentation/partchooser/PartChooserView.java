/*
 * Contract for the part chooser screen. The view shows loading, empty or hidden states, takes a
 * search query and a part filter, and exposes its loading info, its items and a serializable
 * ViewState. It also hears search, selection, chooser and action events through the listener
 * interfaces it extends. ViewState gathers the configurations, search text, category, shade
 * search, chooser sections, search items, price and flags, and treats its first configuration as
 * the current one. ViewFlags records which panels and filters are switched on.
 */
package com.talrerel.osmose.android.presentation.partchooser;

import android.support.v4.app.FragmentManager;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.adapters.SearchAdapter;
import com.talrerel.osmose.android.fragments.content.navigation.ContentKey;
import com.talrerel.osmose.android.e.listeners.PartChooserListener;
import com.talrerel.osmose.android.e.listeners.RequestActionListener;
import com.talrerel.osmose.android.e.listeners.RequestSelectionListener;
import com.talrerel.osmose.core.chooser.PartChooserService;
import com.talrerel.osmose.core.model.interfaces.Optionable;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.Search;
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface PartChooserView
		extends SearchAdapter.SearchListener,
		        SearchableView<ContentKey, PartChooserView.Navigation>,
		        RequestSelectionListener,
		        PartChooserListener,
		        RequestActionListener {

	void showLoading();

	void showEmpty();

	void hideContent();

	void notifyDataChanged();

	void refresh();

	void setSearchQuery( Optional<String> searchQuery );

	void setPartFilter( PartChooserService.PartLoadingInfo partLoadingInfo, boolean shouldBeRefreshed );

	void showFragment( int fragmentId, FragmentManager fragment );

	void goBack();

	PartChooserService.PartLoadingInfo getLoadingInfo();

	boolean isSearching();

	ViewState getState();

	List<? extends PartChooserItem> getItems();

	enum Tab {
		ACCESSORIES,
		SHADES,
		THEMES
	}

	enum Navigation {
		BACK,
		SEARCH
	}

	/**
	 * Serializable set of visibility and filter switches, all false until set.
	 */
	final class ViewFlags implements Serializable {
		public boolean searchVisible;
		public boolean shadesVisible;
		public boolean themesVisible;
		public boolean accessoriesVisible;
		public boolean sideFilterOn;
		public boolean topFilterOn;

		/**
		 * Counts only the two filter flags, so the result is 0, 1 or 2; for example, topFilterOn
		 * and searchVisible both set gives 1.
		 */
		public int countEnabledFlags() {
			int count = 0;
			if ( sideFilterOn ) {
				count++;
			}
			if ( topFilterOn ) {
				count++;
			}
			return count;
		}
	}

	/**
	 * Most fields start empty or absent rather than null, but configurations stays null until
	 * assigned.
	 */
	final class ViewState extends SearchableView.SearchableState<ContentKey, Navigation, Search> {
		public ArrayList<Configuration> configurations;
		public Optional<String> searchText             = Optional.absent();
		public Optional<String> category               = Optional.absent();
		public Optional<ShadeSearch> shadeSearch       = Optional.absent();
		public Collection<Optionable> optionables      = Collections.emptyList();
		public List<PartChooserService.ChooserSection> options = Lists.newArrayList();
		public Map<Long, List<PartChooserService.ChooserSection>> optionsByGroup = Maps.newHashMap();
		public List<SearchItem> searchItems  = Lists.newArrayList();
		public boolean refreshing;
		public boolean loading;
		public boolean empty;
		public Optional<BigDecimal> price = Optional.absent();
		public final ViewFlags viewFlags = new ViewFlags();

		/**
		 * Returns the first configuration; a null or empty list throws IllegalStateException
		 * instead of returning null, so configurations must be filled before this is called.
		 */
		public Configuration getConfiguration() {
			if ( configurations != null && !configurations.isEmpty() ) {
				return configurations.get( 0 );
			}
			else {
				throw new IllegalStateException( "No configuration !" );
			}
		}

		/**
		 * Supplies the base state's search object as an empty anonymous Search subclass that adds
		 * no behaviour.
		 */
		@Override
		protected Search createSearch() {
			return new Search() {};
		}

		/**
		 * True only when themes are visible and a shade search is present and active; the
		 * short-circuit order keeps get() from running on an absent Optional.
		 */
		public boolean isFilterActive() {
			return viewFlags.themesVisible
			       && shadeSearch.isPresent()
			       && shadeSearch.get().isActive();
		}
	}
}
