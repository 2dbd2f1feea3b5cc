/*
 * Loads a furniture configuration by id and turns its catalogue's description tabs into numbered
 * local tabs. It then tells registered views through marker interfaces: Dismissable views are
 * dismissed when the configuration arrives, CounterView views show or hide the album count, and
 * Navigable views open, fill and close the reviews. All data sits in one ConfigurationState that
 * the views read through getState. Background reads are kept in keyed subscriptions, disposed on
 * stop and when the configuration is cleared.
 */
package com.talrerel.osmose.android.activities.chooser;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.adapters.DescriptionAdapter;
import com.talrerel.osmose.android.presentation.partchooser.configuration.ConfigurationView;
import com.talrerel.osmose.android.presentation.partchooser.configuration.CounterView;
import com.talrerel.osmose.android.presentation.partchooser.configuration.Dismissable;
import com.talrerel.osmose.android.presentation.partchooser.configuration.Navigable;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.cache.tables.CommentsTable;
import com.talrerel.osmose.core.database2.DataCaches;
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.server.Comment;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.core.support.ProjectLoadHelper;

import java.util.LinkedHashSet;
import java.util.Set;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The datasheet of a furniture: loads its configuration and the tabs its catalogue shows, then
 * tells the registered views (the sheet, its album and its reviews). The album and the reviews are
 * pop-ups the sheet opens and closes when told through {@link CounterView} and {@link Navigable}.
 */
public final class DatasheetController extends BaseFragment implements ConfigurationView {

  /**
   * hasConfiguration on this state decides both whether reviews can load and whether the sheet
   * counts as loaded.
   */
  private final ConfigurationState state = new ConfigurationState();
  /**
   * A LinkedHashSet holds a view once however often it registers, and views are told in
   * registration order.
   */
  private final Set<Object> views = new LinkedHashSet<>();
  private final KeyedSubscriptions subscriptions = new KeyedSubscriptions();

  public DatasheetController(final ControllerType fragmentHost) {
    super(fragmentHost);
  }

  @Override
  public void onStop() {
    // Stopping disposes the keyed subscriptions holding the configuration and review reads.
    subscriptions.disposeAll();
  }

  /** Loads the configuration of the given id; the views are told once it is there. */
  @Override
  public void setParametricInformation(
      final long identifier, final Optional<ParametricInformation> information) {
    ProjectLoadHelper.loadConfiguration(
        identifier,
        information,
        subscriptions,
        configuration -> {
          // Each new configuration replaces the old tabs; positions count from zero in catalogue
          // order, e.g. server tabs [DETAILS, REVIEWS] become DETAILS at 0 and COMMENTS at 1.
          state.configuration = configuration;
          state.options.clear();
          int position = 0;
          for (final FurnitureDescTabs.ServerTabs tab :
              configuration.furniture().catalog().getFurnitureDescriptionTabs()) {
            state.options.add(new DescriptionAdapter.DescriptionTab(localTab(tab), position++));
          }
          // The controller is marked ready before any view is told.
          markReady();
          showConfiguration();
        },
        error -> {
          // With no activity attached, the load error is dropped unreported.
          if (activity != null) {
            activity.onReport(ErrorReport.displayed(error).report);
          }
        });
  }

  /**
   * Only five server tabs are mapped, three of them to differently named local tabs; any other
   * value throws IllegalArgumentException from inside the load callback.
   */
  private static FurnitureDescTabs localTab(final FurnitureDescTabs.ServerTabs tab) {
    switch (tab) {
      case ALBUM:
        return FurnitureDescTabs.ALBUM;
      case DETAILS:
        return FurnitureDescTabs.DETAILS;
      case MORE_DETAILS:
        return FurnitureDescTabs.DETAILS_MORE;
      case PRESENTATION:
        return FurnitureDescTabs.FULL_DESC;
      case REVIEWS:
        return FurnitureDescTabs.COMMENTS;
      default:
        throw new IllegalArgumentException("Unsupported tab : " + tab);
    }
  }

  /** The sheet's "see in 3D" opens the configurator, or adds to it when it is open. */
  @Override
  public boolean canVisualize() {
    return true;
  }

  @Override
  public void register(final Object view) {
    views.add(view);
  }

  @Override
  public void unregister(final Object view) {
    views.remove(view);
  }

  @Override
  public void showComment(final Object view) {
    // Comment views join the same set as registered ones, so they receive every CounterView,
    // Dismissable and Navigable call they implement.
    views.add(view);
  }

  @Override
  public void removeComment(final Object view) {
    views.remove(view);
  }

  /** Opens the album at the given photo. */
  @Override
  public void showPage(final int page) {
    // Iterates over an array copy so a view can unregister while being told.
    for (final Object view : views.toArray()) {
      if (view instanceof CounterView) {
        ((CounterView) view).showCount(page);
      }
    }
  }

  @Override
  public void hideAlbum() {
    for (final Object view : views.toArray()) {
      if (view instanceof CounterView) {
        ((CounterView) view).hideCount();
      }
    }
  }

  /** The configuration is there: the views show it. */
  @Override
  public void showConfiguration() {
    // Only Dismissable views are called, and the call they get is dismiss.
    for (final Object view : views.toArray()) {
      if (view instanceof Dismissable) {
        ((Dismissable) view).dismiss();
      }
    }
  }

  /** Opens the reviews, then loads them; the views show them once read. */
  @Override
  public void openComments() {
    for (final Object view : views.toArray()) {
      if (view instanceof Navigable) {
        ((Navigable) view).showSummary();
      }
    }
    // Without a configuration the reviews panel opens but nothing is read, and the previous
    // comments stay in the state.
    if (!state.hasConfiguration()) {
      return;
    }
    // Cleared before the read, so until it ends the list is empty rather than showing the previous
    // reviews.
    state.comments.clear();
    final CommentsTable table = DataCaches.getCommentCache();
    // The read runs on an io thread, is collected into one list and delivered on the main thread,
    // where state and views are touched.
    subscriptions.replaceSubscription(
        "Comments",
        Flowable.create(
                new CommentsTable.CommentsOnSubscribe(table, state.configuration.furniture().id()),
                BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.io())
            .toList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                comments -> {
                  state.comments.addAll(comments);
                  for (final Object view : views.toArray()) {
                    if (view instanceof Navigable) {
                      ((Navigable) view).showDetails();
                    }
                  }
                },
                error -> {
                  if (activity != null) {
                    // A failed reviews read is reported silently, unlike a failed configuration
                    // load, which is displayed.
                    activity.onReport(ErrorReport.silent(error).report);
                  }
                }));
  }

  @Override
  public void hideComments() {
    for (final Object view : views.toArray()) {
      if (view instanceof Navigable) {
        ((Navigable) view).hideSummary();
      }
    }
  }

  @Override
  public ConfigurationState getState() {
    return state;
  }

  @Override
  public boolean isLoaded() {
    return state.hasConfiguration();
  }

  @Override
  public void saveConfiguration() {
    // Only flags change: the configuration is marked saved and not dirty; nothing is written to
    // storage here.
    state.saved = true;
    state.dirty = false;
  }

  @Override
  public void clearConfiguration() {
    subscriptions.disposeAll();
    state.reset();
  }
}
