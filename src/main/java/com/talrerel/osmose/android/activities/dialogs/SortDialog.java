/*
 * Shows a single-choice list of strings and reports the chosen one through listener when
 * confirmed. newInstance stores the items and the index of the preselected entry, configureBuilder
 * rebuilds the list and records taps in selectedItem, and canConfirm forwards that value.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.talrerel.osmose.android.presentation.form.StringListener;

import java.io.Serializable;
import java.util.ArrayList;

public final class SortDialog extends BaseDialogFragment {

  private String selectedItem;
  public StringListener listener;

  /** Builds a new dialog for the provided items and selected item. */
  public static SortDialog newInstance(
      final Serializable key,
      final String title,
      final String positiveText,
      final ArrayList<String> items,
      final String selected) {

    final Bundle args = new Bundle();
    final SortDialog dialog = new SortDialog();

    args.putSerializable("DialogKey", key);
    args.putBoolean("DestructiveModeKey", false);
    args.putString("TitleKey", title);
    args.putString("PositiveTextKey", positiveText);
    args.putSerializable("SORT_ITEMS_KEY", items);
    // indexOf gives -1 when selected is null or absent, which leaves no row checked. For example,
    // items [a, b, c] with selected b stores 1.
    args.putInt("SELECTED_ITEM_KEY", items.indexOf(selected));

    dialog.setArguments(args);

    return dialog;
  }

  @Override
  protected void configureBuilder(final AlertDialog.Builder builder) {
    final ArrayList<String> items =
        (ArrayList<String>) getArguments().getSerializable("SORT_ITEMS_KEY");
    final CharSequence[] itemsArray = items.toArray(new String[items.size()]);
    final int selectedItemIndex = getArguments().getInt("SELECTED_ITEM_KEY", 0);
    final DialogInterface.OnClickListener itemSelectionListener =
        (dialog, which) -> selectedItem = items.get(which);

    builder.setSingleChoiceItems(itemsArray, selectedItemIndex, itemSelectionListener);
  }

  @Override
  public void clearListeners() {
    super.clearListeners();
    listener = null;
  }

  @Override
  protected boolean canConfirm() {
    if (listener != null && selectedItem != null) {
      listener.onText(selectedItem);
    }
    return super.canConfirm();
  }
}
