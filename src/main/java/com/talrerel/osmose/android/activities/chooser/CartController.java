/*
 * Drives the cart list. refresh streams cart recap views from cart storage on a computation
 * thread, groups them by project into a flat list of separator, summary and configuration rows,
 * and tells every registered CartListener child when loading starts and ends. Deleting one row or
 * the whole cart goes through a confirmation dialog whose listener runs a removal Completable
 * under the REMOVE key and then calls refresh. The row awaiting confirmation lives in
 * selectedItem, which is saved to and restored from the state bundle, and bindDialogListeners
 * reattaches listeners to dialogs that survive recreation. Totals and checkout read the items
 * list, so they reflect the last completed refresh.
 */
package com.talrerel.osmose.android.activities.chooser;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.activities.dialogs.BaseDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.ConfirmDialogFragment;
import com.talrerel.osmose.android.cart.process.item.ConfigItem;
import com.talrerel.osmose.android.cart.process.item.Item;
import com.talrerel.osmose.android.cart.process.item.ProjectBottomSeparatorItem;
import com.talrerel.osmose.android.cart.process.item.ProjectItem;
import com.talrerel.osmose.android.cart.process.item.ProjectTopSeparatorItem;
import com.talrerel.osmose.android.presentation.views.cart.CartListener;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.RecapSender;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.support.ConfiguratorOpener;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.core.database2.DataCaches;
import com.talrerel.osmose.core.cart.CartTable;
import com.talrerel.osmose.core.cart.CartTable.CartIdsSubscriber;
import com.talrerel.osmose.core.cart.CartTable.CartItemsMapper;
import com.talrerel.osmose.core.cart.CartTable.CartItemsSubscriber;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.runtime.views.project.RecapViewsByProject;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.model.data.Placement;
import com.talrerel.osmose.core.model.data.Rgba;
import com.talrerel.osmose.core.model.data.Vector32;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Controller of the cart. */
public final class CartController extends BaseFragment
    implements com.talrerel.osmose.android.presentation.partchooser.CartController {

  /** Keys of the task subscriptions. */
  private enum TaskKey {
    CONNECTOR,
    /** Represents the loading of data. */
    DATA_LOADING,
    /** Represents the removal of cart items. */
    REMOVE
  }

  /** Indicates which dialog is expected to display with next user action. */
  private enum DialogTag {
    /** The dialog to confirm global cart deletion. */
    DELETE_ALL,
    /** The dialog to confirm item deletion. */
    DELETE_ONE_ITEM;

    /**
     * Generate the dialog tag.
     *
     * @param context fragment providing the key prefix.
     * @return the tag used in FragmentManager.
     */
    public final String tag(final BaseFragment context) {
      // The fragment's prefix is added to the dialog name, so lookups by tag find only this
      // controller's dialogs; DELETE_ALL becomes prefixKey("CartControllerDialog-DELETE_ALL").
      return context.prefixKey("CartControllerDialog-" + name());
    }
  }

  /**
   * Listeners are held in a HashSet, so adding the same listener twice keeps one entry, and
   * iteration order is not defined.
   */
  private static final class ChildSet {
    private final Set<CartListener> set = new HashSet<>();
  }

  /** The store for tasks subscriptions. */
  private final KeyedSubscriptions subscriptions = new KeyedSubscriptions();

  /**
   * Children are told onLoading and onLoaded around each refresh, and checkout takes its
   * RecapSender from them.
   */
  private final ChildSet children = new ChildSet();
  /** Items to display. */
  private final List<Item> items = Lists.newArrayList();

  /**
   * Holds the row shown in the delete-one dialog, so the listener knows what to remove once the
   * user confirms. It is also the value stored in the state bundle.
   */
  private Item selectedItem;

  /** Listener for the dialog confirming the deletion of one item. */
  private final DialogInterface.OnClickListener deleteOneListener =
      new DialogInterface.OnClickListener() {

        @Override
        public final void onClick(final DialogInterface dialog, final int which) {
          // For any item type other than CONFIG or PROJECT, deletion stays null and nothing is
          // subscribed.
          Completable deletion = null;
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              {
                if (selectedItem != null) {
                  switch (selectedItem.type) {
                    case CONFIG:
                      {
                        // A configuration row removes exactly one cart entry, identified by its
                        // recap id.
                        final Long recapId = ((ConfigItem) selectedItem).recapView.getId();
                        final Long[] recaps = {recapId};
                        deletion = DataCaches.getCartStorage().removeCartItems(Lists.newArrayList(recaps));
                        break;
                      }
                    case PROJECT:
                      {
                        final CartTable cartTable = DataCaches.getCartStorage();
                        final Long projectId = ((ProjectItem) selectedItem).project.id();
                        // For a project, CartIdsSubscriber emits the project's cart ids, and
                        // CartItemsMapper turns each one into a removal. concatMapCompletable runs
                        // these removals one after another in emission order; its second argument
                        // is the prefetch count.
                        deletion =
                            Flowable.create(
                                    cartTable.new CartIdsSubscriber<>(projectId),
                                    BackpressureStrategy.BUFFER)
                                .concatMapCompletable(
                                    cartTable.new CartItemsMapper(),
                                    Integer.MAX_VALUE);
                        break;
                      }
                    default:
                      {
                        break;
                      }
                  }
                  if (deletion != null) {
                    // The removal is kept under REMOVE so that onDestroy's disposeAll reaches it.
                    // When it completes, refresh runs on the main thread to reload the list, and
                    // errors are reported silently.
                    subscriptions.replaceSubscription(
                        TaskKey.REMOVE,
                        deletion
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                () -> refresh(),
                                error -> activity.onReport(
                                    ErrorReport.silent(error).report)));
                  }
                }
                break;
              }
            case DialogInterface.BUTTON_NEGATIVE:
              {
                // Cancelling forgets the selection, so saveState no longer stores it.
                selectedItem = null;
                break;
              }
            default:
              {
                Log.i("TalrerelCartActivity", "Delete dialog button not handled.");
                break;
              }
          }
        }
      };

  /** Listener for the dialog confirming the deletion of the whole cart. */
  private final DialogInterface.OnClickListener deleteAllListener =
      (dialog, which) -> {
        // Any button other than the positive one leaves the cart unchanged.
        if (which != DialogInterface.BUTTON_POSITIVE) {
          Log.i("TalrerelCartFragment", "Empty dialog button not handled.");
          return;
        }

        // Clearing the cart uses the same REMOVE key as single-row deletion, then refreshes on the
        // main thread once storage is cleared.
        subscriptions.replaceSubscription(
            TaskKey.REMOVE,
            DataCaches.getCartStorage()
                .clearCart()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    this::refresh,
                    error -> ErrorReport.silent(error)));
      };

  public CartController(final ActivityType.ControllerType controllerType) {
    super(controllerType);
  }

  @Override
  public final void bindDialogListeners() {
    super.bindDialogListeners();

    // After recreation, the FragmentManager restores these dialogs without their listener fields,
    // so each dialog found by tag gets its listener again; when no dialog is showing, the lookup
    // returns null and nothing is done.
    final ConfirmDialogFragment empty =
        (ConfirmDialogFragment)
            activity.getSupportFragmentManager().findFragmentByTag(DialogTag.DELETE_ALL.tag(this));
    if (empty != null) {
      empty.clickListener = deleteAllListener;
    }

    final ConfirmDialogFragment deleteOne =
        (ConfirmDialogFragment)
            activity
                .getSupportFragmentManager()
                .findFragmentByTag(DialogTag.DELETE_ONE_ITEM.tag(this));
    if (deleteOne != null) {
      deleteOne.clickListener = deleteOneListener;
    }
  }

  @Override
  public final void restoreState(Bundle state) {
    super.restoreState(state);

    if (state != null) {
      // The selection is read back under the same key that saveState writes; if nothing was saved,
      // this yields null.
      selectedItem = (Item) state.getSerializable(DialogTag.DELETE_ONE_ITEM.tag(this));
    }
  }

  @Override
  public final void saveState(Bundle state) {
    super.saveState(state);

    // The selection is stored only while a delete-one confirmation is pending.
    if (selectedItem != null) {
      state.putSerializable(DialogTag.DELETE_ONE_ITEM.tag(this), selectedItem);
    }
  }

  @Override
  public final void onDestroy() {
    // Remove all subscriptions.
    subscriptions.disposeAll();

    // Clear all pending dialogs.
    for (final DialogTag dialogTag : DialogTag.values()) {
      // Detaching the listeners of any dialog still showing stops it from calling back into this
      // destroyed controller.
      final BaseDialogFragment dialog =
          (BaseDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogTag.tag(this));
      if (dialog != null) {
        dialog.clearListeners();
      }
    }

    super.onDestroy();
  }

  /** Shows the confirmation dialog for deleting a single configuration or project. */
  private void showDeleteDialog(final Item item) {
    // The selection must be set before the dialog appears, because the shared listener reads it on
    // click.
    selectedItem = item;

    // Projects and single configurations get different title, message and confirm-button strings.
    final boolean isProject = item.type == Item.Type.PROJECT;
    final ConfirmDialogFragment dialog =
        ConfirmDialogFragment.newInstance(
            true,
            getStringResource(
                isProject ? R.string.cart_delete_project : R.string.cart_delete_item),
            getStringResource(
                isProject ? R.string.cart_delete_project_message : R.string.cart_delete_item_message),
            getStringResource(
                isProject
                    ? R.string.cart_delete_project_positive
                    : R.string.cart_delete_item_positive));
    dialog.clickListener = deleteOneListener;
    dialog.show(activity.getSupportFragmentManager(), DialogTag.DELETE_ONE_ITEM.tag(this));
  }

  @Override
  public final void addChild(final Object child) {
    // Children that are not CartListener instances are ignored, so they never receive loading
    // callbacks.
    if (child instanceof CartListener) {
      children.set.add((CartListener) child);
    }
  }

  @Override
  public final void removeChild(final Object child) {
    children.set.remove(child);
  }

  @Override
  public final void onCartItemIncremented(final ConfigItem item, int position) {
    // On this controller, this callback opens the delete confirmation rather than changing a
    // quantity.
    showDeleteDialog(item);
  }

  @Override
  public final void onCartButtonIncremented(final ProjectItem item, int position) {
    showDeleteDialog(item);
  }

  @Override
  public final void onCartItemDecremented(final ConfigItem item, int position) {
    // Works on a copy so the cart's own configuration keeps its id and placement; the copy gets id
    // -1 and a placement built from default vectors before it is opened as a clean load.
    final Configuration configuration = item.recapView.getConfiguration().copy();
    configuration.setId(-1L);
    configuration.setTransformations(
        new Placement(new Vector32(), new Rgba()));

    ConfiguratorOpener.openConfiguration(
        subscriptions,
        configuration,
        ProjectState.ChangeType.CLEAN_LOAD_CONFIG,
        Optional.absent(),
        error -> activity.onReport(
            ErrorReport.displayed(error).addConfiguration(configuration).report));
  }

  @Override
  public final void onCartButtonDecremented(final ProjectItem item, int position) {
    // As with configurations, the cart's project is left untouched: the copy opened here has id -1
    // and an empty name.
    final Project project = item.project.copy();
    project.setId(-1L);
    project.setName("");

    ConfiguratorOpener.openProject(
        subscriptions,
        error -> activity.onReport(ErrorReport.displayed(error).addProject(project).report),
        project,
        false);
  }

  @Override
  public final void onCartItemRemoved(final ConfigItem item, int position) {
    // Sends this row's recap through the accessory service and refreshes the list when the send
    // succeeds; failures are reported silently together with the configuration.
    ConfiguratorController.getAccessoryService()
        .sendProjectRecap(
            subscriptions,
            this::refresh,
            error -> activity.onReport(
                ErrorReport.silent(error).addConfiguration(item.recapView.getConfiguration()).report),
            item.recapView);
  }

  @Override
  public final void onCartItemMoved(final ConfigItem item, final int position) {
    // The configuration is loaded into the current options first, then its recap is sent just as
    // in onCartItemRemoved.
    DataLayer.currentOptions().loadConfiguration(item.recapView.getConfiguration());
    ConfiguratorController.getAccessoryService()
        .sendProjectRecap(
            subscriptions,
            this::refresh,
            error -> activity.onReport(
                ErrorReport.silent(error).addConfiguration(item.recapView.getConfiguration()).report),
            item.recapView);
  }

  @Override
  public final List<Item> getItems() {
    return items;
  }

  @Override
  public final void refresh() {
    // Listeners enter their loading state before the query starts.
    for (final CartListener cartList : children.set) {
      cartList.onLoading();
    }

    // This list is filled one view at a time by onNext on the main thread and is read only in the
    // completion callback.
    final List<ProjectRecapView> recapViews = new ArrayList<>();

    // The storage read runs on the computation scheduler, while results, errors and completion are
    // delivered on the main thread, where items and the listeners are touched. Errors are shown to
    // the user with the data-error subject, and onLoaded is called only from the completion
    // callback.
    subscriptions.replaceSubscription(
        TaskKey.DATA_LOADING,
        Flowable.create(DataCaches.getCartStorage().new CartItemsSubscriber<>(), BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                recapViews::add,
                error ->
                    activity.onReport(
                        ErrorReport.displayed(error)
                            .setSubject(getStringResource(R.string.error_data))
                            .report),
                () -> {
                  // When the controller is no longer active, the previous items are kept, but
                  // listeners are still told loading has finished.
                  if (isActive()) {
                    items.clear();
                    // Each project produces a top separator, a summary row only when it has
                    // several items, one row per configuration, and a bottom separator. A project
                    // with two configurations gives five rows; one with a single configuration
                    // gives three.
                    final List<RecapViewsByProject> lists =
                        ConfiguratorController.getAccessoryService()
                            .groupByProject(recapViews);
                    for (final RecapViewsByProject list : lists) {
                      items.add(new ProjectTopSeparatorItem(list.project()));
                      if (list.hasMultipleItems()) {
                        items.add(
                            new ProjectItem(
                                list.project(),
                                list.productCount(),
                                list.productsPriceAsString()));
                      }
                      for (final ProjectRecapView configurationViewData : list.items()) {
                        items.add(new ConfigItem(configurationViewData));
                      }
                      items.add(new ProjectBottomSeparatorItem(list.project()));
                    }
                  }

                  for (final CartListener cartList : children.set) {
                    cartList.onLoaded();
                  }
                }));
  }

  @Override
  public final void checkout() {
    RecapSender recapProcesses = null;

    // Only configuration rows go to checkout; separator and project summary rows are skipped.
    final List<ProjectRecapView> viewDatas = Lists.newArrayList();
    for (final Item item : items) {
      if (item.type == Item.Type.CONFIG) {
        viewDatas.add(((ConfigItem) item).recapView);
      }
    }
    // The RecapSender comes from the first child that returns a non-null one; since the set has no
    // defined order, which child that is depends on the HashSet.
    for (final CartListener cartList : children.set) {
      recapProcesses = cartList.getRecapSender();

      if (recapProcesses != null) {
        break;
      }
    }
    recapProcesses.setRecaps(viewDatas);
  }

  @Override
  public final Pair<Optional<String>, Optional<String>> getTotals() {
    Optional<String> total;
    Optional<String> ecotax;

    BigDecimal sum = BigDecimal.ZERO;
    BigDecimal sumEcotax = BigDecimal.ZERO;
    // Only configuration rows are summed, so a project's summary row adds nothing to the totals.
    for (final Item item : items) {
      if (!item.type.equals(Item.Type.CONFIG)) {
        continue;
      }
      sum = sum.add(((ConfigItem) item).recapView.totalPrice());
      sumEcotax = sumEcotax.add(((ConfigItem) item).recapView.totalEcotax());
    }
    final Catalog currentCatalog = DataLayer.catalogs().findCatalog(false);
    // BigDecimal.equals compares scale as well as value, so a sum such as 0.00 does not match ZERO
    // here and still yields a total string.
    if (sum.equals(BigDecimal.ZERO)) {
      total = Optional.absent();
    } else {
      total =
          Optional.of(
              String.format(
                  Locale.getDefault(),
                  "%s %s",
                  getStringResource(R.string.total_colon),
                  ResourceUtils.formatPrice(currentCatalog, sum)));
    }
    // Ecotax is returned only when a total exists and the ecotax sum is non-zero; it starts with a
    // space so the caller can append it after the total. A sum of 120 with zero ecotax gives a
    // present total and an absent ecotax.
    if (total.isPresent() && !sumEcotax.equals(BigDecimal.ZERO)) {
      ecotax =
          Optional.of(
              " " + Model.instance().ecotaxAsStringWithMoneySymbol(currentCatalog, sumEcotax));
    } else {
      ecotax = Optional.absent();
    }
    return new Pair<>(total, ecotax);
  }

  @Override
  public final void showEmptyCartDialog() {
    final ConfirmDialogFragment dialogFragment =
        ConfirmDialogFragment.newInstance(
            true,
            getStringResource(R.string.cart_empty_action),
            getStringResource(R.string.cart_empty_action_message),
            getStringResource(R.string.cart_empty_action_positive));
    // This confirmation reuses deleteAllListener, which bindDialogListeners also reattaches under
    // the DELETE_ALL tag after recreation.
    dialogFragment.clickListener = deleteAllListener;
    dialogFragment.show(activity.getSupportFragmentManager(), DialogTag.DELETE_ALL.tag(this));
  }

  @Override
  public final void open(final OpeningMode delegate) {
    // Opening records the mode supplied by the caller and marks the controller ready, as
    // BookmarksController does.
    this.openingMode = delegate;
    ready = true;
  }
}
