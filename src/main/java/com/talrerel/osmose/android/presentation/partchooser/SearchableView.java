/*
 * Declares the contract between a searchable controller and the views that host it, plus the state
 * it shares with them. The host calls initialize with its fragment manager so the pages can show,
 * and highlights go through show and hide. ButtonStates records each button's visibility and
 * highlight, and SearchableState gathers the rest of what a host reads through getNavigation.
 */
package com.talrerel.osmose.android.presentation.partchooser;

import android.support.v4.app.FragmentManager;

import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.ui.navigation.FragmentHierarchy;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.Search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A controller that shows its content as a stack of pages (items of type K) with a row of
 * navigation buttons (N) and a search; the views hosting it read its state through
 * {@link #getNavigation()}.
 */
public interface SearchableView<K extends FragmentHierarchy.HierarchyItem, N extends Enum<N>> {

	SearchableState<K, N, ?> getNavigation();

	/**
	 * Shows the pages in the given fragment manager; called by the view that hosts them.
	 *
	 * @param hidden whether the host shows other content over this one
	 * @param padding space the host keeps free below the pages
	 */
	void initialize( boolean hidden, int padding, BaseFragment.OpeningMode mode, FragmentManager fragmentManager );

	boolean isActive();

	/** Highlights a navigation button. */
	void show( N button );

	/** Returns a navigation button to its neutral look. */
	void hide( N button );

	/**
	 * Listeners are typed as Object, so any kind of listener can be registered.
	 */
	void addListener( Object listener );

	void removeListener( Object listener );

	/**
	 * Visibility and highlight of each navigation button; a button never set is hidden and neutral.
	 */
	final class ButtonStates<N extends Enum<N>> {
		private final Map<N, Boolean> visible = new HashMap<>();
		private final Map<N, Boolean> selected = new HashMap<>();

		public void setVisible( N button, boolean isVisible ) {
			visible.put( button, isVisible );
		}

		public boolean isVisible( N button ) {
			// Boolean.TRUE.equals treats a missing entry as false without unboxing null.
			return Boolean.TRUE.equals( visible.get( button ) );
		}

		public void setSelected( N button, boolean isSelected ) {
			selected.put( button, isSelected );
		}

		public boolean isNeutral( N button ) {
			return !Boolean.TRUE.equals( selected.get( button ) );
		}
	}

	/**
	 * Screen state of a searchable controller: the page hierarchy and the container it fills, the
	 * navigation buttons, and the search made by {@link #createSearch()}.
	 */
	abstract class SearchableState<K extends FragmentHierarchy.HierarchyItem, N extends Enum<N>, S extends Search> {
		public FragmentHierarchy<K> hierarchy;
		public int containerId;
		/** Set while the host shows other content over the pages; loads wait until it is shown. */
		public boolean hidden;
		public boolean filterChanged;
		public boolean fillWidth;
		public int minHeight;
		public final List<PartChooserItem> cachedItems = new ArrayList<>();
		public final ButtonStates<N> buttonStates = new ButtonStates<>();
		/**
		 * Initialised during the superclass part of construction, so createSearch runs before any
		 * subclass field is set and must not rely on one.
		 */
		public final S search = createSearch();

		/**
		 * Called exactly once per state, from the search field's initialiser.
		 */
		protected abstract S createSearch();

		public final void setMinHeight( int minHeight ) {
			this.minHeight = minHeight;
		}
	}
}
