/*
 * Shows a spinner of a furniture's variants, preselects the current one and, when the user picks
 * an entry, stores that choice and runs a callback; the spinner's container is hidden when there
 * are no variants.
 */
package com.talrerel.osmose.android.util;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture;
import com.talrerel.osmose.core.model.objects.server.FurnitureVariant;
import com.talrerel.osmose.core.function.Action;

import java.util.List;

public final class VariantSpinnerBinder {
  public static void bindVariants(
      final ConfigurationViewFurniture furniture,
      final View spinnerContainer,
      final Spinner spinner,
      final Action onSelected
  ) {
    if (furniture.hasVariants()) {
      spinnerContainer.setVisibility(View.VISIBLE);
      // Detached first so that setting the adapter and selection below reaches no earlier
      // listener.
      spinner.setOnItemSelectedListener(null);// To avoid triggering the spinner's listener

      // availableVariants() pairs the selected variant (first) with the list of variants offered
      // (second).
      final List<FurnitureVariant> variants = furniture.availableVariants().second;
      final FurnitureVariant selectedVariant = furniture.availableVariants().first;
      // ArrayAdapter shows each variant by its toString text.
      ArrayAdapter<FurnitureVariant> spinnerAdapter = new ArrayAdapter<>(
          spinner.getContext(),
          R.layout.util_spinner_tiny,
          variants
      );
      spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner.setAdapter(spinnerAdapter);
      // With no current variant the first item is shown; animation is off.
      spinner.setSelection(
          selectedVariant == null ? 0 : variants.indexOf(selectedVariant),
          false // animation
      );
      spinner.post(
          // Set the listener on the UI-thread, otherwise it will still be called
          // for the selection made above.
          () ->
              spinner.setOnItemSelectedListener(
                  new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                        AdapterView<?> parent,
                        View view,
                        int position,
                        long id
                    ) {
                      // The bounds check guards only the lookup; the callback runs on every
                      // selection event.
                      if (variants.size() > position) {
                        FurnitureVariant selected = variants.get(position);
                        furniture.selectVariant(selected);
                      }
                      onSelected.run();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                  }
              )
      );
    } else {
      spinnerContainer.setVisibility(View.GONE);
    }
  }
}
