/*
 * Form row for a single-line or multi-line text field that mirrors a string from a Labeled source.
 * text is read at construction, re-read after each commit once the caller's TextCommitListener has
 * run, and re-read again by refresh. Equality covers the label, the source's identity and the
 * wrapped listener.
 */
package com.talrerel.osmose.android.forms.items;

import static com.talrerel.osmose.core.util.CommonUtils.combineHash;

import com.talrerel.osmose.android.util.Labeled;
import com.talrerel.osmose.android.util.views.TalrerelEditText;

public class EditTextItem extends FormItem {
    public final String label;
    public final boolean multiline;
    public final TalrerelEditText.TextCommitListener textChangeListener;
    private final Labeled textSource;
    public String text;

    public EditTextItem(int position, String label, boolean multiline, Labeled labeled, final TalrerelEditText.TextCommitListener textCommitListener) {
        super(FormItem.FormItemType.EDIT_TEXT, position);
        this.textSource = labeled;
        this.text = labeled.getLabel();
        this.label = label;
        this.multiline = multiline;
        // The caller's listener must run before the re-read so that the committed text is in the
        // source when text is refreshed. A new lambda is made per item and lambdas keep identity
        // equals, so the textChangeListener check in equals matches an item only against itself.
        this.textChangeListener = committedText -> {
            textCommitListener.onTextCommitted(committedText);
            this.text = labeled.getLabel();
        };
    }

    @Override // com.talrerel.osmose.android.forms.items.FormItem
    public final void refresh() {
        this.text = this.textSource.getLabel();
    }

    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (obj == null || obj.getClass() != EditTextItem.class) {
            return false;
        }
        EditTextItem editTextItem = (EditTextItem) obj;
        if (!this.label.equals(editTextItem.label)) {
            return false;
        }
        if (this.textSource != editTextItem.textSource) {
            return false;
        }
        if (this.textChangeListener == null) {
            if (editTextItem.textChangeListener != null) {
                return false;
            }
        } else if (!this.textChangeListener.equals(editTextItem.textChangeListener)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return combineHash(combineHash(combineHash(super.hashCode(), this.label), this.textSource), this.textChangeListener);
    }
}
