package com.talrerel.osmose.android.controllers.chooser;

/**
 * A view of a part chooser (its header and buttons), told by the chooser controller when what it
 * shows changed.
 */
public interface PartChooserViewListener {

  /** The visible tabs and filters changed. */
  void onViewFlagsChanged();

  /** The text of the apply button, with the count of matching parts when known. */
  void setApplyText(String text);

  /** The sections of the chooser were loaded. */
  void onSectionsLoaded();

  /** The chooser's title or state changed. */
  void onViewUpdated();
}
