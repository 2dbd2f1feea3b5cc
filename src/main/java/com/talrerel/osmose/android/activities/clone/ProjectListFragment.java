/*
 * Shows a list of projects in a vertical recycler backed by ProjectAdapter: either the full
 * project list, with search and sort tools, or a search-results page. newInstance stores an
 * opening mode (normal for the in-activity controller, drawer otherwise) and the page key in the
 * arguments. onAttach maps that mode back to a ProjectsController, registers this fragment as its
 * listener and starts a load if none has happened. onStart goes through onDataChanged, which shows
 * the loading overlay and tells the controller whether this is the search-result page.
 * refreshProjects, the view callback, rebuilds the adapter items and hides the overlay. onCreate
 * relies on Android running onAttach first, because the adapter is wired to projectController.
 */
package com.talrerel.osmose.android.activities.clone;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.adapters.ProjectAdapter;
import com.talrerel.osmose.android.fragments.content.projects.ProjectKey;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.ProjectsController;
import com.talrerel.osmose.android.presentation.partchooser.ProjectListView;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.recycler.RecyclerBuilder;
import com.talrerel.osmose.android.util.views.LoadingOverlay;
import com.talrerel.osmose.android.util.views.ViewComponent;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType;
import com.talrerel.osmose.core.model.enums.fields.FieldType;
import com.talrerel.osmose.core.model.enums.project.SearchField;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectField;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectSearch;

import java.util.List;

/**
 * BaseFragment to handle project display information and event
 */
public final class ProjectListFragment extends BaseFragment implements ProjectListView {

    /**
     * Set in onAttach from the opening mode and cleared in onDetach, so it is only usable while
     * the fragment is attached.
     */
    private ProjectsController projectController;
    /**
     * Page key read from the arguments in onCreate. Its type decides whether the tools bar shows
     * and whether the controller is told this is a search result.
     */
    private ProjectKey navigationItem;
    private ProjectAdapter adapter;
    /**
     * Attached with each new view and detached in onDestroyView. Its attached flag guards every
     * call to the overlay.
     */
    private final LoadingViewHolder loadingHolder = new LoadingViewHolder();

    public static ProjectListFragment newInstance(
        final ActivityType.ControllerType controllerType, final ProjectKey navigationItem
    ) {
        final ProjectListFragment fragment = new ProjectListFragment();

        final Bundle args = new Bundle();
        // Only PROJECTS_IN_ACTIVITY maps to NORMAL; every other controller type opens in DRAWER
        // mode. onAttach later turns the mode back into a controller type.
        putFragmentArguments(args, controllerType == ActivityType.ControllerType.PROJECTS_IN_ACTIVITY ? OpeningMode.NORMAL : OpeningMode.DRAWER, null);
        // This key must match the one read back in onCreate.
        args.putSerializable("NAVIGATION_ITEM_KEY", navigationItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The controller is chosen from the opening mode, not from the type passed to newInstance:
        // DRAWER gives PROJECTS_IN_DRAWER, and anything else gives PROJECTS_IN_ACTIVITY.
        projectController = (ProjectsController) controller.getController(openingMode.equals(OpeningMode.DRAWER) ? ActivityType.ControllerType.PROJECTS_IN_DRAWER : ActivityType.ControllerType.PROJECTS_IN_ACTIVITY);
        // A missing controller is reported as a ClassCastException that names the host activity.
        if (projectController == null) {
            throw new ClassCastException(getActivity().getLocalClassName() + " must implement AppProjectController");
        }
        projectController.addListener(this);
        // The load starts only once; a later attach reuses the data the controller already holds.
        if (!projectController.isLoaded()) {
            projectController.load(openingMode);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigationItem = (ProjectKey) getArguments().getSerializable("NAVIGATION_ITEM_KEY");

        // The side margin depends on the opening mode, so the adapter's items line up with the
        // empty view padded in onCreateView.
        adapter = new ProjectAdapter(ProjectListFragment.this, getSideMargin());
        adapter.setNotifyMoveOfFilteredItems(true);
        // Adapter events go straight to the controller, so projectController must already be set
        // by onAttach.
        adapter.listeners.add(projectController);
    }

    @Override
    public View onCreateView(
        final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState
    ) {
        // Inflate and load
        final View view = inflater.inflate(R.layout.fragment_project_list, container, false);
        loadingHolder.attach(view, savedInstanceState);
        final RecyclerView recyclerView = view.findViewById(R.id.fragment_project_recycler);
        recyclerView.setHasFixedSize(true);

        final View empty = view.findViewById(android.R.id.empty);
        // Gives the empty placeholder the same left and right margin as the list items, keeping
        // its own top and bottom padding.
        empty.setPadding(getSideMargin(), empty.getPaddingTop(), getSideMargin(), empty.getPaddingBottom());
        final RecyclerBuilder recyclerItem = RecyclerBuilder.createLinear(recyclerView, adapter, OrientationHelper.VERTICAL)
                .addSpacer(getResources().getDimensionPixelOffset(R.dimen.projects_recyclers_itemsmargin));
        recyclerItem.placeholderView = empty;

        registerRecyclerItem(recyclerItem);

        // The full list searches by name and sorts; the search results page only lists.
        view.findViewById(R.id.fragment_project_list_tools).setVisibility(navigationItem.type.equals(ProjectKey.ProjectPageType.PROJECT_LIST) ? View.VISIBLE : View.GONE);
        final EditText searchInput = view.findViewById(R.id.fragment_project_list_search_input);
        // The shared search object is reset and then given one text field on NAME with CONTAINS
        // matching, holding the typed text, before SEARCH is dispatched.
        view.findViewById(R.id.fragment_project_list_search).setOnClickListener(v -> {
            final ProjectSearch search = projectController.getSearchFactory().search;
            final ProjectField name = ProjectField.from(FieldType.TEXT, FieldSearchType.CONTAINS, 0, Optional.of(SearchField.NAME));
            search.reset();
            search.add(name);
            search.saveValue(name, searchInput.getText().toString());
            projectController.onAction(ProjectsController.ProjectsAction.SEARCH);
        });
        view.findViewById(R.id.fragment_project_list_sort).setOnClickListener(v -> projectController.onAction(ProjectsController.ProjectsAction.SORT));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The projects are read when the page shows: all of them, or the search results.
        onDataChanged();
    }

    @Override
    public void onDestroyView() {
        // Releases the overlay controller tied to the old view. This happens before super so the
        // holder is detached while the view still exists.
        loadingHolder.detach();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Unregisters before dropping the reference, so the controller stops calling back into a
        // detached fragment.
        projectController.removeListener(this);
        projectController = null;
        super.onDetach();
    }

    /**
     * For example, drawer mode reads projects_side_margin_indrawer, and normal mode reads
     * projects_side_margin.
     */
    private int getSideMargin() {
        return getResources().getDimensionPixelOffset(openingMode.equals(OpeningMode.DRAWER) ? R.dimen.projects_side_margin_indrawer : R.dimen.projects_side_margin);
    }

    @Override
    public void onEmptyUpdate() {
        // Unused.
    }

    @Override
    public void onDataChanged(final Scene3dView.Destination... destinations) {
        // Only a change that includes the PROJECTS destination shows the overlay and re-sends the
        // page kind.
        if (BaseActivity.containsDestination(Scene3dView.Destination.PROJECTS, destinations)) {
            if (loadingHolder.attached) {
                loadingHolder.loadingController.showForItems(adapter);
            }
            // True only on the search-result page, so the controller serves either all projects or
            // the search results.
            projectController.setSearchResult(navigationItem.type.equals(ProjectKey.ProjectPageType.SEARCH_RESULT));
        }
    }

    @Override
    public void refreshProjects(final boolean inProject) {
        // Read before setItems: an adapter that already had rows is being refreshed, so its rows
        // are re-bound below.
        final boolean updateAdapter = adapter.getItemCount() > 0;

        final List<ProjectAdapter.ProjectItem> projectItems = Lists.newArrayList();
        for (final Project project : projectController.getProjects(inProject)) {
            projectItems.add(adapter.new ProjectItem(project));
        }

        // Extra rows are added only when at least one project exists. In normal mode a row
        // carrying the header height comes first, then a row with the page count when that count
        // is above zero. For example, 3 projects in normal mode with a count of 5 give 5 rows.
        if (!projectItems.isEmpty()) {
            if (openingMode.equals(OpeningMode.NORMAL)) {
                projectItems.add(adapter.new ProjectItem(false, controller.getHeaderHeight()));
            }

            if (projectController.getPage().count > 0) {
                projectItems.add(adapter.new ProjectItem(true, projectController.getPage().count));
            }
        }

        adapter.setItems(projectItems);
        if (updateAdapter) {
            // Re-binds every row from 0 to the new item count, so rows that kept their position
            // still show fresh data.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }

        if (loadingHolder.attached) {
            loadingHolder.loadingController.hide();
        }
    }

    @Override
    public void onProjectSelected(final Project project) {
        // Unused.
    }

    /**
     * Holds the loading overlay for the current view. It is created on attach with the
     * no_projects_loading text and set to null on detach.
     */
    private static final class LoadingViewHolder extends ViewComponent {
        private LoadingOverlay.LoadingController loadingController;

        @Override
        public void onAttach(
            final View view,
            final Bundle savedInstanceState
        ) {
            loadingController = LoadingOverlay.create(view, view.getResources().getString(R.string.no_projects_loading));
        }

        @Override
        public void onDetach() {
            this.loadingController = null;
        }
    }
}
