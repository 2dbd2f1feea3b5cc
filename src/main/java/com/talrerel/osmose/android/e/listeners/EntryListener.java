package com.talrerel.osmose.android.e.listeners;

/**
 * Callback for an edited text entry at a given list position.
 */
public interface EntryListener {

  /** Called when an entry changed. */
  void onEntryChanged(String item, int position);
}
