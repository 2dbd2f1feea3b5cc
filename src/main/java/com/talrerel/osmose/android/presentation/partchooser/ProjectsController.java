package com.talrerel.osmose.android.presentation.partchooser;

import android.graphics.Rect;
import android.support.v4.app.FragmentManager;

import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.fragments.content.projects.ProjectKey;
import com.talrerel.osmose.android.e.listeners.ProjectListener;
import com.talrerel.osmose.core.persistence.ProjectPersister;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectSearch;

import java.util.Collection;

/**
 * Adds project selection, editing and persistence on top of the generic search controller, keyed
 * by ProjectKey.
 */
public interface ProjectsController extends SearchableView<ProjectKey, ProjectsController.ProjectsAction>,
        ProjectListener  {
    enum ProjectsAction {
        BACK,
        DELETE,
        SEARCH,
        SORT
    }

    void select(final ProjectKey project);

    void toggle(final ProjectKey key);

    /**
     * Returns whether the action was handled, in the manner of onBackPressed.
     */
    boolean onAction(final ProjectsAction action);

    void open(final BaseFragment.OpeningMode comeAsA);

    /**
     * This overload takes a caller-supplied fragment transaction, so the opening can join a
     * transaction the caller commits.
     */
    void open(final BaseFragment.OpeningMode comeAsA, final FragmentManager transaction) ;

    void setEditing(final boolean editing);

    void close();

    void refresh();

    /**
     * The flag picks between the selected projects and all projects.
     */
    Collection<Project> getProjects(final boolean selection);

    void onProjectCreated(final Project created);

    ProjectSearchFactory getSearchFactory();

    ProjectPersister getPersister();

    /** Whether the projects were read once. */
    boolean isLoaded();

    /** Reads the projects for a list opened in the given mode; the registered lists are told. */
    void load(final BaseFragment.OpeningMode comeAsA);

    /** Whether the list shows the results of the search rather than every project. */
    void setSearchResult(final boolean searchResult);

    Page getPage();

    /** Space the host keeps free around the project pages. */
    Rect getInsets();

    void delete(final Project project);

    /** The page of projects listed: how many it holds. */
    final class Page {
        public int count;
    }


    /**
     * Every call to createSearch gives a fresh ProjectSearch, so searches never share state.
     */
    final class ProjectSearchFactory extends SearchableView.SearchableState<ProjectKey, ProjectsAction, ProjectSearch> {

        /**
         * Creates a new project search instance.
         * @return The new search.
         * @see ProjectSearch
         */
        @Override
        protected final ProjectSearch createSearch() { return new ProjectSearch(); }
    }

}
