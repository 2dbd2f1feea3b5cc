/*
 * Lists saved projects from local storage as a page stack of list, search results and
 * single-project sheets, built by ProjectFragmentFactory on the base class's hierarchy. refresh
 * reads the projects on an io thread, replaces the in-memory list, trims the selection to what
 * still exists and notifies registered lists and sheets. Deletion, sort changes, search toggling
 * and project creation all end in refresh. The editing flag and the selection drive the Back and
 * Delete buttons through refreshState. Selecting a project opens it in the configurator, while
 * editing it pushes its sheet.
 */
package com.talrerel.osmose.android.activities.chooser;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.dialogs.SortDialog;
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.fragments.content.projects.ProjectFragmentFactory;
import com.talrerel.osmose.android.fragments.content.projects.ProjectKey;
import com.talrerel.osmose.android.interfaces.controllers.ProjectDetailsListener;
import com.talrerel.osmose.android.presentation.partchooser.ProjectListView;
import com.talrerel.osmose.android.presentation.partchooser.ProjectsController;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.ui.navigation.FragmentHierarchy;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.persistence.ProjectPersister;
import com.talrerel.osmose.core.support.ConfiguratorOpener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The saved projects: reads them from the local storage (all of them, or those matching the
 * search), shows them as pages (the list, the search results, one project's sheet), keeps the
 * selection, deletes and opens them in the configurator. Registered lists and sheets are told
 * when the projects change.
 */
public final class ProjectListController
    extends ChooserFragment<ProjectKey, ProjectsController.ProjectsAction, ProjectsController.ProjectSearchFactory>
    implements ProjectsController {

  /**
   * The latest read from storage, in the order fetchProjects returned it; replaced as a whole on
   * every refresh.
   */
  private final List<Project> projects = new ArrayList<>();
  /**
   * Insertion-ordered, and Project equality decides whether a toggled project is already in it.
   */
  private final Set<Project> selection = new LinkedHashSet<>();
  private final Page page = new Page();
  /**
   * Set after the first successful read and never cleared, even while later refreshes run.
   */
  private boolean loaded;
  /**
   * When true, refresh passes the state's search to the query; when false it passes null.
   */
  private boolean searchResult;
  private boolean editing;

  public ProjectListController(final ControllerType fragmentHost) {
    super(fragmentHost);
  }

  @Override
  ProjectSearchFactory createState() {
    return new ProjectSearchFactory();
  }

  @Override
  void initFragmentHierarchy(final Bundle savedInstanceState) {
    // Built with the saved stack handed down from openFragment, or with null when there is none.
    state.hierarchy =
        new ProjectFragmentFactory(savedInstanceState, state.containerId, this, this, fragmentHost);
  }

  @Override
  void onNavigationChanged(final FragmentHierarchy.HierarchyItem item) {
    // Back shows whenever a page sits above the root; Delete shows only in editing mode with at
    // least one project selected.
    state.buttonStates.setVisible(ProjectsAction.BACK, !state.hierarchy.isAtRoot());
    state.buttonStates.setVisible(ProjectsAction.DELETE, editing && !selection.isEmpty());
  }

  // ---- Opening ------------------------------------------------------------------------------

  @Override
  public void open(final OpeningMode comeAsA) {
    open(comeAsA, activity.getSupportFragmentManager());
    // The list page is pushed only onto an empty stack, so reopening over a restored or kept stack
    // leaves its pages as they are.
    if (state.hierarchy.peek() == null) {
      state.hierarchy.push(new ProjectKey(ProjectKey.ProjectPageType.PROJECT_LIST, Optional.absent()));
    }
  }

  /**
   * Binds the pages to the screen's content container of the given fragment manager; the project
   * list is shown by the one-argument open.
   */
  @Override
  public void open(final OpeningMode comeAsA, final FragmentManager transaction) {
    // Padding 0: the pages get no bottom inset.
    openFragment(0, R.id.activity_base_container, comeAsA, transaction);
  }

  @Override
  public void close() {
    if (state.hierarchy != null) {
      // The stack is emptied but kept, so a later opening into the same container does not rebuild
      // it.
      state.hierarchy.clear();
    }
  }

  @Override
  public void select(final ProjectKey project) {
    state.hierarchy.push(project);
  }

  @Override
  public boolean onAction(final ProjectsAction action) {
    switch (action) {
      case BACK:
        // The pop result is returned, so Back counts as handled only when a page was popped.
        return state.hierarchy.pop();
      case DELETE:
        // Iterates over a copy because each finished deletion removes its project from the
        // selection.
        for (final Project project : new ArrayList<>(selection)) {
          delete(project);
        }
        return true;
      case SEARCH:
        select(new ProjectKey(ProjectKey.ProjectPageType.SEARCH_RESULT, Optional.absent()));
        return true;
      case SORT:
        // The chosen order is kept in the preferences, which the project queries read.
        final ArrayList<String> sortings = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(R.array.project_sorting_values)));
        final SortDialog dialog = SortDialog.newInstance(action, activity.getString(R.string.sort), activity.getString(R.string.apply),
            sortings, sortings.get(ItemSorting.projectSorting().ordinal()));
        // The order matters: the preference is written and the stored sorting invalidated before
        // refresh, so the new read uses the new sort.
        dialog.listener = sorting -> {
          Preferences.setInt(activity, "PROJECT_SORTING", sortings.indexOf(sorting));
          ItemSorting.invalidateProjectSorting();
          refresh();
        };
        dialog.show(activity.getSupportFragmentManager(), "SortDialog");
        return true;
      default:
        return false;
    }
  }

  @Override
  public boolean onBackPressed() {
    // Back is consumed only when the controller is active, has a stack and a page was popped;
    // otherwise it is left to the activity.
    return isActive() && state.hierarchy != null && state.hierarchy.pop();
  }

  // ---- Projects -----------------------------------------------------------------------------

  @Override
  public boolean isLoaded() {
    return loaded;
  }

  @Override
  public void load(final OpeningMode comeAsA) {
    setOpeningMode(comeAsA);
    refresh();
  }

  @Override
  public void setSearchResult(final boolean searchResult) {
    this.searchResult = searchResult;
    refresh();
  }

  /** Reads the projects again, in the background, then tells the lists and sheets. */
  @Override
  public void refresh() {
    // Lists and sheets show loading while the read runs; notifyViews turns it off after a
    // successful read.
    for (final Object view : children) {
      if (view instanceof ProjectDetailsListener) {
        ((ProjectDetailsListener) view).setLoading(true);
      }
    }
    subscriptions.replaceSubscription(
        "Projects",
        Single.fromCallable(
                () -> DataLayer.projects()
                    .fetchProjects(searchResult ? state.search : null, false, Optional.absent()))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                found -> {
                  projects.clear();
                  projects.addAll(found);
                  // Drops selected projects that the new read no longer returns, e.g. after a
                  // deletion or under a narrower search.
                  selection.retainAll(projects);
                  page.count = projects.size();
                  loaded = true;
                  notifyViews();
                },
                error -> {
                  if (activity != null) {
                    activity.onReport(ErrorReport.displayed(error).report);
                  }
                }));
  }

  private void notifyViews() {
    for (final Object view : children.toArray()) {
      if (view instanceof ProjectListView) {
        ((ProjectListView) view).refreshProjects(false);
      }
      if (view instanceof ProjectDetailsListener) {
        ((ProjectDetailsListener) view).setLoading(false);
        ((ProjectDetailsListener) view).onProjectUpdated();
      }
    }
  }

  @Override
  public Collection<Project> getProjects(final boolean selection) {
    // Returns copies, so callers cannot change the list or the selection.
    return selection ? new ArrayList<>(this.selection) : new ArrayList<>(projects);
  }

  @Override
  public Page getPage() {
    return page;
  }

  @Override
  public void toggle(final ProjectKey key) {
    // remove returns false only when the project was not selected, and only then is it added.
    // Example: with selection {A}, toggling A removes it and toggling B adds it. A key without a
    // project changes nothing, but the buttons are still refreshed.
    if (key.project.isPresent() && !selection.remove(key.project.get())) {
      selection.add(key.project.get());
    }
    refreshState();
  }

  @Override
  public void setEditing(final boolean editing) {
    this.editing = editing;
    // Leaving editing empties the selection, so Delete hides on the next refreshState.
    if (!editing) {
      selection.clear();
    }
    refreshState();
  }

  @Override
  public void onProjectCreated(final Project created) {
    refresh();
  }

  /** Deletes the project from the storage; the sheets showing it are told. */
  @Override
  public void delete(final Project project) {
    // Each deletion uses a key made from its project id, so deletions of different projects do not
    // share a key.
    subscriptions.addSubscription(
        "Delete" + project.id(),
        Single.fromCallable(
                () -> {
                  DataLayer.projects().deleteProject(project.id());
                  return project;
                })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                deleted -> {
                  // The project leaves the selection and the sheets are told before the list is
                  // read again.
                  selection.remove(deleted);
                  for (final Object view : children.toArray()) {
                    if (view instanceof ProjectDetailsListener) {
                      ((ProjectDetailsListener) view).onProjectDeleted(deleted);
                    }
                  }
                  refresh();
                },
                error -> {
                  if (activity != null) {
                    activity.onReport(ErrorReport.displayed(error).addProject(project).report);
                  }
                }));
  }

  @Override
  public ProjectSearchFactory getSearchFactory() {
    return state;
  }

  @Override
  public ProjectPersister getPersister() {
    return ConfiguratorController.getShadeService();
  }

  // ---- ProjectListener: the list's clicks ---------------------------------------------------

  /** Opens the project in the configurator. */
  @Override
  public void onProjectSelected(final Project project) {
    // Opening runs under this controller's subscriptions, and a failure is reported with the
    // project attached.
    ConfiguratorOpener.openProject(
        subscriptions,
        error -> activity.onReport(ErrorReport.displayed(error).addProject(project).report),
        project,
        false);
  }

  /** Shows the project's sheet. */
  @Override
  public void onProjectEdited(final Project project) {
    select(new ProjectKey(ProjectKey.ProjectPageType.SINGLE_PROJECT, Optional.of(project)));
  }

  @Override
  public void onProjectDeleted(final Project project) {
    // A delete from the list goes straight to storage, regardless of the selection or editing
    // mode.
    delete(project);
  }
}
