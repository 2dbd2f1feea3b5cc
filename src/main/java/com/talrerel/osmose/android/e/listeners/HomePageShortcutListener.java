/*
 * Single-method callback that is handed a chosen home page shortcut.
 */
package com.talrerel.osmose.android.e.listeners;

import com.talrerel.osmose.core.model.objects.server.HomePageShortcut;

public interface HomePageShortcutListener {

  void onShortcutSelected(HomePageShortcut shortcut);
}
