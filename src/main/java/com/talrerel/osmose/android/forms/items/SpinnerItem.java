/*
 * Form row for a drop-down whose selected index mirrors an int from a CodeProvider, with the
 * choices supplied by an ArrayAdapter. The constructor reads the provider once. The wrapping
 * listener forwards both selection and no-selection events to the caller's listener and then
 * re-reads the provider into selectedPosition. refresh does the same re-read.
 */
package com.talrerel.osmose.android.forms.items;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.talrerel.osmose.android.util.CodeProvider;

public class SpinnerItem extends FormItem {
    public final ArrayAdapter adapter;
    public final AdapterView.OnItemSelectedListener itemSelectedListener;
    public final String label;
    private final CodeProvider valueSource;
    /**
     * Holds whatever the provider returns, not necessarily the index the adapter view reported,
     * because it is overwritten from the provider after each event.
     */
    public int selectedPosition;

    public SpinnerItem(int position, String label, final CodeProvider codeProvider, ArrayAdapter arrayAdapter, final AdapterView.OnItemSelectedListener onItemSelectedListener) {
        super(FormItem.FormItemType.SPINNER, position);
        this.valueSource = codeProvider;
        this.selectedPosition = codeProvider.getValue();
        this.label = label;
        this.adapter = arrayAdapter;
        this.itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                onItemSelectedListener.onItemSelected(adapterView, view, i, j);
                SpinnerItem.this.selectedPosition = codeProvider.getValue();
            }

            public final void onNothingSelected(AdapterView<?> adapterView) {
                onItemSelectedListener.onNothingSelected(adapterView);
                SpinnerItem.this.selectedPosition = codeProvider.getValue();
            }
        };
    }

    @Override // com.talrerel.osmose.android.forms.items.FormItem
    public final void refresh() {
        this.selectedPosition = this.valueSource.getValue();
    }

    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (obj == null || obj.getClass() != SpinnerItem.class) {
            return false;
        }
        SpinnerItem spinnerItem = (SpinnerItem) obj;
        if (!this.label.equals(spinnerItem.label)) {
            return false;
        }
        // The source is compared by identity. The wrapper listener is a fresh anonymous instance
        // per item with identity equals, so two separate items compare unequal even with the same
        // label and source.
        if (this.valueSource != spinnerItem.valueSource) {
            return false;
        }
        if (this.itemSelectedListener == null) {
            if (spinnerItem.itemSelectedListener != null) {
                return false;
            }
        } else if (!this.itemSelectedListener.equals(spinnerItem.itemSelectedListener)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Folds the base hash, label, source and listener with the factor 31, matching the fields
        // that equals checks.
        return (((((super.hashCode() * 31) + this.label.hashCode()) * 31) + this.valueSource.hashCode()) * 31) + (this.itemSelectedListener != null ? this.itemSelectedListener.hashCode() : 0);
    }
}
