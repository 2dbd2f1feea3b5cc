/*
 * Drives the selection recap screen. setRecapData copies a project state, builds a
 * per-configuration selection map and picks a view mode; registered RecapView listeners are
 * refreshed after each change. startRecap loads pendingData from the project and may open a
 * project name dialog; the dialog's result, or the direct path, reaches executeOrigin. For adding
 * to the cart, executeOrigin runs prepareProject and hands the result to the accessory service.
 * For a direct send, it either opens a furniture URL or passes the prepared views to a listener's
 * sender. pendingData is kept in the saved state so a pending naming survives recreation, and
 * asynchronous work is tracked in keyed subscriptions.
 */
package com.talrerel.osmose.android.activities.chooser;

import android.content.DialogInterface;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.activities.CartActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.activities.dialogs.BaseDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.ProjectCreationDialog;
import com.talrerel.osmose.android.presentation.form.ResultListener;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType;
import com.talrerel.osmose.android.presentation.partchooser.RecapSender;
import com.talrerel.osmose.android.presentation.partchooser.RecapView;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.DirectSender;
import com.talrerel.osmose.android.util.UrlUtils;
import com.talrerel.osmose.core.cache2.CacheFiles;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.analytics.Scene3dView.Destination;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.persistence.SendType;
import com.talrerel.osmose.core.listener.ActionListener.Action;
import com.talrerel.osmose.core.mapping.ProjectSnapshot;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.runtime.views.project.RecapViewsByProject;

import kotlin.collections.CollectionsKt;
import io.reactivex.Completable;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the selection recap interface behaviour.
 * It covers the selection recap screen itself and its project name dialog.
 */
public final class RecapController extends BaseFragment
	implements com.talrerel.osmose.android.presentation.partchooser.RecapController
{
	/**
	 * Key of the pending data in the saved state.
	 */
	private static final String PENDING_DATA_KEY = "PENDING_DATA_KEY";

	/**
	 * Project state displayed in the recap.
	 */
	private ProjectState projectState;

	/**
	 * All dependant listeners.
	 */
	private final Set<RecapView> listeners = new HashSet<>();

	/**
	 * Whether we should display the configurations list or the focused configuration detail.
	 */
	private ViewMode viewMode = ViewMode.LIST;
	/**
	 * Map of all the configurations selections.
	 */
	private final Map<Configuration, Boolean> selection = Maps.newHashMap();
	/**
	 * Currently focused configuration.
	 */
	private Optional<Configuration> focusedConfiguration = Optional.absent();

	/**
	 * Pending data in creation/update.
	 */
	private final ProjectSnapshot pendingData = new ProjectSnapshot();
	/**
	 * The origin of the current activity. (AddToCart||DirectSend)
	 */
	private Action origin = Action.ADD_TO_CART;


	/**
	 * Creates the controller for the given controller type.
	 */
	public RecapController( final ControllerType controllerType )
	{
		super( controllerType );
	}


	@Override
	public void clearListener()
	{
		// Passing null adds no listener but still runs the inactive-state setup in addListener.
		addListener( null );
	}


	@Override
	public void addListener( final RecapView listener )
	{
		if ( listener != null )
		{
			listeners.add( listener );
		}
		// While inactive, registering a listener resets the opening mode to NORMAL and marks the
		// fragment ready.
		if ( !isActive() )
		{
			openingMode = OpeningMode.NORMAL;
			ready = true;
		}
	}


	@Override
	public void removeListener( final RecapView listener )
	{
		listeners.remove( listener );
	}


	@Override
	public void saveState( final Bundle state )
	{
		// Neither the base state nor pendingData is written while inactive.
		if ( !isActive() )
		{
			return;
		}

		super.saveState( state );

		state.putSerializable(
			prefixKey( PENDING_DATA_KEY ),
			pendingData
		);
	}


	@Override
	public void restoreState( final Bundle state )
	{
		super.restoreState( state );

		if ( state != null )
		{
			// fromNullable turns a missing entry into an absent value, so a bundle without the key
			// is passed on as absent instead of null.
			pendingData.mergeFrom(
				Optional.fromNullable( (ProjectSnapshot) state.getSerializable( prefixKey( PENDING_DATA_KEY ) ) ),
				true
			);
		}
	}


	@Override
	public void bindDialogListeners()
	{
		super.bindDialogListeners();

		// A name dialog still held by the fragment manager gets this controller's result and click
		// listeners attached again.
		final ProjectCreationDialog dialog = (ProjectCreationDialog) activity.getSupportFragmentManager().findFragmentByTag( RecapDialogTag.PROJECT_NAME.tag( this ) );
		if ( dialog != null )
		{
			dialog.listener = mergeListener;
			dialog.clickListener = dismissListener;
		}
	}


	@Override
	public void unbindDialogs()
	{
		// Pending project preparations are disposed before dialog listeners are cleared.
		subscriptions.disposeAll();

		for ( final RecapDialogTag dialogTag : RecapDialogTag.values() )
		{
			final BaseDialogFragment dialog = (BaseDialogFragment) activity.getSupportFragmentManager().findFragmentByTag( dialogTag.tag( this ) );
			if ( dialog != null )
			{
				dialog.clearListeners();
			}
		}
		super.unbindDialogs();
	}


	@Override
	public void setRecapData( final ProjectState projectState )
	{
		selection.clear();
		// The controller works on its own copy of the given state.
		this.projectState = projectState.copy();

		final List<Long> selectedIds = this.projectState.selectedIds;
		// An empty selectedIds list selects every configuration; otherwise only listed instance
		// ids are selected. For example, ids [5] with configurations 5 and 7 gives {5: true, 7:
		// false}.
		final boolean usePreviousSelection = !selectedIds.isEmpty();
		for ( final Configuration configuration : this.projectState.project.basicConfigurations() )
		{
			selection.put(
				configuration,
				!usePreviousSelection || selectedIds.contains( configuration.instanceId() )
			);
		}
		// The mode follows the configuration count: 0 gives EMPTY, 1 gives DETAILS_SINGLE, 2 or
		// more gives LIST.
		viewMode = ViewMode.EMPTY;
		if ( selection.size() > 1 )
		{
			viewMode = ViewMode.LIST;
		}
		if ( selection.size() == 1 )
		{
			viewMode = ViewMode.DETAILS_SINGLE;
		}
		// For a non-list mode with content, the first key is focused; with one configuration it is
		// the only one.
		if ( !viewMode.displayList() && viewMode.hasContent() )
		{
			focusedConfiguration = Optional.of( selection.keySet().iterator().next() );
		}
		else
		{
			focusedConfiguration = Optional.absent();
		}
		updateListeners();
	}


	@Override
	public Map<Configuration, Boolean> getSelection()
	{
		return selection;
	}


	@Override
	public Project getProject()
	{
		return projectState.project;
	}


	@Override
	public Optional<Configuration> getFocusedConfiguration()
	{
		return focusedConfiguration;
	}


	@Override
	public void setSelected( final Configuration configuration, final boolean selected )
	{
		final boolean hadSelection = hasSelection();
		selection.put( configuration, selected );

		for ( final RecapView listener : listeners )
		{
			// Each listener receives true only when this change flipped hasSelection, in either
			// direction. Deselecting the last selected configuration goes from true to false and
			// passes true.
			listener.setButtonsAvailable( hadSelection != hasSelection() );
			listener.refreshPrice();
		}
	}


	@Override
	public ViewMode getViewMode()
	{
		return viewMode;
	}


	@Override
	public boolean hasSelection()
	{
		// An empty map or all-false values give false.
		return selection.values().contains( true );
	}


	@Override
	public boolean isSendable()
	{
		if ( !hasSelection() )
		{
			return false;
		}

		// Extra step for furniture-link
		if ( fragmentHost.equals( ControllerType.RECAP_SEND ) )
		{
			final Optional<SendType> optionalSendType = DirectSender.getSender( activity );
			if ( optionalSendType.isPresent() && optionalSendType.get().equals( SendType.FURNITURE_LINK ) )
			{
				return projectState.hasSingleFurnitureUrl();
			}
		}
		return true;
	}


	@Override
	public void focusConfiguration( final Configuration configuration )
	{
		// With more than one configuration, the detail is reached from the list; otherwise it is a
		// single detail.
		viewMode = selection.size() > 1 ? ViewMode.DETAILS_FROM_LIST : ViewMode.DETAILS_SINGLE;
		focusedConfiguration = Optional.of( configuration );
		updateListeners();
	}


	@Override
	public void showList()
	{
		viewMode = ViewMode.LIST;
		focusedConfiguration = Optional.absent();
		updateListeners();
	}


	@Override
	public void openCart()
	{
		activity.startActivity( CartActivity.createIntent( activity ) );
	}


	@Override
	public void notifyListeners()
	{
		for ( final RecapView listener : listeners )
		{
			listener.refreshPrice();
		}
	}


	@Override
	public void startRecap( final Optional<File> picturePath, final Action origin )
	{
		this.origin = origin;
		// pendingData is reloaded from the project on each start, and the photo is set or cleared.
		// A project whose id is not positive gets an empty name, so the check below can prompt for
		// one.
		pendingData.loadFromProject( projectState.project );
		if ( picturePath.isPresent() )
		{
			pendingData.setPhoto( picturePath.get().getAbsolutePath() );
		}
		else
		{
			pendingData.setPhoto( null );
		}
		if ( projectState.project.id() <= 0 )
		{
			pendingData.setName( "" );
		}

		final boolean addsToCart;
		final boolean namingEnabled;
		final Optional<SendType> optionalSendType = resolveSendType();
		// A furniture-link send neither adds to the cart nor allows naming, so no name prompt can
		// appear.
		if ( optionalSendType.isPresent() && optionalSendType.get().equals( SendType.FURNITURE_LINK ) )
		{
			addsToCart = false;
			namingEnabled = false;
		}
		else
		{
			addsToCart = origin.equals( Action.ADD_TO_CART );
			namingEnabled = ConfiguratorController.getOptions().isProjectNamingEnabled();
		}
		// Even when cart or naming applies, the prompt is kept only if grouping the selected
		// configurations by project yields a group with multiple items.
		boolean shouldPromptForName = addsToCart || namingEnabled;
		if ( shouldPromptForName )
		{
			final List<ProjectRecapView> accessories = Lists.newArrayList();
			shouldPromptForName = false;
			for ( final Map.Entry<Configuration, Boolean> entry : selection.entrySet() )
			{
				if ( entry.getValue() )
				{
					accessories.add( ProjectRecapView.classicUsage( entry.getKey(), projectState.project ) );
				}
			}
			for ( final RecapViewsByProject viewsByProject : ConfiguratorController.getAccessoryService().groupByProject( accessories ) )
			{
				if ( viewsByProject.hasMultipleItems() )
				{
					shouldPromptForName = true;
					break;
				}
			}
		}

		// The dialog is shown only when no name is set yet; its result reaches mergeListener,
		// which then calls executeOrigin.
		if ( shouldPromptForName && pendingData.getName().isEmpty() )
		{
			final ProjectCreationDialog dialog = ProjectCreationDialog.newInstance( activity, projectState.project );
			dialog.listener = mergeListener;
			dialog.clickListener = dismissListener;
			dialog.show( activity.getSupportFragmentManager(), RecapDialogTag.PROJECT_NAME.tag( this ) );
		}
		else
		{
			executeOrigin();
		}
	}


	/**
	 * @return the send type indicated by {@link #origin}
	 */
	private Optional<SendType> resolveSendType()
	{
		// The main direct-send button uses getSender, the secondary one getEnabledSender, and
		// ADD_TO_CART has no send type; any other origin throws.
		switch ( origin )
		{
			case DIRECT_SEND_BUTTON_MAIN:
				return DirectSender.getSender( activity );
			case DIRECT_SEND_BUTTON_SECONDARY:
				return DirectSender.getEnabledSender( activity );
			case ADD_TO_CART:
				return Optional.absent();
			default:
				throw new IllegalArgumentException( "Unsuported origin : " + origin.name() );
		}
	}


	/**
	 * Merges the result of the name prompt dialog and continues with the origin action.
	 */
	private final ResultListener mergeListener = result -> {
		// The dialog result is merged into pendingData with false as the second argument, where
		// restoreState passes true.
		pendingData.mergeFrom(
			Optional.of( result ),
			false
		);
		executeOrigin();
	};

	/**
	 * Deletes the temporary picture when the name prompt dialog is cancelled.
	 */
	private final DialogInterface.OnClickListener dismissListener = ( dialog, which ) -> {
		// Only the negative button deletes the temporary photo.
		if ( which == DialogInterface.BUTTON_NEGATIVE )
		{
			deleteTempFile();
		}
	};


	/**
	 * Trigger different actions from the origin info.
	 */
	private void executeOrigin()
	{
		switch ( origin )
		{
			case ADD_TO_CART:
				// A copy of the project is captured before preparation. After prepareProject fills
				// the list, sendProjectsRecap runs; its success callback saves that copy,
				// dispatches CART when pricing is enabled and opens the cart. The last argument is
				// true for a project whose id is not positive.
				final List<ProjectRecapView> cartProjectRecapViews = Lists.newArrayList();
				final Optional<Project> updatedProject = Optional.of( this.projectState.project.copy() );
				//noinspection ConstantConditions
				subscriptions.replaceSubscription(
					PreparationPhase.PROJECT_PREPARATION,
					prepareProject( cartProjectRecapViews ).subscribe( () -> ConfiguratorController.getAccessoryService().sendProjectsRecap( subscriptions, () -> {
						saveProject( updatedProject );
						if ( ConfiguratorController.getPriceService().isEnabled() )
						{
							ConfiguratorController.getPriceService().dispatch( Action.CART );
						}
						openCart();
					}, error -> activity.onReport( ErrorReport.displayed( error ).report ), cartProjectRecapViews, updatedProject, projectState.project.id() <= 0 )
						, error -> activity.onReport( ErrorReport.displayed( error ).report )
					)
				);
				break;
			case DIRECT_SEND_BUTTON_MAIN:
			case DIRECT_SEND_BUTTON_SECONDARY:
				// Only the two direct-send origins reach here, and get() throws if DirectSender
				// yields no send type.
				final SendType sendType = resolveSendType().get();
				if ( sendType.equals( SendType.FURNITURE_LINK ) )
				{
					// The URL opened belongs to the first basic configuration's furniture; without
					// a single furniture URL nothing happens.
					if ( projectState.hasSingleFurnitureUrl() )
					{
						UrlUtils.openUrl(
							activity,
							CollectionsKt.first( projectState.project.basicConfigurations() ).furniture().url().get()
						);
					}
				}
				else
				{
					final List<ProjectRecapView> projectRecapViews = Lists.newArrayList();
					//noinspection ConstantConditions
					subscriptions.replaceSubscription(
						PreparationPhase.PROJECT_PREPARATION,
						prepareProject( projectRecapViews ).subscribe( () -> {
							// The first listener that returns a non-null sender is used; if none
							// does, nothing is sent.
							RecapSender sender = null;
							for ( final RecapView listener : listeners )
							{
								sender = listener.getSender();
								if ( sender != null )
								{
									break;
								}
							}
							if ( sender != null )
							{
								// deleteTempFile is passed as one callback. The other callback
								// saves each per-project group through DataLayer, opens the
								// PROJECTS destination while an activity is attached, and applies
								// the saved project.
								sender.send( projectRecapViews, sendType, this::deleteTempFile, () -> {
									for ( final RecapViewsByProject viewsByProject : ConfiguratorController.getAccessoryService().groupByProject( projectRecapViews ) )
									{
										final Optional<Project> savedProject = DataLayer.projects().saveProject(
											viewsByProject.project(),
											Optional.of( projectState.project ),
											projectState.project.id() <= 0
										);
										if ( activity != null )
										{
											activity.openDestinations( new Destination[]{ Destination.PROJECTS } );
										}
										saveProject( savedProject );
									}
								} );
							}
						}, error -> activity.onReport( ErrorReport.displayed( error ).report ) )
					);
				}
				break;
			default:
				throw new IllegalArgumentException( "Unsuported origin : " + origin.name() );
		}
	}


	/**
	 * The PROJECT_PREPARATION key means each replaceSubscription call replaces the previous
	 * preparation, and disposeAll in unbindDialogs cancels it.
	 */
	protected KeyedSubscriptions subscriptions = new KeyedSubscriptions();

	private enum PreparationPhase
	{
		PROJECT_PREPARATION
	}


	/**
	 * Save the project and associated appendices.
	 *
	 * @param savedProject Saved project.
	 */
	private void saveProject( Optional<Project> savedProject )
	{
		// An absent project changes nothing. Otherwise its id goes to the scene controller's
		// current change, and both the scene controller and the local projectState take the saved
		// project.
		if ( savedProject.isPresent() )
		{
			ConfiguratorController.getPriceService().getSceneController().currentChange.project.setId( savedProject.get().id() );
			ConfiguratorController.getPriceService().getSceneController().updateProject( savedProject.get() );
			projectState.updateProject( savedProject.get() );
		}
	}


	/**
	 * Cleanup temporary file.
	 */
	private void deleteTempFile()
	{
		// The path is cleared after deletion, so a second call does nothing.
		if ( pendingData.getPhoto() != null )
		{
			CacheFiles.deleteFileAtPath( Optional.of( pendingData.getPhoto() ) );
			pendingData.setPhoto( null );
		}
	}


	/**
	 * Pass the user inputs down to the project-state for further processing.
	 *
	 * @param projectRecapViews Output recap view to add the prepared project to.
	 * @return Completable appointed to perform the work.
	 */
	private Completable prepareProject( final List<ProjectRecapView> projectRecapViews )
	{
		// The work runs only when the Completable is subscribed. An empty name is replaced by the
		// default-name string resource first, and then the prepared state is built from
		// pendingData.
		return Completable.fromAction( () -> {
			pendingData.setName(
				pendingData.getName().isEmpty() ? getStringResource( R.string.project_default_name ) : pendingData.getName()
			);
			final ProjectState preparedProject = projectState.createFrom( pendingData );

			// collect the selected configurations as recap views of the prepared project.
			for ( final Map.Entry<Configuration, Boolean> configurationEntry : selection.entrySet() )
			{
				if ( configurationEntry.getValue() )
				{
					// Each selected configuration's id is set to -1 before it is wrapped with the
					// prepared project.
					configurationEntry.getKey().setId( -1 );
					projectRecapViews.add( ProjectRecapView.classicUsage( configurationEntry.getKey(), preparedProject.project ) );
				}
			}
		} );
	}


	/**
	 * Notify all listeners.
	 */
	private void updateListeners()
	{
		for ( final RecapView listener : listeners )
		{
			listener.updateContent();
			listener.refreshPrice();
		}
	}


	private enum RecapDialogTag
	{
		PROJECT_NAME;


		public final String tag( final BaseFragment fragment )
		{
			// For example, PROJECT_NAME gives prefixKey("RecapControllerDialog-PROJECT_NAME"), so
			// the tags used for showing and for looking up the dialog always match.
			return fragment.prefixKey( "RecapControllerDialog-" + name() );
		}
	}
}
