/*
 * Holds the parametric editing state for the catalog and moves the catalog's navigation through
 * the parametric steps. The state consists of dimension and count maps, a modified flag and an
 * optional parametric type. saveState writes it to a nested Bundle and restoreState reads it back
 * into the same object. applyFilter and resetFilter push the next NavigationRequest onto the
 * owning fragment's hierarchy, or hand the chosen furniture to it. Every method except
 * getParametricState dereferences the activity field, so the owning fragment must be assigned
 * before any of them is called.
 */
package com.talrerel.osmose.android.activities.chooser;

import android.os.Bundle;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.navigation.content.NavigationRequest;
import com.talrerel.osmose.android.presentation.partchooser.catalog.CatalogView.FurnitureState;
import com.talrerel.osmose.android.presentation.partchooser.catalog.ParametricEditor;
import com.talrerel.osmose.core.model.enums.furniture.ParametricType;

import java.util.HashMap;

/**
 * Bridge between the parametric system and the catalog.
 */
final class CatalogParametricController implements ParametricEditor
{
	/**
	 * Key for the parametric data in the view state bundle.
	 */
	private static final String PARAMETRIC_KEY = "CatalogParametricController_PARAMETRIC_KEY";

	/**
	 * State of the parametric interface.
	 */
	final ParametricState parametricState;
	/**
	 * Owning catalog fragment.
	 */
	CatalogFragment activity;


	CatalogParametricController()
	{
		// The state object is created once and never replaced; restoreState merges into its maps
		// instead of swapping them.
		parametricState = new ParametricState();
	}


	public void saveState( final Bundle savedBundle )
	{
		final Bundle bundle = new Bundle();
		bundle.putSerializable(
			"bigdecimals",
			parametricState.dimensions
		);
		bundle.putSerializable(
			"integers",
			parametricState.counts
		);
		bundle.putBoolean(
			"isPostFurnitureData",
			parametricState.modified
		);
		// The type is written only when present, so an absent key means Optional.absent() when the
		// state is restored.
		if ( parametricState.parametricType.isPresent() )
		{
			bundle.putSerializable(
				"parametricType",
				parametricState.parametricType.get()
			);
		}
		// The nested bundle is stored under the owning fragment's prefixKey form of the key, and
		// restoreState must read it back with the same key.
		savedBundle.putBundle( activity.prefixKey( PARAMETRIC_KEY ), bundle );
	}


	@SuppressWarnings( "unchecked" )
	public void restoreState( final Bundle savedBundle )
	{
		if ( savedBundle != null )
		{
			final Bundle bundle = savedBundle.getBundle(
				activity.prefixKey( PARAMETRIC_KEY )
			);
			if ( bundle != null )
			{
				// putAll adds the saved entries to the current maps, so keys already present and
				// absent from the bundle survive a restore.
				parametricState.dimensions.putAll(
					(HashMap) bundle.getSerializable( "bigdecimals" )
				);
				parametricState.counts.putAll(
					(HashMap) bundle.getSerializable( "integers" )
				);
				parametricState.modified = bundle.
					getBoolean( "isPostFurnitureData",
						false
					);
				if ( bundle.containsKey( "parametricType" ) )
				{
					parametricState.parametricType = Optional.of(
						(ParametricType) bundle.getSerializable( "parametricType" )
					);
				}
				else
				{
					parametricState.parametricType = Optional.absent();
				}
			}
		}
	}


	@Override
	public ParametricState getParametricState()
	{
		return parametricState;
	}


	@Override
	public void applyFilter( final NavigationRequest base )
	{
		// Nothing happens once the fragment is inactive or its activity is closing.
		if ( activity.isActive() && !activity.activity.isClosing() )
		{
			final NavigationRequest.DisplayMode nextMode;
			// The dimensions step always leads to its matching count step, e.g.
			// PARAMETRIC_DIMENSIONS becomes PARAMETRIC_ITEM_COUNT; any other display mode throws.
			switch ( base.displayMode )
			{
				case PARAMETRIC_DIMENSIONS:
					nextMode = NavigationRequest.DisplayMode.PARAMETRIC_ITEM_COUNT;
					break;
				case PARAMETRIC_DIMENSIONS_OPTISSIME:
					nextMode = NavigationRequest.DisplayMode.PARAMETRIC_ITEM_COUNT_OPTISSIME;
					break;
				default:
					throw new IllegalArgumentException( "Unsupported parametric item : " + base.displayMode );
			}

			final FurnitureState furnitureStateController = activity.state;
			furnitureStateController.hierarchy.push( new NavigationRequest(
				base,
				nextMode
			) );
		}
	}


	@Override
	public void resetFilter( final NavigationRequest base )
	{
		if ( activity.isActive() && !activity.activity.isClosing() )
		{
			// action must be present, since Optional.get() throws on an absent value.
			switch ( base.action.get() )
			{
				case VISUALIZE:
					// VISUALIZE selects the configured furniture, ADD_TO_CART toggles it, and
					// DISPLAY_CATEGORY pushes a request for the base's direct children.
					activity.onFurnitureSelectionChanged( base.getConfiguration().get().furniture(), true );
					break;
				case ADD_TO_CART:
					activity.onFurnitureToggled( base.getConfiguration().get().furniture(), true );
					break;
				case DISPLAY_CATEGORY:
					final FurnitureState furnitureStateController = activity.state;
					furnitureStateController.hierarchy.push( new NavigationRequest(
						base,
						NavigationRequest.DisplayMode.DIRECT_CHILDREN
					) );
					break;
				default:
					throw new IllegalArgumentException( "Unsuported parametric end action : " + base.action.get() );
			}
		}
	}
}
