/*
 * Collects the sender's phone, name, postal address and store choice, validates them, remembers
 * them in Preferences and submits them through listener. configureBuilder inflates the layout and
 * lets StoreFormViews map each SenderFormField to its EditText or Spinner by category. It then
 * prefills fields from saved values and hides categories turned off by resources. canConfirm walks
 * every SenderFormField in a visible category, checks it, marks errors on the view, saves each
 * value and submits a SenderFormResult only when all checks pass. CategoryViews.visible is the
 * state both steps share: a hidden category is neither validated nor submitted.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.presentation.form.FormSubmitter;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.views.TalrerelEditText;
import com.talrerel.osmose.android.util.views.ViewComponent;
import com.talrerel.osmose.core.model.enums.cart.SenderFormCategory;
import com.talrerel.osmose.core.model.enums.cart.SenderFormField;
import com.talrerel.osmose.core.model.objects.runtime.SenderFormResult;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * {@link BaseDialogFragment} used to input the sender's store data.
 */
@SuppressWarnings({"RedundantCast"})
public final class StoreFormDialog extends BaseDialogFragment {

  // Components
  private final StoreFormViews views = new StoreFormViews();
  // Mail addresses kept in step with the store names. Spinner position p (p ≥ 1) maps to entry p -
  // 1, because position 0 is the placeholder.
  private final List<String> storeMailAddresses = Lists.newArrayList();
  public FormSubmitter listener;

  /** Instantiates a new dialog. */
  public static StoreFormDialog newInstance(
      final Serializable key, final String title, final String positive) {
    final StoreFormDialog storeFormDialog = new StoreFormDialog();
    final Bundle args = new Bundle();
    args.putSerializable("DialogKey", key);
    args.putBoolean("DestructiveModeKey", false);
    args.putString("TitleKey", title);
    args.putString("PositiveTextKey", positive);
    storeFormDialog.setArguments(args);
    return storeFormDialog;
  }

  @Override
  protected void configureBuilder(final AlertDialog.Builder builder) {
    setCancelButtonEnabled(false);
    // Views
    final LayoutInflater inflater = LayoutInflater.from(getActivity());
    final View storeForm = inflater.inflate(R.layout.dialog_store_form, null, false);
    // Must run before any groups lookup below, since groups is filled during attach.
    views.attach(storeForm, null);
    views.titleView.setText(R.string.cart_phone_and_store_validation);
    final EditText phone;
    final EditText firstName;
    final EditText lastName;
    final EditText address;
    final EditText zipcode;
    final EditText city;

    // The store selection is only shown when store addresses are configured.
    storeMailAddresses.addAll(Arrays.asList(getResources().getStringArray(R.array.store_mail_address)));
    if (!storeMailAddresses.isEmpty()) {
      // Position 0 is the placeholder, so the store names shift by one: with two stores the list
      // is [placeholder, first store, second store].
      final List<String> items =
          Lists.newArrayList(getString(R.string.no_store_selected));
      items.addAll(Arrays.asList(getResources().getStringArray(R.array.store_names)));
      final ArrayAdapter<String> storeAdapter =
          new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
      storeAdapter.addAll(items);
      storeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      // The layout must declare the STORE field as a Spinner for this lookup to find it.
      final Spinner store = views.groups.get(SenderFormField.STORE.category).spinners.get(SenderFormField.STORE);
      store.setAdapter(storeAdapter);
      final int selectedStorePreference = Preferences.getInt(getContext(), "LAST_SELECTED_STORE");
      // The saved value is a raw spinner position that includes the placeholder. One outside the
      // current list, for example 4 with three items, falls back to 0.
      store.setSelection(selectedStorePreference < items.size() ? selectedStorePreference : 0);
    } else {
      // With no configured addresses the store selector is hidden, so it is never validated.
      views.groups.get(SenderFormCategory.STORE).hide();
    }
    // Visible EditTexts in on-screen order, used afterwards to chain keyboard focus.
    final List<EditText> fields = Lists.newArrayList();
    if (getResources().getBoolean(R.bool.cart_store_form_display_phone_number)) {
      phone = views.groups.get(SenderFormField.PHONE.category).editTexts.get(SenderFormField.PHONE);
      // Prefilled with the value last saved by canConfirm under the same key that
      // fieldPreferenceKey returns.
      phone.setText(Preferences.getString(getContext(), "LAST_PHONE_NUMBER"));
      fields.add(phone);
    } else {
      views.groups.get(SenderFormCategory.PHONE).hide();
    }

    if (getResources().getBoolean(R.bool.cart_store_form_display_name)) {
      firstName = views.groups.get(SenderFormField.FIRST_NAME.category).editTexts.get(SenderFormField.FIRST_NAME);
      firstName.setText(Preferences.getString(getContext(), "LAST_FIRST_NAME"));
      fields.add(firstName);

      lastName = views.groups.get(SenderFormField.LAST_NAME.category).editTexts.get(SenderFormField.LAST_NAME);
      lastName.setText(Preferences.getString(getContext(), "LAST_LAST_NAME"));
      fields.add(lastName);
    } else {
      // Hiding marks the category invisible, so canConfirm skips validating and submitting its
      // fields.
      views.groups.get(SenderFormCategory.NAME).hide();
    }

    if (getResources().getBoolean(R.bool.cart_store_form_display_address)) {
      address = views.groups.get(SenderFormField.STREET.category).editTexts.get(SenderFormField.STREET);
      address.setText(Preferences.getString(getContext(), "LAST_ADDRESS_STREET"));
      fields.add(address);

      zipcode = views.groups.get(SenderFormField.ZIPCODE.category).editTexts.get(SenderFormField.ZIPCODE);
      zipcode.setText(Preferences.getString(getContext(), "LAST_ADDRESS_ZIPCODE"));
      fields.add(zipcode);

      city = views.groups.get(SenderFormField.CITY.category).editTexts.get(SenderFormField.CITY);
      city.setText(Preferences.getString(getContext(), "LAST_ADDRESS_CITY"));
      fields.add(city);
    } else {
      views.groups.get(SenderFormCategory.ADDRESS).hide();
    }

    // Links each field's next-focus-down to the following visible field. For example, with only
    // phone and names shown, phone leads to first name, then to last name. The last field gets no
    // link.
    for (int i = 0; i < fields.size() - 1; i++) {
      fields.get(i).setNextFocusDownId(fields.get(i + 1).getId());
    }
    builder.setView(storeForm);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Detaching drops the view references, and canConfirm checks views.attached before touching
    // them.
    views.detach();
  }

  @Override
  protected boolean canConfirm() {
    // Starts false, so a missing listener or detached views return false without any validation.
    boolean canConfirm = false;
    if (listener != null && views.attached) {
      canConfirm = true;
      // Collects one value per visible field, with empty strings for invalid ones.
      final SenderFormResult senderFormResult = new SenderFormResult();
      // Every field in a visible category is checked even after an earlier failure, so all errors
      // appear at once. canConfirm is ANDed with each field's outcome.
      for (final SenderFormField field: SenderFormField.values()) {
        if (views.groups.get(field.category).visible) {
          final String resultString;
          String error = null;
          // Each field must sit in the map that matches isPredefinedList: spinners for list
          // fields, editTexts otherwise. StoreFormViews chooses the map from the layout's view
          // types.
          if (field.isPredefinedList) {
            final Spinner spinner = views.groups.get(field.category).spinners.get(field);
            final int selectedItemPosition = spinner.getSelectedItemPosition();
            switch (field) {
              case STORE:
                // Only a real store counts. For example, position 2 reads
                // storeMailAddresses.get(1).
                final boolean valid = selectedItemPosition > 0;
                if (valid) {
                  resultString = storeMailAddresses.get(selectedItemPosition - 1);
                } else {
                  resultString = "";
                  //noinspection ConstantConditions
                  error = "";
                  // getSelectedView can be null when the spinner has no laid-out row, hence the
                  // check before flagging the row and colouring it red.
                  final TextView tv = (TextView) spinner.getSelectedView();
                  if (tv != null) {
                    tv.setError(error);
                    tv.setTextColor(Color.RED);
                  }
                }
                // Stores the raw position, placeholder included, which is what configureBuilder
                // restores.
                Preferences.setInt(getContext(), fieldPreferenceKey(field), selectedItemPosition);
                break;

              default:
                // Only STORE is handled as a list field; any other list field stops confirmation
                // with an exception.
                throw new IllegalArgumentException("Unsupported field : " + field.name());
            }
          } else {
            final EditText editText = views.groups.get(field.category).editTexts.get(field);
            final CharSequence text = editText.getText();
            final boolean valid;
            switch (field) {
              case CITY:
              case STREET:
              case LAST_NAME:
              case FIRST_NAME:
                // These four fields only need a non-empty value.
                valid = text.length() > 0;
                if (valid) {
                  resultString = editText.getText().toString();
                } else {
                  resultString = "";
                  switch (field) {
                    case CITY:
                      error = getString(R.string.bad_address_city);
                      break;
                    case FIRST_NAME:
                      error = getString(R.string.bad_first_name);
                      break;
                    case LAST_NAME:
                      error = getString(R.string.bad_last_name);
                      break;
                    case STREET:
                      error = getString(R.string.bad_address_street);
                      break;
                    default:
                      throw new IllegalArgumentException("Unsupported field : " + field.name());
                  }
                }
                break;
              case ZIPCODE:
                // Only the length is checked: exactly five characters.
                valid = text.length() == 5;
                if (valid) {
                  resultString = editText.getText().toString();
                } else {
                  resultString = "";
                  error = getString(R.string.bad_address_zipcode);
                }
                break;
              case PHONE:
                // Requires exactly ten characters that also match Patterns.PHONE, such as ten
                // digits. An empty value fails the first test.
                valid = !TextUtils.isEmpty(text) && text.length() == 10 && Patterns.PHONE.matcher(text).matches();
                if (valid) {
                  resultString = editText.getText().toString();
                } else {
                  resultString = "";
                  error = getString(R.string.bad_phone_number);
                }
                break;
              default:
                throw new IllegalArgumentException("Unsupported field : " + field.name());
            }
            // Saved even when invalid, in which case an empty string replaces the previous saved
            // value.
            Preferences.setString(getContext(), fieldPreferenceKey(field), resultString);
            // A null error clears any message left from an earlier failed attempt.
            editText.setError(error);
          }
          canConfirm = canConfirm && error == null;
          senderFormResult.save(field, resultString);
        }
      }
      // True here only when the listener existed, the views were attached and every visible field
      // passed, which is also the value returned.
      if (canConfirm) {
        listener.submitForm(getDialogKey(), senderFormResult);
      }
    }
    return canConfirm;
	}

  // Maps each field to the Preferences key shared by the prefill in configureBuilder and the save
  // in canConfirm. A field without a key throws.
  private static String fieldPreferenceKey(final SenderFormField field) {
    final String preferenceKey;
    switch (field) {
      case CITY:
        preferenceKey = "LAST_ADDRESS_CITY";
        break;
      case FIRST_NAME:
        preferenceKey = "LAST_FIRST_NAME";
        break;
      case LAST_NAME:
        preferenceKey = "LAST_LAST_NAME";
        break;
      case STREET:
        preferenceKey = "LAST_ADDRESS_STREET";
        break;
      case PHONE:
        preferenceKey = "LAST_PHONE_NUMBER";
        break;
      case ZIPCODE:
        preferenceKey = "LAST_ADDRESS_ZIPCODE";
        break;
      case STORE:
        preferenceKey = "LAST_SELECTED_STORE";
        break;
      default:
        throw new IllegalArgumentException("Unsupported field : " + field.name());
    }
    return preferenceKey;
  }

  @Override
  public void clearListeners() {
    super.clearListeners();
    listener = null;
  }

  @Override
  protected boolean shouldCancelOnBack() {
    return true;
  }

  /** Views of the store form, grouped by category. */
  private static final class StoreFormViews extends ViewComponent {

    /**
     * Title colours are picked per category by index modulo the array length, so the index stays
     * in range if categories outnumber colours.
     */
    private static final int[] categoryColors;

    static {
      categoryColors =
          new int[] {
            R.color.orange_600,
            R.color.purple_600,
            R.color.cyan_700,
            R.color.brown_600,
            R.color.light_green_800
          };
    }

    private TextView titleView;
    /**
     * Filled by onAttach with one entry each for ADDRESS, NAME, PHONE and STORE, and emptied by
     * onDetach.
     */
    private final Map<SenderFormCategory, CategoryViews> groups = Maps.newHashMap();

    @Override
    public void onAttach(final View root, final Bundle savedInstanceState) {
      // These lookups rely on dialog_store_form holding each id. A missing one ends in a
      // NullPointerException when the view is first used.
      titleView = root.findViewById(R.id.fragment_phone_and_store_validation);

      //<editor-fold desc="Address">
      CategoryViews address = new CategoryViews();
      final TextView addressTitle = root.findViewById(R.id.fragment_store_form_title_address);
      addressTitle.setTextColor(
              ResourceUtils.getColorCompat(root.getContext(), categoryColors[0 % categoryColors.length]));
      // The title joins views so that CategoryViews.hide removes it together with the inputs.
      Collections.addAll(address.views, addressTitle);
      // Address-city
      {
        final View city = root.findViewById(R.id.fragment_store_form_address_city);
        // A field view must be an EditText or a Spinner; any other type fails when the views
        // attach. The EditText cast further requires it to be an TalrerelEditText.
        if (city instanceof EditText) {
          address.editTexts.put(SenderFormField.CITY, (TalrerelEditText) city);
        } else if (city instanceof Spinner) {
          address.spinners.put(SenderFormField.CITY, (Spinner) city);
        } else {
          throw new IllegalArgumentException("Unrecognized class : " + city.getClass().getSimpleName());
        }
      }
      // Address street
      {
        final View street = root.findViewById(R.id.fragment_store_form_address_street);
        if (street instanceof EditText) {
          address.editTexts.put(SenderFormField.STREET, (TalrerelEditText) street);
        } else if (street instanceof Spinner) {
          address.spinners.put(SenderFormField.STREET, (Spinner) street);
        } else {
          throw new IllegalArgumentException("Unrecognized class : " + street.getClass().getSimpleName());
        }
      }
      // Address zipcode
      {
        final View zipcode = root.findViewById(R.id.fragment_store_form_address_zipcode);
        if (zipcode instanceof EditText) {
          address.editTexts.put(SenderFormField.ZIPCODE, (TalrerelEditText) zipcode);
        } else if (zipcode instanceof Spinner) {
          address.spinners.put(SenderFormField.ZIPCODE, (Spinner) zipcode);
        } else {
          throw new IllegalArgumentException("Unrecognized class : " + zipcode.getClass().getSimpleName());
        }
      }
      groups.put(SenderFormCategory.ADDRESS, address);
      //</editor-fold>

      //<editor-fold desc="Name">
      CategoryViews name = new CategoryViews();
      final TextView nameTitle = root.findViewById(R.id.fragment_store_form_title_name);
      nameTitle.setTextColor(
              ResourceUtils.getColorCompat(root.getContext(), categoryColors[1 % categoryColors.length]));
      Collections.addAll(name.views, nameTitle);
      // First name
      {
        final View firstName = root.findViewById(R.id.fragment_store_form_first_name);
        if (firstName instanceof EditText) {
          name.editTexts.put(SenderFormField.FIRST_NAME, (TalrerelEditText) firstName);
        } else if (firstName instanceof Spinner) {
          name.spinners.put(SenderFormField.FIRST_NAME, (Spinner) firstName);
        } else {
          throw new IllegalArgumentException("Unrecognized class : " + firstName.getClass().getSimpleName());
        }
      }
      // Last name
      {
        final View lastName = root.findViewById(R.id.fragment_store_form_last_name);
        if (lastName instanceof EditText) {
          name.editTexts.put(SenderFormField.LAST_NAME, (TalrerelEditText) lastName);
        } else if (lastName instanceof Spinner) {
          name.spinners.put(SenderFormField.LAST_NAME, (Spinner) lastName);
        } else {
          throw new IllegalArgumentException("Unrecognized class : " + lastName.getClass().getSimpleName());
        }
      }
      groups.put(SenderFormCategory.NAME, name);
      //</editor-fold>

      //<editor-fold desc="Phone">
      CategoryViews phone = new CategoryViews();
      final TextView phoneTitle = root.findViewById(R.id.fragment_store_form_title_phone);
      phoneTitle.setTextColor(
              ResourceUtils.getColorCompat(root.getContext(), categoryColors[2 % categoryColors.length]));
      Collections.addAll(phone.views, phoneTitle);
      // Phone
      {
        final View phoneField = root.findViewById(R.id.fragment_store_form_phone);
        if (phoneField instanceof EditText) {
          phone.editTexts.put(SenderFormField.PHONE, (TalrerelEditText) phoneField);
        } else if (phoneField instanceof Spinner) {
          phone.spinners.put(SenderFormField.PHONE, (Spinner) phoneField);
        } else {
          throw new IllegalArgumentException("Unrecognized class : " + phoneField.getClass().getSimpleName());
        }
      }
      groups.put(SenderFormCategory.PHONE, phone);
      //</editor-fold>

      //<editor-fold desc="Store">
      CategoryViews store = new CategoryViews();
      final TextView storeTitle = root.findViewById(R.id.fragment_store_form_title_store);
      storeTitle.setTextColor(
              ResourceUtils.getColorCompat(root.getContext(), categoryColors[3 % categoryColors.length]));
      Collections.addAll(store.views, storeTitle);
      // Store
      {
        final View storeField = root.findViewById(R.id.fragment_store_form_store);
        if (storeField instanceof EditText) {
          store.editTexts.put(SenderFormField.STORE, (TalrerelEditText) storeField);
        } else if (storeField instanceof Spinner) {
          store.spinners.put(SenderFormField.STORE, (Spinner) storeField);
        } else {
          throw new IllegalArgumentException("Unrecognized class : " + storeField.getClass().getSimpleName());
        }
      }
      groups.put(SenderFormCategory.STORE, store);
      //</editor-fold>
    }

    @Override
    public void onDetach() {
      // Release memory
      groups.clear();
      // After this, lookups in groups return null until the next attach.
      titleView = null;
    }
	}

  /** Views of a single category of the store form. */
  private static final class CategoryViews implements Serializable {

    /**
     * Set to false only by hide. canConfirm is the only reader, and it uses the flag to skip a
     * category.
     */
    private boolean visible = true;
    private final List<View> views = Lists.newArrayList();
    /**
     * Keys come from StoreFormViews.onAttach, and each field sits in exactly one of the two maps.
     */
    private final Map<SenderFormField, TalrerelEditText> editTexts;
    private final Map<SenderFormField, Spinner> spinners;

    {
      editTexts = Maps.newHashMap();
      spinners = Maps.newHashMap();
    }

    /**
     * Hides the title and every input with GONE, so they take no layout space, and marks the
     * category as skipped by validation. Nothing here shows them again.
     */
    void hide() {
      for (final View view : views) {
        view.setVisibility(View.GONE);
      }
      for (final EditText editText : editTexts.values()) {
        editText.setVisibility(View.GONE);
      }
      for (final Spinner spinner : spinners.values()) {
        spinner.setVisibility(View.GONE);
      }
      visible = false;
    }
  }
}
