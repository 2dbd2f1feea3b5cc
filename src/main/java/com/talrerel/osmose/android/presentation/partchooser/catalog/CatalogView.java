/*
 * Contract for the catalogue browsing screen. For a navigation request it shows content, a
 * category, a catalogue or a see-all page. It also exposes its display mode, parametric
 * information, configuration view, parametric editor and serializable FurnitureState. DisplayMode
 * fixes, for each mode, whether the back, search and see-all buttons may appear. The search and
 * see-all answers also depend on boolean resources and, for search, on the request being shown.
 * initialize takes the selection flag, slot index, opening mode and fragment manager together.
 */
package com.talrerel.osmose.android.presentation.partchooser.catalog;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.FragmentManager;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.navigation.content.NavigationRequest;
import com.talrerel.osmose.android.e.listeners.FurnitureEventListener;
import com.talrerel.osmose.android.e.listeners.FurnitureSelectListener;
import com.talrerel.osmose.android.presentation.partchooser.SearchableView;
import com.talrerel.osmose.android.presentation.partchooser.configuration.ConfigurationView;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.Search;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;

public interface CatalogView extends SearchableView<NavigationRequest, CatalogView.Navigation>,
                                     FurnitureEventListener,
                                     FurnitureSelectListener {

	DisplayMode getDisplayMode();

	Optional<ParametricInformation> getParametricInformation();

	ConfigurationView getConfigurationView();

	ParametricEditor getParametricEditor();

	FurnitureState getFurnitureState();

	boolean isSearchDisplayed();

	boolean isBackDisplayed();

	boolean isSeeAllDisplayed();

	/** Whether the catalogue fills the configurator, so its view offers the way back to the tools. */
	boolean shouldShowFullscreenCatalog();

	/** Whether the page shown lists the catalogues to search in. */
	boolean isCatalogsForSearch();

	/** The configuration of the page shown changed (e.g. loaded): its views update their title. */
	void notifyConfigurationChanged();

	/** The view came back over pages already in place: they are shown again as they are. */
	void openSpringboard();

	/** Space the host keeps free around the pages. */
	Rect getInsets();

	void showContent( NavigationRequest request );

	void showCategory(
			NavigationRequest request,
			Optional<Category> category
	                 );

	void showCatalog( Catalog catalog );

	void initialize(
			boolean itemSelectionEnabled,
			int slotIndex,
			BaseFragment.OpeningMode openingMode,
			FragmentManager fragment
	                 );

	void showSeeAll( NavigationRequest request );

	enum Navigation {
		BACK,
		SEARCH,
		SEE_ALL
	}

	/**
	 * Constructor arguments come in back, search, see-all order: FULLSCREEN hides back but allows
	 * search and see-all, and HOME hides all three.
	 */
	enum DisplayMode {
		DRAWER(
				true,
				true,
				true
		),
		FULLSCREEN(
				false,
				true,
				true
		),
		HOME(
				false,
				false,
				false
		),
		VISUALIZATION(
				true,
				true,
				true
		);

		/**
		 * Only displayBackButton is public; the other two flags are read through the methods
		 * below, which add resource checks.
		 */
		private final boolean displaySearchButton;
		private final boolean displaySeeAllButton;
		public final  boolean displayBackButton;

		DisplayMode(
				boolean displayBackButton,
				boolean displaySearchButton,
				boolean displaySeeAllButton
		           ) {
			this.displayBackButton = displayBackButton;
			this.displaySearchButton = displaySearchButton;
			this.displaySeeAllButton = displaySeeAllButton;
		}

		/**
		 * Search shows only when the mode allows it and either the hide_search_in_catalog resource
		 * is false or the request is already showing search results; for example, DRAWER on a
		 * results page still shows it when the resource is true.
		 */
		public boolean displaySearchButton(
				Context context,
				NavigationRequest navigationRequest
		                                  ) {
			final boolean isSearchingCategory =
					navigationRequest.displayMode.equals( NavigationRequest.DisplayMode.SEARCH_RESULTS );
			final boolean searchingEnabledForCatalog =
					!context.getResources().getBoolean( R.bool.hide_search_in_catalog );
			return displaySearchButton
			       && ( searchingEnabledForCatalog || isSearchingCategory );
		}

		/**
		 * Needs both the mode flag and a true enable_category_see_all_button resource, so HOME
		 * never shows see-all.
		 */
		public boolean displaySeeAllButton( Context context ) {
			return displaySeeAllButton
			       && context.getResources().getBoolean( R.bool.enable_category_see_all_button );
		}
	}

	/**
	 * Search state keyed by navigation requests; createSearch gives it a new FurnitureSearch, and
	 * both flags start false.
	 */
	final class FurnitureState extends SearchableView.SearchableState<NavigationRequest, Navigation, FurnitureSearch> {

		public boolean enabled;
		/** Whether the catalogue fills the configurator (set when the controller is attached). */
		public boolean fullscreenCatalog;

		public boolean isEnabled() {
			return enabled;
		}

		@Override
		protected FurnitureSearch createSearch() {
			return new FurnitureSearch();
		}
	}
}
