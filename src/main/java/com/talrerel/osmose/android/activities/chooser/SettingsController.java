/*
 * Builds and runs the settings screen as a list of form rows. Each row reads its current value
 * from Preferences through a getter lambda and writes changes back through a setter lambda.
 * loadContent starts the flow. When the STORE_MODE preference is on, it shows a password dialog
 * and builds only the scene destination until setValue receives the accepted PASSWORD_UNLOCK tag
 * and rebuilds the full list. bindDialogListeners finds confirm and password dialogs by tag after
 * recreation, and unbindDialogs detaches them and disposes the pending store-mode timer. Rows that
 * must redraw after a reset button are also kept in filterItems so refreshItems can re-read them.
 */
package com.talrerel.osmose.android.activities.chooser;

import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.activities.AboutActivity;

import com.talrerel.osmose.android.activities.dialogs.BaseDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.ConfirmDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.PasswordDialogFragment;
import com.talrerel.osmose.android.activities.splashscreen.SplashScreenActivity;
import com.talrerel.osmose.android.forms.items.ButtonWithLabelItem;
import com.talrerel.osmose.android.forms.items.ButtonsItem;
import com.talrerel.osmose.android.forms.items.DecimalItem;
import com.talrerel.osmose.android.forms.items.EditTextItem;
import com.talrerel.osmose.android.forms.items.EmptyItem;
import com.talrerel.osmose.android.forms.items.FormItem;
import com.talrerel.osmose.android.forms.items.SliderItem;
import com.talrerel.osmose.android.forms.items.SpinnerItem;
import com.talrerel.osmose.android.forms.items.SubtitleRow;
import com.talrerel.osmose.android.forms.items.SwitchRow;
import com.talrerel.osmose.android.forms.items.TextValueRow;
import com.talrerel.osmose.android.forms.items.TitleRow;
import com.talrerel.osmose.android.presentation.form.InputValidator;

import com.talrerel.osmose.android.presentation.partchooser.SettingsContract;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.AppOpeningManager;
import com.talrerel.osmose.android.util.DecimalConstants;
import com.talrerel.osmose.android.util.DecimalDefaults;
import com.talrerel.osmose.android.util.PermissionRequests;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ScreenshotOverlayMode;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.core.chooser.ScreenView;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.configuration.DateFormats;
import com.talrerel.osmose.core.loaders.CatalogCache;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Completable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the settings presenter for the view and as the validator for its password dialogs. It
 * is set as those dialogs' listener, and setValue dispatches on the DialogTag value it receives.
 */
public final class SettingsController
  extends BaseFragment
  implements SettingsContract, InputValidator
{
  /**
   * Rows shown by the view, in order. buildItems clears and refills the list, and each row's id is
   * items.size() at the moment the row is created, so ids follow position.
   */
  private final List<FormItem> items = Lists.newArrayList();
  /**
   * Maps a section to its (header, first field) pair for onPairSelected. Only ECOLIX_ACCOUNT is
   * ever put, and only when that block is built.
   */
  private final Map<SettingsSection, Pair<FormItem, FormItem>> pairedItems = Maps.newHashMap();
  private SettingsListener listener;
  /**
   * Fixed at construction: IN_ACTIVITY for the SETTINGS_IN_ACTIVITY controller type, EMBEDDED for
   * every other type.
   */
  private final int displayMode;
  /**
   * Holds the slider, spinner, decimal and price rows that refreshItems re-reads after a reset
   * button rewrites their preferences.
   */
  private final List<FormItem> filterItems = new ArrayList(10);
  /**
   * Keyed disposables. The store-mode reopen timer is stored under one key, and unbindDialogs
   * disposes them all.
   */
  private final KeyedSubscriptions subscriptions = new KeyedSubscriptions();
  /**
   * Logout confirmation: only the positive button logs out and finishes the hosting activity; any
   * other button does nothing here.
   */
  private final DialogInterface.OnClickListener logoutListener = (dialog, which) -> {
    if (which == DialogInterface.BUTTON_POSITIVE)
    {
      SplashScreenActivity.logout(activity);
      activity.finish();
    }
  };
  /**
   * Update confirmation: the positive button restarts through the splash screen in FORCE_UPDATE
   * mode; other buttons return without action.
   */
  private final DialogInterface.OnClickListener updateListener = (dialog, which) -> {
    if (which != DialogInterface.BUTTON_POSITIVE)
    {
      return;
    }
    SplashScreenActivity.start(activity, SplashScreenActivity.SplashscreenDownloadMode.FORCE_UPDATE);
  };
  /**
   * Full-download confirmation: the positive button restarts through the splash screen in
   * OFFLINE_MODE; other buttons return without action.
   */
  private final DialogInterface.OnClickListener downloadListener = (dialog, which) -> {
    if (which != DialogInterface.BUTTON_POSITIVE)
    {
      return;
    }
    SplashScreenActivity.start(activity, SplashScreenActivity.SplashscreenDownloadMode.OFFLINE_MODE);
  };
  /**
   * The negative button of the unlock dialog backs out through the activity's onBackPressed, so
   * the locked list is never built.
   */
  private final DialogInterface.OnClickListener unlockListener = (dialog, which) -> {
    if (which == DialogInterface.BUTTON_NEGATIVE)
    {
      activity.onBackPressed();
    }
  };
  // Cancelling the store mode password restores the switch state
  private final DialogInterface.OnClickListener storeUnlockListener = (dialog, which) -> {
    // onItemsChanged makes the view re-read each row, so the switch getter reports the STORE_MODE
    // preference, which was never changed. The listener may be null, in which case nothing is
    // redrawn.
    if ((which == DialogInterface.BUTTON_NEGATIVE) && (listener != null))
    {
      listener.onItemsChanged();
    }
  };

  public SettingsController(ControllerType controllerType)
  {
    super(controllerType);
    displayMode = (controllerType == ControllerType.SETTINGS_IN_ACTIVITY ? SettingsModeType.IN_ACTIVITY : SettingsModeType.EMBEDDED);
  }

  @Override
  public final void resetState()
  {
    // Returns to normal opening and marks the controller ready; onPairSelected forwards nothing
    // until ready is set.
    openingMode = OpeningMode.NORMAL;
    ready = true;
  }

  @Override
  public final void setListener(SettingsListener listener)
  {
    this.listener = listener;
  }

  @Override
  public final void loadContent()
  {
    // Store mode locks the settings: the full list is built now only when the mode is off;
    // otherwise building waits for the password.
    boolean storeMode = Preferences.getBoolean(activity, "STORE_MODE");
    if (storeMode)
    {
      // Reuses a password dialog already held by the fragment manager under this tag, so a second
      // one is not stacked. An existing dialog gets its listeners from bindDialogListeners.
      PasswordDialogFragment dialog = (PasswordDialogFragment)activity.getSupportFragmentManager().findFragmentByTag(DialogTag.PASSWORD_UNLOCK.tag(this));
      if (dialog == null)
      {
        dialog = PasswordDialogFragment.newInstance(getStringResource(R.string.unlock_setting), getStringResource(R.string.please_enter_password), getStringResource(R.string.unlock), DialogTag.PASSWORD_UNLOCK);
        dialog.setCancelButtonEnabled(false);
        dialog.show(activity.getSupportFragmentManager(), DialogTag.PASSWORD_UNLOCK.tag(this));
        dialog.clickListener = unlockListener;
        dialog.listener = this;
      }
    }
    // With store mode on, this passes false, which clears the rows and only opens the settings
    // destination. setValue later rebuilds with true once PASSWORD_UNLOCK is accepted.
    buildItems(!storeMode);
  }

  @Override
  public final void onPairSelected(SettingsSection section)
  {
    // Ignored until ready and a listener is attached. A section without a stored pair is ignored
    // as well.
    if ((isReady()) && (listener != null))
    {
      Pair<FormItem, FormItem> pair = pairedItems.get(section);
      if (pair != null)
      {
        listener.onSectionSelected(pair.first, pair.second);
      }
    }
  }

  @Override
  public final int getDisplayMode()
  {
    return displayMode;
  }

  @Override
  public final List<FormItem> getItems()
  {
    return items;
  }

  @Override
  public final void bindDialogListeners()
  {
    super.bindDialogListeners();
    FragmentManager fragmentManager = activity.getSupportFragmentManager();
    // Dialogs are looked up by their DialogTag tags, so each dialog reattached after recreation
    // gets this instance's click listener again; tags that are absent are skipped.
    BaseDialogFragment dialog = (ConfirmDialogFragment)fragmentManager.findFragmentByTag(DialogTag.LOGOUT.tag(this));
    if (dialog != null)
    {
      dialog.clickListener = logoutListener;
    }
    dialog = (ConfirmDialogFragment)fragmentManager.findFragmentByTag(DialogTag.UPDATE.tag(this));
    if (dialog != null)
    {
      dialog.clickListener = updateListener;
    }
    dialog = (ConfirmDialogFragment)fragmentManager.findFragmentByTag(DialogTag.DOWNLOAD_ALL.tag(this));
    if (dialog != null)
    {
      dialog.clickListener = downloadListener;
    }
    // Both password dialogs also get this instance as their listener, because it checks the input
    // in isValid and receives the accepted tag in setValue.
    PasswordDialogFragment passwordDialog1 = (PasswordDialogFragment)fragmentManager.findFragmentByTag(DialogTag.PASSWORD_UNLOCK.tag(this));
    if (passwordDialog1 != null)
    {
      passwordDialog1.clickListener = unlockListener;
      passwordDialog1.listener = this;
    }
    PasswordDialogFragment passwordDialog2 = (PasswordDialogFragment)fragmentManager.findFragmentByTag(DialogTag.PASSWORD_STORE_MODE.tag(this));
    if (passwordDialog2 != null)
    {
      passwordDialog2.clickListener = storeUnlockListener;
      passwordDialog2.listener = this;
    }
  }

  @Override
  public final void unbindDialogs()
  {
    FragmentManager fragmentManager = activity.getSupportFragmentManager();
    // Walks every tag, including LOGOUT_WAITING, and drops click and password listeners so a
    // dialog outliving the view keeps no reference to this controller.
    DialogTag[] dialogTags = DialogTag.values();
    for (DialogTag dialogTag : dialogTags)
    {
      BaseDialogFragment dialog = (BaseDialogFragment)fragmentManager.findFragmentByTag(dialogTag.tag(this));
      if (dialog != null)
      {
        dialog.clickListener = null;
        if (dialog instanceof PasswordDialogFragment) {
          ((PasswordDialogFragment)dialog).listener = null;
        }
      }
    }
    // Disposing here cancels a store-mode reopen that is still waiting out its 500 ms delay.
    subscriptions.disposeAll();
    super.unbindDialogs();
  }

  @Override
  public final void setValue(Object value)
  {
    // The value must be a DialogTag; any other type fails this cast. PASSWORD_UNLOCK builds the
    // full list, PASSWORD_STORE_MODE turns store mode on, and other tags do nothing.
    SettingsController.DialogTag tag = (SettingsController.DialogTag)value;
    switch (tag) {
      case PASSWORD_UNLOCK:
        buildItems(true);
        return;
      case PASSWORD_STORE_MODE:
        setStoreMode(true);
        break;
      default:
        break;
    }
  }

  // Compares the entered password with the stored one
  @Override
  public final boolean isValid(CharSequence value)
  {
    // The comparison is exact and case-sensitive through String.equals. value itself must not be
    // null, since toString is called on it before nullToEmpty.
    return Strings.nullToEmpty(Preferences.getPassword().get()).equals(Strings.nullToEmpty(value.toString()));
  }

  /**
   * With false, only clears the lists and opens the settings destination. With true, appends
   * sections in a fixed order: user information, content management, optional offline use,
   * optional rendering and rotation/translation filters, optional prices, 3D view, optional
   * advanced settings, then a spacer. Since ids come from items.size(), inserting a row shifts the
   * ids of every later row.
   */
  private void buildItems(boolean afterUnlock)
  {
    items.clear();
    pairedItems.clear();
    if (afterUnlock)
    {
      items.add(new EmptyItem(items.size()));
      items.add(new TitleRow(items.size(), getStringResource(R.string.user_information)));
      String login = getStringResource(R.string.default_login);
      String password = getStringResource(R.string.default_password);
      // The login row is shown only when either the default login or the default password resource
      // is empty.
      if ((login.isEmpty()) || (password.isEmpty())) {
        items.add(new TextValueRow(items.size(), getStringResource(R.string.login), Preferences.getLogin().get()));
      }
      // SwitchRow takes a getter and a setter, so the switch shows the current preference and
      // writes straight through on toggle.
      items.add(new SwitchRow(items.size(), getStringResource(R.string.general_help),
        Preferences::isHelpEnabled,
        (v, isChecked) -> Preferences.setHelpEnabled(isChecked)));
      items.add(new ButtonsItem(items.size(), getStringResource(R.string.about), v -> activity.startActivity(AboutActivity.createIntent(activity))));

      items.add(new TitleRow(items.size(), getStringResource(R.string.content_management)));
      Date lastUpdate = Preferences.getLastCacheUpdate();
      items.add(new TextValueRow(items.size(), getStringResource(R.string.last_update_semicolon), lastUpdate != null ? DateFormats.formatLongDate(lastUpdate) : getStringResource(R.string.unknown_date)));
      // One ButtonsItem carries two actions. Its main button asks to log out, and the left label
      // and listener set below ask to update the catalog.
      ButtonsItem refresh = new ButtonsItem(items.size(), getStringResource(R.string.logout), v -> {
        // Shown under the LOGOUT tag so bindDialogListeners can reattach logoutListener if the
        // dialog is recreated.
        ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(true, getStringResource(R.string.logout_question), getStringResource(R.string.going_to_loose_data), getStringResource(R.string.logout));
        confirmDialogFragment.clickListener = logoutListener;
        confirmDialogFragment.show(activity.getSupportFragmentManager(), DialogTag.LOGOUT.tag(this));
      });
      String updateLeftLabel = getStringResource(R.string.update_catalog);
      View.OnClickListener onClickListener = (v) -> {
        ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(false, getStringResource(R.string.update_question), getStringResource(R.string.download_could_be_heavy), getStringResource(R.string.update));
        confirmDialogFragment.clickListener = updateListener;
        confirmDialogFragment.show(activity.getSupportFragmentManager(), DialogTag.UPDATE.tag(this));
      };
      refresh.leftLabel = updateLeftLabel;
      refresh.leftClickListener = onClickListener;
      items.add(refresh);

      // The price service's visibility decides the offline block. HIDDEN omits it. ENABLED shows
      // connection_required with the wifi icon on orange. Any other value shows
      // usable_without_connection with the wifi-off icon on light green.
      ScreenView.Visibility visibility = ConfiguratorController.getPriceService().getVisibility();
      if (!visibility.equals(ScreenView.Visibility.HIDDEN))
      {
        items.add(new SubtitleRow(items.size(), getStringResource(R.string.offline_use)));
        boolean hasEnoughOfflineScreens = visibility.equals(ScreenView.Visibility.ENABLED);
        int labelStringId = hasEnoughOfflineScreens ? R.string.connection_required : R.string.usable_without_connection;
        int iconDrawableId = hasEnoughOfflineScreens ? R.drawable.ic_action_wifi : R.drawable.ic_action_wifi_off;
        int backgroundColorId = hasEnoughOfflineScreens ? R.color.orange_700 : R.color.light_green_700;
        // The trailing argument is the same ENABLED flag used for the label. The button asks to
        // download the full catalog under the DOWNLOAD_ALL tag.
        ButtonWithLabelItem offlineAccess = new ButtonWithLabelItem(items.size(), getStringResource(labelStringId), iconDrawableId, backgroundColorId, getStringResource(R.string.download_full_catalog), v -> {
          ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(false, getStringResource(R.string.full_download_question), getStringResource(R.string.download_could_be_heavy), getStringResource(R.string.download));
          confirmDialogFragment.clickListener = downloadListener;
          confirmDialogFragment.show(activity.getSupportFragmentManager(), DialogTag.DOWNLOAD_ALL.tag(this));
        }, hasEnoughOfflineScreens);
        items.add(offlineAccess);
      }

      // The filter sections appear when the version enables advanced settings or either the
      // screenshot-generation or modeleur build flag is set. The same flag also gates the
      // visualization mode spinner below.
      boolean advancedSettings = DataLayer.version().getVersion().displayAdvancedSettings || getBooleanResource(R.bool.use_screenshot_generation) || getBooleanResource(R.bool.is_modeleur_app);
      if (advancedSettings)
      {
        items.add(new EmptyItem(items.size()));
        items.add(new TitleRow(items.size(), getStringResource(R.string.rendering_filters)));
        // The antialiasing choice is saved first; the rendering refresh runs only when the price
        // service is ready.
        SwitchRow antialiasing = new SwitchRow(items.size(), getStringResource(R.string.antialiasing),
          () -> Preferences.getBoolean(activity, "ANTIALIAS_ACTIVATION"),
          (v, isChecked) -> {
          Preferences.setBoolean(activity, "ANTIALIAS_ACTIVATION", isChecked);
          if (ConfiguratorController.getPriceService().isReady()) {
            ConfiguratorController.getPriceService().refreshRendering();
          }
        });
        items.add(antialiasing);

        // Slider bounds: luminosity -0.3 and 1.0, contrast 0 and 5, saturation 0 and 10. Each
        // change saves the value, passes the moved slider to the listener, and reapplies just that
        // adjustment if the service is ready.
        SliderItem luminositySettings = new SliderItem(items.size(), getStringResource(R.string.luminosity_colon), -0.3D, 1.0D,
          () -> Preferences.getImageAdjustment(activity, "LUMINOSITY_VALUE"),
          (item, value) -> {
          Preferences.setImageAdjustment(value, "LUMINOSITY_VALUE");
          if (listener != null) {
            listener.onSliderChanged(item);
          }
          if (ConfiguratorController.getPriceService().isReady()) {
            ConfiguratorController.getPriceService().applyLuminosity();
          }
        });
        items.add(luminositySettings);
        // Kept in filterItems so the default rendering button can move this slider back after
        // resetting its preference.
        filterItems.add(luminositySettings);

        SliderItem contrastSettings = new SliderItem(items.size(), getStringResource(R.string.contrast_colon), 0.0D, 5.0D,
          () -> Preferences.getImageAdjustment(activity, "CONTRAST_VALUE"),
          (item, value) -> {
          Preferences.setImageAdjustment(value, "CONTRAST_VALUE");
          if (listener != null) {
            listener.onSliderChanged(item);
          }
          if (ConfiguratorController.getPriceService().isReady()) {
            ConfiguratorController.getPriceService().applyContrast();
          }
        });
        items.add(contrastSettings);
        filterItems.add(contrastSettings);

        SliderItem saturationSettings = new SliderItem(items.size(), getStringResource(R.string.saturation_colon), 0.0D, 10.0D,
          () -> Preferences.getImageAdjustment(activity, "SATURATION_VALUE"),
          (item, value) -> {
          Preferences.setImageAdjustment(value, "SATURATION_VALUE");
          if (listener != null) {
            listener.onSliderChanged(item);
          }
          if (ConfiguratorController.getPriceService().isReady()) {
            ConfiguratorController.getPriceService().applySaturation();
          }
        });
        items.add(saturationSettings);
        filterItems.add(saturationSettings);

        // Resets all three adjustments to the fraction resources and reapplies them when the
        // service is ready. refreshItems then re-reads the sliders and notifies the listener.
        items.add(new ButtonsItem(items.size(), getStringResource(R.string.default_rendering), v -> {
          float defaultContrast = ResourceUtils.getFloatResource(activity, R.fraction.contrast_default_value);
          float defaultLuminosity = ResourceUtils.getFloatResource(activity, R.fraction.luminosity_default_value);
          float defaultSaturation = ResourceUtils.getFloatResource(activity, R.fraction.saturation_default_value);
          Preferences.setImageAdjustment(defaultContrast, "CONTRAST_VALUE");
          Preferences.setImageAdjustment(defaultLuminosity, "LUMINOSITY_VALUE");
          Preferences.setImageAdjustment(defaultSaturation, "SATURATION_VALUE");
          if (ConfiguratorController.getPriceService().isReady())
          {
            ConfiguratorController.getPriceService().applyContrast();
            ConfiguratorController.getPriceService().applyLuminosity();
            ConfiguratorController.getPriceService().applySaturation();
          }
          refreshItems();
        }));

        items.add(new EmptyItem(items.size()));
        items.add(new TitleRow(items.size(), getStringResource(R.string.filters)));
        items.add(new ButtonsItem(items.size(), getStringResource(R.string.default_values), v -> {
          // Defaults: filter order 6; rotation min cutoff 50, beta 0.01, d cutoff 1.5; translation
          // min cutoff 50, beta 0.005, d cutoff 7. applyFilters reloads them only if the service
          // is ready, and refreshItems then shows the new values.
          Preferences.setFilterOrder(6);
          Preferences.setFilterParameter(50.0D, "ROTATION_FILTER_MINCUTOFF");
          Preferences.setFilterParameter(0.01D, "ROTATION_FILTER_BETA");
          Preferences.setFilterParameter(1.5D, "ROTATION_FILTER_DCUTOFF");
          Preferences.setFilterParameter(50.0D, "TRANSLATION_FILTER_MINCUTOFF");
          Preferences.setFilterParameter(0.005D, "TRANSLATION_FILTER_BETA");
          Preferences.setFilterParameter(7.0D, "TRANSLATION_FILTER_DCUTOFF");
          applyFilters();
          refreshItems();
        }));

        ArrayAdapter<String> adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item);
        adapter.addAll(Arrays.asList(getStringArrayResource(R.array.filter_order_values)));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The selected index is the position of the stored order, written as text, in
        // filter_order_values. For example, stored 6 selects the entry "6"; a stored order not in
        // the array gives -1.
        SpinnerItem spinnerItem = new SpinnerItem(items.size(), getStringResource(R.string.filter_order),
          () -> Arrays.asList(getStringArrayResource(R.array.filter_order_values)).indexOf(Integer.toString(Preferences.getFilterOrder())),
          adapter,
          new AdapterView.OnItemSelectedListener()
        {
          @Override
          public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
          {
            // Entries are parsed back to int, so filter_order_values must hold integer strings, or
            // parseInt throws NumberFormatException.
            Preferences.setFilterOrder(Integer.parseInt(parent.getItemAtPosition(position).toString()));
            SettingsController.applyFilters();
          }

          @Override
          public final void onNothingSelected(AdapterView<?> parent) {}
        });
        items.add(spinnerItem);
        filterItems.add(spinnerItem);

        items.add(new SubtitleRow(items.size(), getStringResource(R.string.rotation)));
        // DecimalRange receives two digit counts, then the upper and the lower bound from
        // DecimalConstants. Both d cutoff rows pass 2 as the second count; the other filter rows
        // pass 3.
        DecimalItem rotationCutOffMin = new DecimalItem(items.size(), getStringResource(R.string.filter_Fcutoffmin),
          () -> Preferences.getFilterParameter("ROTATION_FILTER_MINCUTOFF"),
          (value) -> {
          Preferences.setFilterParameter(value, "ROTATION_FILTER_MINCUTOFF");
          SettingsController.applyFilters();
        },
          new DecimalItem.DecimalRange(3, 3, DecimalConstants.ROTATION_MIN_CUTOFF_MAX, DecimalConstants.ROTATION_MIN_CUTOFF_MIN));
        items.add(rotationCutOffMin);
        filterItems.add(rotationCutOffMin);

        DecimalItem rotationBeta = new DecimalItem(items.size(), getStringResource(R.string.filter_beta),
          () -> Preferences.getFilterParameter("ROTATION_FILTER_BETA"),
          (value) -> {
          Preferences.setFilterParameter(value, "ROTATION_FILTER_BETA");
          SettingsController.applyFilters();
        },
          new DecimalItem.DecimalRange(3, 3, DecimalConstants.ROTATION_BETA_MAX, DecimalConstants.ROTATION_BETA_MIN));
        items.add(rotationBeta);
        filterItems.add(rotationBeta);

        DecimalItem rotationDcutOff = new DecimalItem(items.size(), getStringResource(R.string.filter_dcutoff),
          () -> Preferences.getFilterParameter("ROTATION_FILTER_DCUTOFF"),
          (value) -> {
          Preferences.setFilterParameter(value, "ROTATION_FILTER_DCUTOFF");
          SettingsController.applyFilters();
        }, new DecimalItem.DecimalRange(3, 2, DecimalConstants.ROTATION_DCUTOFF_MAX, DecimalConstants.ROTATION_DCUTOFF_MIN));
        items.add(rotationDcutOff);
        filterItems.add(rotationDcutOff);

        items.add(new SubtitleRow(items.size(), getStringResource(R.string.translation)));
        DecimalItem translationCutOffMin = new DecimalItem(items.size(), getStringResource(R.string.filter_Fcutoffmin),
          () -> Preferences.getFilterParameter("TRANSLATION_FILTER_MINCUTOFF"),
          (value) -> {
          Preferences.setFilterParameter(value, "TRANSLATION_FILTER_MINCUTOFF");
          SettingsController.applyFilters();
        }, new DecimalItem.DecimalRange(3, 3, DecimalConstants.TRANSLATION_MIN_CUTOFF_MAX, DecimalConstants.TRANSLATION_MIN_CUTOFF_MIN));
        items.add(translationCutOffMin);
        filterItems.add(translationCutOffMin);

        DecimalItem translationBeta = new DecimalItem(items.size(), getStringResource(R.string.filter_beta),
          () -> Preferences.getFilterParameter("TRANSLATION_FILTER_BETA"),
          (value) -> {
          Preferences.setFilterParameter(value, "TRANSLATION_FILTER_BETA");
          SettingsController.applyFilters();
        }, new DecimalItem.DecimalRange(3, 3, DecimalConstants.TRANSLATION_BETA_MAX, DecimalConstants.TRANSLATION_BETA_MIN));
        items.add(translationBeta);
        filterItems.add(translationBeta);

        DecimalItem translationDcutOff = new DecimalItem(items.size(), getStringResource(R.string.filter_dcutoff),
          () -> Preferences.getFilterParameter("TRANSLATION_FILTER_DCUTOFF"),
          (value) -> {
          Preferences.setFilterParameter(value, "TRANSLATION_FILTER_DCUTOFF");
          SettingsController.applyFilters();
        }, new DecimalItem.DecimalRange(3, 2, DecimalConstants.TRANSLATION_DCUTOFF_MAX, DecimalConstants.TRANSLATION_DCUTOFF_MIN));
        items.add(translationDcutOff);
        filterItems.add(translationDcutOff);
      }

      // Price rows come from buildPriceItems and appear only when the version enables the pro app.
      boolean showPrices = DataLayer.version().getVersion().enableProApp;
      if (showPrices) {
        buildPriceItems();
      }
      items.add(new EmptyItem(items.size()));
      items.add(new TitleRow(items.size(), getStringResource(R.string.view_3d)));

      // AR being among the available modes gates the AR quality spinner here and the visualization
      // mode spinner below.
      boolean isMobile = Preferences.getAvailableModes(activity).contains(Mode3d.AR);
      if (isMobile)
      {
        // Each createSpinner row stores the selected position under its key, not the entry text.
        items.add(createSpinner(items.size(), R.array.ar_quality_values, getStringResource(R.string.ar_quality), "CAMERA_QUALITY"));
      }
      items.add(createSpinner(items.size(), R.array.rendering_quality_values, getStringResource(R.string.rendering_quality), "RENDERER_QUALITY"));
      items.add(createSpinner(items.size(), R.array.renderer_sensibility_values, getStringResource(R.string.renderer_sensibility), "RENDERER_CAMERA_SENSIBILITY"));

      if ((isMobile) && (advancedSettings))
      {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
        List<String> visualizationModes = Lists.newArrayList(Arrays.asList(getStringArrayResource(R.array.catalog_view_mode)));
        boolean canConfigarVisualizationMode = Preferences.getAvailableModes(activity).contains(Mode3d.AR);
        if (!canConfigarVisualizationMode) {
          visualizationModes.remove(1);
        }
        adapter.addAll(visualizationModes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        items.add(new SpinnerItem(items.size(), getStringResource(R.string.visualization_mode),
          () -> {
                // Maps the stored mode to a position. VIEWER gives 2 when AR is offered, and 1
                // when the second entry was removed. AR gives 1, and any other mode gives 0.
                switch (Preferences.getVisualizationMode(activity)) {
                  case VIEWER:
                    if (canConfigarVisualizationMode) {
                      return 2;
                    }
                    return 1;
                  case AR:
                    return 1;
                  default:
                    return 0;
                }
              },
          adapter,
          new AdapterView.OnItemSelectedListener()
        {
          @Override
          public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
          {
            // Inverse of the getter: position 1 is AR when AR is offered, otherwise VIEWER;
            // position 2 is VIEWER; anything else is SERVER_DEFAULT.
            Mode3d modeToActivate;
            switch (position)
            {
              case 1:
                modeToActivate = canConfigarVisualizationMode ? Mode3d.AR : Mode3d.VIEWER;
                break;
              case 2:
                modeToActivate = Mode3d.VIEWER;
                break;
              default:
                modeToActivate = Mode3d.SERVER_DEFAULT;
            }

            Preferences.setVisualizationMode(modeToActivate);
          }

          @Override
          public final void onNothingSelected(AdapterView<?> parent) {}
        }));
      }
      boolean storeModeIsAvailableForApplication = getBooleanResource(R.bool.store_mode_is_available);
      boolean multimeubleActivated = DataLayer.version().getVersion().enableMultimeuble;
      boolean shadeSpringboardActivated = ConfiguratorController.getOptions().isShadeSpringboardEnabled();
      boolean ecolixAvailable = getBooleanResource(R.bool.show_ecolix_parameters);
      // The advanced block appears when any of the store mode resource, multimeuble, shade
      // springboard or ecolix flags is on, and each flag adds only its own rows.
      if ((storeModeIsAvailableForApplication) || (multimeubleActivated) || (shadeSpringboardActivated) || (ecolixAvailable))
      {
        items.add(new EmptyItem(items.size()));
        items.add(new TitleRow(items.size(), getStringResource(R.string.advanced_settings)));
        if (storeModeIsAvailableForApplication)
        {
          SwitchRow storeMode = new SwitchRow(items.size(), getStringResource(R.string.store_mode),
            () -> Preferences.getBoolean(activity, "STORE_MODE"),
            (view, isChecked) -> {
              // Turning the switch on first asks for a password, and only the accepted
              // PASSWORD_STORE_MODE tag reaches setStoreMode(true) through setValue. Turning it
              // off applies at once.
              if (isChecked)
              {
                PasswordDialogFragment passwordDialogFragment = PasswordDialogFragment.newInstance(getStringResource(R.string.unlock_store_mode), getStringResource(R.string.please_enter_password_store_mode), getStringResource(R.string.unlock), DialogTag.PASSWORD_STORE_MODE);
                passwordDialogFragment.setCancelButtonEnabled(false);
                passwordDialogFragment.listener = this;
                passwordDialogFragment.clickListener = storeUnlockListener;
                passwordDialogFragment.show(activity.getSupportFragmentManager(), DialogTag.PASSWORD_STORE_MODE.tag(this));
                return;
              }
              setStoreMode(false);
            });
          items.add(storeMode);
        }
        if (multimeubleActivated) {
          // Bounds are 99 and 1. The value is stored as int, and the cast truncates toward zero,
          // so 12.7 would be saved as 12.
          items.add(new DecimalItem(items.size(), getStringResource(R.string.maximum_number_of_furnitures),
            () -> Preferences.getInt(activity, "CONFIGURATION_MAX_COUNT"),
            value -> Preferences.setInt(activity, "CONFIGURATION_MAX_COUNT", (int)value),
            new DecimalItem.DecimalRange(0, 2, new BigDecimal(99), BigDecimal.ONE)));
        }
        if (shadeSpringboardActivated)
        {
          // Both view angles are bounded 360 and 0 and saved as int. The zoom row below is a float
          // bounded 2 and 0.5.
          items.add(new DecimalItem(items.size(), getStringResource(R.string.screenshotator_horizontal_view_angle),
            () -> Preferences.getInt(activity, "SCREENSHOTATOR_VIEW_ANGLE_HORIZONTAL"),
            value -> Preferences.setInt(activity, "SCREENSHOTATOR_VIEW_ANGLE_HORIZONTAL", (int)value),
            new DecimalItem.DecimalRange(0, 3, new BigDecimal(360), BigDecimal.ZERO)));
          items.add(new DecimalItem(items.size(), getStringResource(R.string.screenshotator_vertical_view_angle),
            () -> Preferences.getInt(activity, "SCREENSHOTATOR_VIEW_ANGLE_VERTICAL"),
            value -> Preferences.setInt(activity, "SCREENSHOTATOR_VIEW_ANGLE_VERTICAL", (int)value),
            new DecimalItem.DecimalRange(0, 3, new BigDecimal(360), BigDecimal.ZERO)));
          items.add(new DecimalItem(items.size(), getStringResource(R.string.screenshotator_zoom),
            () -> Preferences.getFloat(activity, "CONFIGURATOR_INITIAL_ZOOM"),
            value -> Preferences.setFloat(activity, "CONFIGURATOR_INITIAL_ZOOM", (float)value),
            new DecimalItem.DecimalRange(1, 1, new BigDecimal(2), new BigDecimal(0.5D))));
          ArrayAdapter<String> overlayAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item);
          overlayAdapter.addAll(Arrays.asList(getStringArrayResource(R.array.screenshotator_overlay_values)));
          overlayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          items.add(new SpinnerItem(items.size(), getStringResource(R.string.screenshotator_overlay),
            () -> ScreenshotOverlayMode.getOverlayModeIndex(activity),
            overlayAdapter,
            new AdapterView.OnItemSelectedListener()
          {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
              // The raw spinner position goes to ScreenshotOverlayMode, which also supplies the
              // index that the getter selects.
              ScreenshotOverlayMode.setOverlayMode(activity, position);
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {}
          }));
        }
        if (ecolixAvailable)
        {
          TitleRow title = new TitleRow(items.size(), getStringResource(R.string.ecolix_account));
          items.add(title);
          EditTextItem loginItem = new EditTextItem(items.size(), getStringResource(R.string.exolix_login), false,
            () -> Preferences.getString(activity, "ECOLIX_LOGIN"),
            value -> Preferences.setString(activity, "ECOLIX_LOGIN", value));
          items.add(loginItem);
          items.add(new EditTextItem(items.size(), getStringResource(R.string.ecolix_password), true, () -> Preferences.getString(activity, "ECOLIX_PASSWORD"), value -> Preferences.setString(activity, "ECOLIX_PASSWORD", value)));
          items.add(new EditTextItem(items.size(), getStringResource(R.string.ecolix_store_code), false, () -> Preferences.getString(activity, "ECOLIX_STORE_CODE"), value -> Preferences.setString(activity, "ECOLIX_STORE_CODE", value)));
          // Links the ecolix section to its title and login field so onPairSelected can hand both
          // to the listener.
          pairedItems.put(SettingsSection.ECOLIX_ACCOUNT, new Pair<>(title, loginItem));
        }
      }
      items.add(new EmptyItem(items.size() + 1));
    }
    // Runs for both locked and unlocked builds, so the settings destination opens even while the
    // unlock dialog is pending.
    activity.openDestinations(new Scene3dView.Destination[] { Scene3dView.Destination.SETTINGS });
  }

  /**
   * Appends price rows for each catalog returned by getCatalogs(false). Each catalog gets a
   * display switch, a coefficient field and, only when its currency differs from the app's money
   * symbol, a switch to always use that symbol. Catalog-name subtitles appear only with two or
   * more catalogs, and the reset button works on this same captured list.
   */
  private void buildPriceItems()
  {
    items.add(new EmptyItem(items.size()));
    items.add(new TitleRow(items.size(), getStringResource(R.string.price_management)));
    CatalogCache localCaches = DataLayer.catalogs();
    List<Catalog> catalogs = localCaches.getCatalogs(false);
    boolean hasMultipleCatalogs = catalogs.size() > 1;
    // Defaults: every catalog shows prices, the coefficient is cleared by passing null, and
    // default-currency display is off. Price display is invalidated before the rows are re-read.
    items.add(new ButtonsItem(items.size(), getStringResource(R.string.default_values), v -> {
      for (Catalog catalog : catalogs)
      {
        Preferences.setBoolean(activity, Preferences.getCatalogPriceDisplay(catalog), true);
        ResourceUtils.setPriceCoefficient(activity, catalog, null);
        Preferences.setBoolean(activity, Preferences.getCatalogDefaultCurrency(catalog), false);
      }
      Model.invalidatePriceDisplay();
      refreshItems();
    }));
    for (Catalog catalog : catalogs)
    {
      if (hasMultipleCatalogs) {
        items.add(new SubtitleRow(items.size(), catalog.getName()));
      }
      SwitchRow showPrice = new SwitchRow(items.size(), getStringResource(R.string.display_prices),
        () -> Preferences.getBoolean(activity, Preferences.getCatalogPriceDisplay(catalog)),
        (view, isChecked) -> {
          // Invalidation after each toggle lets displayed prices follow the new switch state.
          Preferences.setBoolean(activity, Preferences.getCatalogPriceDisplay(catalog), isChecked);
          Model.invalidatePriceDisplay();
        });
      filterItems.add(showPrice);
      items.add(showPrice);

      DecimalItem priceCoefficient = new DecimalItem(items.size(), getStringResource(R.string.price_coefficient),
        () -> ResourceUtils.getPriceCoefficient(activity, catalog).doubleValue(),
        value -> ResourceUtils.setPriceCoefficient(activity, catalog, new BigDecimal(value)),
        new DecimalItem.DecimalRange(2, 3, DecimalDefaults.PRICE_COEFFICIENT_MAX, DecimalDefaults.PRICE_COEFFICIENT_MIN));
      filterItems.add(priceCoefficient);
      items.add(priceCoefficient);

      String catalogCurrency = catalog.safeCurrency();
      if (!catalogCurrency.equals(Preferences.getMoneySymbol()))
      {
        // Label is the always_display_prices_in text, a space, then the current money symbol.
        StringBuilder message = new StringBuilder(getStringResource(R.string.always_display_prices_in)).append(" ").append(Preferences.getMoneySymbol());
        SwitchRow showPriceInDefaultCurrency = new SwitchRow(items.size(), message.toString(),
          () -> Preferences.getBoolean(activity, Preferences.getCatalogDefaultCurrency(catalog)),
          (v, isChecked) -> Preferences.setBoolean(activity, Preferences.getCatalogDefaultCurrency(catalog), isChecked));
        filterItems.add(showPriceInDefaultCurrency);
        items.add(showPriceInDefaultCurrency);
      }
    }
  }

  /**
   * The change saves STORE_MODE, hides the keyboard and reopens the app 500 ms later with the new
   * mode. Disabling runs it at once. Enabling runs it now only when requestWriteScreenshot returns
   * true, and afterAllowed is also handed to that request.
   */
  private void setStoreMode(boolean enabled)
  {
    Runnable afterAllowed = () -> {
      Preferences.setBoolean(activity, "STORE_MODE", enabled);
      ViewUtils.hideKeyboard(activity.getCurrentFocus());
      // Replacing under the StoreModeStarter key means two toggles within the delay leave only the
      // latest reopen pending.
      subscriptions.replaceSubscription("StoreModeStarter", Completable.timer(500L, TimeUnit.MILLISECONDS).subscribe(() -> AppOpeningManager.reopen(activity, enabled)));
    };
    if ((!enabled) || (PermissionRequests.requestWriteScreenshot(activity, afterAllowed))) {
      afterAllowed.run();
    }
  }

  /**
   * Static so the anonymous spinner listener and the decimal setters can call it through the
   * class. The reload is skipped while the price service is not ready.
   */
  static void applyFilters()
  {
    if (ConfiguratorController.getPriceService().isReady()) {
      ConfiguratorController.getPriceService().reloadFilters();
    }
  }

  /**
   * Re-reads each row in filterItems from its getter, then lets the listener redraw. Rows outside
   * filterItems keep what they show.
   */
  private void refreshItems()
  {
    Iterator<FormItem> iterator = filterItems.iterator();
    while (iterator.hasNext())
    {
      FormItem filterItem = iterator.next();
      filterItem.refresh();
    }
    if (listener != null) {
      listener.onItemsChanged();
    }
  }

  /**
   * The spinner lists a string-array resource. It selects the int stored under key, and a
   * selection writes its position back, so the array order defines the stored values: choosing the
   * third entry stores 2.
   */
  private SpinnerItem createSpinner(final int id, int arrayResourceId, String title, final String key)
  {
    ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
    adapter.addAll(Arrays.asList(getStringArrayResource(arrayResourceId)));
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    return new SpinnerItem(id, title,
      () -> Preferences.getInt(activity, key),
      adapter,
      new AdapterView.OnItemSelectedListener()
    {
      @Override
      public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // Uses the selected view's context to save the position.
        Preferences.setInt(view.getContext(), key, position);
      }

      @Override
      public final void onNothingSelected(AdapterView<?> adapterView) {}
    });
  }

  /**
   * Names for dialogs this controller shows. unbindDialogs walks all of them, including ones this
   * class never shows.
   */
  private enum DialogTag {
    DOWNLOAD_ALL,
    LOGOUT,
    LOGOUT_WAITING,
    PASSWORD_STORE_MODE,
    PASSWORD_UNLOCK,
    UPDATE;

    /**
     * Passes "SettingsControllerDialog-" plus the constant name through the given fragment's
     * prefixKey; every show and lookup goes through this.
     */
    public final String tag(BaseFragment fragment) {
      return fragment.prefixKey("SettingsControllerDialog-" + name());
    }
  }
}
