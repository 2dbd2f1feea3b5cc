package com.talrerel.osmose.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.common.io.Files;
import com.talrerel.osmose.android.activities.chooser.BookmarksController;
import com.talrerel.osmose.android.activities.chooser.CartController;
import com.talrerel.osmose.android.activities.chooser.CartSenderFragment;
import com.talrerel.osmose.android.activities.chooser.CatalogFragment;
import com.talrerel.osmose.android.activities.chooser.ChooserController;
import com.talrerel.osmose.android.activities.chooser.DatasheetController;
import com.talrerel.osmose.android.activities.chooser.HomePresenter;
import com.talrerel.osmose.android.activities.chooser.LinkFragment;
import com.talrerel.osmose.android.activities.chooser.MultiCatalog;
import com.talrerel.osmose.android.activities.chooser.ProjectListController;
import com.talrerel.osmose.android.activities.chooser.RecapController;
import com.talrerel.osmose.android.activities.chooser.SettingsController;
import com.talrerel.osmose.android.activities.chooser.VisualizationScreenController;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.analytics.ActivityRegistry;
import com.talrerel.osmose.android.e.listeners.ViewItemListener;
import com.talrerel.osmose.android.navigation.adapter.DrawerAdapter;
import com.talrerel.osmose.android.navigation.content.NavigationRequest;
import com.talrerel.osmose.android.presentation.activity.BaseActivityInterface;
import com.talrerel.osmose.android.presentation.activity.PrioritizedListener;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType;
import com.talrerel.osmose.android.presentation.partchooser.ProjectsController;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.CroutonBuilder;
import com.talrerel.osmose.android.util.KeepScreenOnManager;
import com.talrerel.osmose.android.view.NavigationItem;
import com.talrerel.osmose.android.util.ErrorMessageResolver;
import com.talrerel.osmose.android.util.PermissionHelper;
import com.talrerel.osmose.android.util.PermissionRequests;
import com.talrerel.osmose.core.analytics.Scene3dView.Destination;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.support.KeyedSubscriptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * Base of the app's screens: a toolbar, the navigation drawer, a fragment container and an overlay
 * container. It creates the controllers named by {@link #getSectionTypes()}, forwards the
 * lifecycle to them, and dispatches data changes, back presses and showcase requests to the
 * fragments registered as listeners (highest priority first).
 */
public abstract class BaseActivity extends AppCompatActivity
    implements BaseActivityInterface, ViewItemListener {

  /** Store mode: keeps the screen on by day and restarts the app when idle. */
  public static final KeepScreenOnManager keepScreenOnManager = new KeepScreenOnManager();

  /** What the toolbar's navigation button does: open the drawer, or go back. */
  public enum NavigationMode {
    DRAWER,
    BACK
  }

  private static final int REQUEST_PROJECT_FILE = 7;

  /** Time this activity was created; fragments keep it with their arguments. */
  public long startTime;
  /** Resource flags read once by the controllers and the drawer menu. */
  public Boolean isLandscape;
  public Boolean bottomUiEnabled;
  public boolean resumed;
  public final KeyedSubscriptions subscriptions = new KeyedSubscriptions();

  private final Map<ControllerType, ActivityType> controllers = new LinkedHashMap<>();
  private final Set<PrioritizedListener> listeners = new TreeSet<>();
  private final Set<NavigationMode> navigationModes = new HashSet<>();
  private final Set<Object> values = new HashSet<>();
  private final Handler handler = new Handler();
  private int listenerPriority;
  private boolean closing;

  private Toolbar toolbar;
  private DrawerLayout drawerLayout;
  private DrawerAdapter drawerAdapter;
  private TextView drawerTitle;
  private ViewGroup container;
  private ViewGroup overlayContainer;
  private NavigationMode navigationMode = NavigationMode.DRAWER;
  private NavigationMode drawerNavigationMode = NavigationMode.DRAWER;
  private NavigationItem selectedItem;
  private int menuId;

  /**
   * Controllers this screen hosts; subclasses add theirs to the returned list. Every screen hosts
   * the projects, which the drawer opens over it.
   */
  protected List<ControllerType> getSectionTypes() {
    final List<ControllerType> sectionTypes = new ArrayList<>();
    sectionTypes.add(ControllerType.PROJECTS_IN_ACTIVITY);
    return sectionTypes;
  }

  /** Builds the controller serving the given type. */
  protected ActivityType createController(final ControllerType type) {
    switch (type) {
      case BARCODES:
        return new LinkFragment(type);
      case BOOKMARKS_IN_ACTIVITY:
      case BOOKMARKS_IN_DRAWER:
        return new BookmarksController(type);
      case CART_IN_ACTIVITY:
        return new CartController(type);
      case SENDER_IN_ACTIVITY:
        return new CartSenderFragment(type);
      case BOOKMARKS_IN_VISUALIZATION:
      case CATALOG_IN_ACTIVITY:
      case CATALOG_IN_DRAWER:
      case CATALOG_SEARCH_IN_DRAWER:
      case CATALOG_IN_HOME_PRIMARY:
      case CATALOG_IN_HOME_SECONDARY:
      case CATALOG_IN_VISUALIZATION:
      case CATALOG_DATASHEET_IN_VISUALIZATION:
      case CATALOG_REPLACEMENT_IN_VISUALIZATION:
      case COLLECTION_IN_VISUALIZATION:
        return new CatalogFragment(type);
      case CHOOSER_ACCESSORIES:
      case CHOOSER_SHADES:
      case CHOOSER_THEMES:
        return new ChooserController(type);
      case MULTI_CATALOG_IN_VISUALIZATION:
        return new MultiCatalog(type);
      case RECAP_CART:
      case RECAP_ONLY:
      case RECAP_PROJECT:
      case RECAP_SEND:
        return new RecapController(type);
      case HOME:
        return new HomePresenter(type);
      case SETTINGS_IN_ACTIVITY:
      case SETTINGS_IN_VISUALIZATION:
        return new SettingsController(type);
      case DATASHEET_IN_ACTIVITY:
      case DATASHEET_IN_DRAWER:
      case DATASHEET_SEARCH_IN_DRAWER:
      case DATASHEET_IN_VISUALIZATION:
      case DATASHEET_REPLACEMENT_IN_VISUALIZATION:
        return new DatasheetController(type);
      case PROJECTS_IN_ACTIVITY:
      case PROJECTS_IN_DRAWER:
        return new ProjectListController(type);
      case VISUALIZATION:
        return new VisualizationScreenController(type);
      default:
        throw new IllegalArgumentException("No controller for " + type);
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startTime = System.currentTimeMillis();
    // The toolbar of the layout stands in for the window's action bar.
    supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(getLayoutId());

    toolbar = findViewById(R.id.activity_base_toolbar);
    toolbar.setNavigationOnClickListener(v -> onNavigationClicked());
    toolbar.setOnMenuItemClickListener(this::onToolbarItemClick);
    container = findViewById(R.id.activity_base_container);
    overlayContainer = findViewById(R.id.activity_base_overlay_container);
    drawerLayout = findViewById(R.id.activity_base_drawer_layout);
    drawerTitle = findViewById(R.id.activity_base_drawer_title);
    final RecyclerView drawerList = findViewById(R.id.activity_base_drawer_list);
    drawerAdapter = new DrawerAdapter(this);
    drawerAdapter.listeners.add(this);
    drawerList.setLayoutManager(new LinearLayoutManager(this));
    drawerList.setAdapter(drawerAdapter);
    applyNavigationMode();

    for (final ControllerType type : getSectionTypes()) {
      final ActivityType controller = createController(type);
      controllers.put(type, controller);
      controller.attach(this);
      controller.onCreate(savedInstanceState);
      controller.restoreState(savedInstanceState);
    }
    KeepScreenOnManager.applyStoreMode(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    buildDrawer();
    for (final ActivityType controller : controllers.values()) {
      controller.onStart();
      controller.bindDialogListeners();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    ActivityRegistry.registerActivity(this);
    KeepScreenOnManager.onActivityResumed(this);
    for (final ActivityType controller : controllers.values()) {
      controller.onResume();
    }
  }

  @Override
  protected void onPause() {
    for (final ActivityType controller : controllers.values()) {
      controller.onPause();
    }
    KeepScreenOnManager.onActivityPaused(this);
    resumed = false;
    closing = isFinishing();
    super.onPause();
  }

  @Override
  protected void onStop() {
    for (final ActivityType controller : controllers.values()) {
      controller.unbindDialogs();
      controller.onStop();
    }
    subscriptions.disposeAll();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    for (final ActivityType controller : controllers.values()) {
      controller.onDestroy();
      controller.detach();
    }
    ActivityRegistry.unregisterActivity(this);
    Crouton.clearCroutonsForActivity(this);
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    for (final ActivityType controller : controllers.values()) {
      controller.saveState(outState);
    }
  }

  @Override
  public void onUserInteraction() {
    super.onUserInteraction();
    KeepScreenOnManager.resetTimer();
  }

  @Override
  public void onRequestPermissionsResult(
      final int requestCode, final String[] permissions, final int[] grantResults) {
    if (!PermissionRequests.onRequestPermissionsResult(this, requestCode, grantResults)) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * The drawer closes first; then the listeners, highest priority first, may handle the press;
   * otherwise the activity goes back.
   */
  @Override
  public void onBackPressed() {
    if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
      drawerLayout.closeDrawer(GravityCompat.START);
      return;
    }
    if (!dispatchBack()) {
      super.onBackPressed();
    }
  }

  private boolean dispatchBack() {
    for (final PrioritizedListener listener : new ArrayList<>(listeners)) {
      if (listener instanceof BaseFragment && ((BaseFragment) listener).onBackPressed()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The toolbar's up arrow: like back, but the controllers (ActivityType#onBackPressed, the up
   * gesture) may handle it before the activity goes back.
   */
  private void onNavigationClicked() {
    final NavigationMode item =
        drawerLayout.isDrawerOpen(GravityCompat.START) ? drawerNavigationMode : navigationMode;
    if (item == NavigationMode.BACK) {
      if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
        onBackPressed();
        return;
      }
      if (dispatchBack()) {
        return;
      }
      for (final ActivityType controller : controllers.values()) {
        if (controller.onBackPressed()) {
          return;
        }
      }
      super.onBackPressed();
    } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
      drawerLayout.closeDrawer(GravityCompat.START);
    } else {
      drawerLayout.openDrawer(GravityCompat.START);
    }
  }

  /** Toolbar menu clicks; subclasses handle their items and defer the rest here. */
  public boolean onToolbarItemClick(final MenuItem item) {
    return false;
  }

  // ---- Drawer -------------------------------------------------------------------------------

  private void buildDrawer() {
    final List<DrawerAdapter.DrawerItem> drawerItems = new ArrayList<>();
    for (final NavigationItem item : NavigationItem.buildMenu(this)) {
      drawerItems.add(DrawerAdapter.ofItem(item));
    }
    // The adapter sorts and applies the items on the main thread; the selection follows them.
    drawerAdapter.setItems(drawerItems);
    handler.post(() -> selectNavigationItem(selectedItem));
  }

  /** Highlights the drawer entry of this screen; null highlights none. */
  public final void selectNavigationItem(final NavigationItem item) {
    selectedItem = item;
    if (drawerAdapter == null) {
      return;
    }
    for (int position = 0; position < drawerAdapter.getItemCount(); position++) {
      drawerAdapter.deselect(position);
      if (item != null
          && item.equals(((DrawerAdapter.DrawerItem) drawerAdapter.getItem(position)).content())) {
        drawerAdapter.selectItem(position);
      }
    }
    drawerAdapter.notifyDataSetChanged();
  }

  /** A drawer entry was clicked: opens its screen, unless it is this one. */
  @Override
  public final void onViewItemClicked(
      final NavigationItem item) {
    drawerLayout.closeDrawer(GravityCompat.START);
    if (item.equals(selectedItem)) {
      return;
    }
    switch (item.type) {
      case HOME:
        startActivity(
            HomeActivity.Companion.createIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        break;
      case SEARCH:
        CatalogActivity.start(this, NavigationRequest.forSearchResults());
        break;
      case CATALOG:
        CatalogActivity.start(this, NavigationRequest.forSpringboard(this));
        break;
      case BOOKMARKS:
        startActivity(BookmarksActivity.createIntent(this));
        break;
      case CART:
        startActivity(CartActivity.createIntent(this));
        break;
      case PROJECTS:
        ((ProjectsController) getController(ControllerType.PROJECTS_IN_ACTIVITY))
            .open(BaseFragment.OpeningMode.NORMAL);
        break;
      case PROJECT_IMPORT:
        final Runnable pickProject = () -> startActivityForResult(
            new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), REQUEST_PROJECT_FILE);
        if (PermissionRequests.requestReadProject(this, pickProject)) {
          pickProject.run();
        }
        break;
      case STORE_SHARE:
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.drawer_website_menu_link));
        startActivity(Intent.createChooser(share, getString(R.string.title_activity_store_share)));
        break;
      case WEB_LINK:
        startActivity(
            new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.drawer_website_menu_link))));
        break;
      case SETTINGS:
        startActivity(SettingsActivity.createIntent(this));
        break;
    }
  }

  /** A project file picked from the drawer's import entry is opened in the configurator. */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_PROJECT_FILE && resultCode == RESULT_OK && data != null
        && data.getData() != null) {
      // The picker gives a content URI as a rule, whose path names no file: the picked content is
      // copied into the cache, and that copy is opened.
      final File projectFile = new File(getCacheDir(), "imported_project");
      try (InputStream picked = getContentResolver().openInputStream(data.getData())) {
        Files.asByteSink(projectFile).writeFrom(picked);
        PermissionHelper.openProjectFile(subscriptions, new String[] {projectFile.getPath()});
      } catch (final IOException e) {
        onReport(ErrorReport.displayed(e).report);
      }
    }
  }

  // ---- Toolbar ------------------------------------------------------------------------------

  /** What the navigation button of the main toolbar does. */
  @Override
  public final void setNavigationMode(final NavigationMode item) {
    navigationMode = item;
    applyNavigationMode();
  }

  /** What the navigation button does while the drawer is open. */
  @Override
  public final void setDrawerNavigationMode(final NavigationMode item) {
    drawerNavigationMode = item;
    applyNavigationMode();
  }

  private void applyNavigationMode() {
    if (toolbar == null) {
      return;
    }
    final NavigationMode item =
        drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)
            ? drawerNavigationMode
            : navigationMode;
    final DrawerArrowDrawable icon = new DrawerArrowDrawable(toolbar.getContext());
    icon.setProgress(item == NavigationMode.BACK ? 1f : 0f);
    toolbar.setNavigationIcon(icon);
  }

  /** Title of the drawer's own header. */
  @Override
  public final void setDrawerTitle(final CharSequence title) {
    if (drawerTitle != null) {
      drawerTitle.setText(title);
    }
  }

  /** Text read out for the toolbar's navigation button. */
  public final void setToolbarTitle(final CharSequence title) {
    toolbar.setNavigationContentDescription(title);
  }

  @Override
  public void setTitle(final CharSequence title) {
    super.setTitle(title);
    if (toolbar != null) {
      toolbar.setTitle(title);
    }
  }

  @Override
  public void setSubtitle(final CharSequence subtitle) {
    toolbar.setSubtitle(subtitle);
  }

  @Override
  public void addMenuItem(final int menuId) {
    this.menuId = menuId;
    toolbar.getMenu().clear();
    toolbar.inflateMenu(menuId);
  }

  @Override
  public int getMenuId() {
    return menuId;
  }

  @Override
  public void addNavigationItem(final NavigationMode item) {
    navigationModes.add(item);
    setNavigationMode(item);
  }

  @Override
  public void removeNavigationItem(final NavigationMode item) {
    navigationModes.remove(item);
    if (navigationMode == item) {
      setNavigationMode(
          navigationModes.isEmpty() ? NavigationMode.DRAWER : navigationModes.iterator().next());
    }
  }

  @Override
  public void setEnabled(final boolean enabled) {
    drawerLayout.setDrawerLockMode(
        enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    toolbar.setEnabled(enabled);
  }

  @Override
  public void setSelected(final boolean selected) {
    toolbar.setSelected(selected);
  }

  @Override
  public void setVisible(final boolean visibility) {
    toolbar.setVisibility(visibility ? View.VISIBLE : View.GONE);
  }

  // ---- Content ------------------------------------------------------------------------------

  @Override
  public int getLayoutId() {
    return R.layout.activity_base;
  }

  @Override
  public View getRootView() {
    return drawerLayout;
  }

  @Override
  public ViewGroup getContainer() {
    return container;
  }

  @Override
  public final ViewGroup getOverlayContainer() {
    return overlayContainer;
  }

  /** The toolbar, whose navigation button opens the drawer. */
  @Override
  public final View drawerView() {
    return toolbar;
  }

  /** Height of the toolbar above the content, which lists leave free at their top. */
  @Override
  public final int getHeaderHeight() {
    return toolbar.getHeight();
  }

  /** The toolbar actions apply only to a screen that has content. */
  @Override
  public final void setEmptyState(final boolean empty) {
    for (int i = 0; i < toolbar.getMenu().size(); i++) {
      toolbar.getMenu().getItem(i).setEnabled(!empty);
    }
  }

  /** Shows the fragment in the content container, in place of the one shown. */
  protected final void showFragment(final Fragment fragment, final String tag) {
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.activity_base_container, fragment, tag)
        .commit();
  }

  public final boolean isClosing() {
    return closing || isFinishing();
  }

  // ---- Controllers --------------------------------------------------------------------------

  /** The controller of the given type, or null when this screen does not host it. */
  @Override
  public final ActivityType getController(final ControllerType type) {
    return controllers.get(type);
  }

  @Override
  public ActivityType navigateTo(final ControllerType type) {
    final ActivityType controller = controllers.get(type);
    if (controller != null) {
      controller.init();
    }
    return controller;
  }

  // ---- Listeners ----------------------------------------------------------------------------

  /** Each listener gets the next priority, so the newest one hears first. */
  @Override
  public final int getListenerPriority() {
    return ++listenerPriority;
  }

  @Override
  public final void addListener(final PrioritizedListener listener) {
    listeners.add(listener);
  }

  @Override
  public final void removeListener(final PrioritizedListener listener) {
    listeners.remove(listener);
  }

  /**
   * An empty list of destinations means everything changed. Null matches only that case.
   */
  public static boolean containsDestination(
      final Destination destination, final Destination... destinations) {
    if (destinations == null || destinations.length == 0) {
      return true;
    }
    for (final Destination candidate : destinations) {
      if (candidate == destination) {
        return true;
      }
    }
    return false;
  }

  /** Tells the listeners that these data changed; settings changes also refresh the home. */
  @Override
  public void openDestinations(final Destination... destinations) {
    if (containsDestination(Destination.SETTINGS, destinations)) {
      refreshHomeController();
    }
    for (final PrioritizedListener listener : new ArrayList<>(listeners)) {
      if (listener.isListening()) {
        listener.onDataChanged(destinations);
      }
    }
  }

  /** Refreshes the home controller after a change of the settings; the home screen does it. */
  protected void refreshHomeController() {
  }

  /** Asks the listeners, highest priority first, to show the showcase of the given id. */
  @Override
  public final boolean requestShowcase(final Object id) {
    for (final PrioritizedListener listener : new ArrayList<>(listeners)) {
      if (listener instanceof BaseFragment && ((BaseFragment) listener).showShowcase(id)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean hasValue(final Object type) {
    return values.contains(type);
  }

  @Override
  public void setValue(final Object value) {
    values.add(value);
  }

  @Override
  public void removeValue(final Object value) {
    values.remove(value);
  }

  // ---- Messages -----------------------------------------------------------------------------

  @Override
  public void showCrouton(final CroutonBuilder.Config config) {
    final View view = LayoutInflater.from(this).inflate(config.layoutResId, null);
    final TextView text = view.findViewById(android.R.id.message);
    text.setText(config.text);
    final View action = view.findViewById(android.R.id.button1);
    if (action instanceof TextView && config.actionText != null) {
      ((TextView) action).setText(config.actionText);
      action.setOnClickListener(config.actionListener);
    }
    final Crouton crouton =
        Crouton.make(
            this,
            view,
            R.id.activity_base_overlay_container,
            new Configuration.Builder().setDuration(config.durationMs).build());
    crouton.show();
  }

  /**
   * Logs the report, and shows its message when the report is meant to be displayed; a report
   * without a subject takes the message matching its cause.
   */
  @Override
  public void onReport(final ErrorReport.Report report) {
    report.handle();
    if (report.mode == ErrorReport.ReportMode.DISPLAYED && !isClosing()) {
      final String subject = report.subject != null || report.cause == null
          ? report.subject
          : ErrorMessageResolver.getErrorMessage(report.cause, this).subject;
      // Reports also come from background work (detection, saving): the message shows on the UI thread.
      runOnUiThread(() -> showCrouton(
          new CroutonBuilder().setLayout(R.layout.crouton_error).setText(subject).config));
    }
  }
}
