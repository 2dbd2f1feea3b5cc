package com.talrerel.osmose.android.adapters.chooser;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.talrerel.osmose.android.activities.partchooser.types.AccessoriesChooser;
import com.talrerel.osmose.android.activities.furniture.configurator.partchooser.types.ChooserFragment;
import com.talrerel.osmose.android.activities.partchooser.types.ShadesChooser;
import com.talrerel.osmose.android.activities.partchooser.types.ThemesChooser;
import com.talrerel.osmose.android.presentation.partchooser.PartChooserView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pager over the chooser tabs; each tab's fragment is cached under its item id so repeated lookups
 * return the same instance.
 */
public final class PartChooserPagerAdapter extends n {

  public final k fragmentManager;
  public final List<PartChooserView.Tab> partTypes = new ArrayList<>();
  private final HashMap<Long, Fragment> fragmentCache = new HashMap<>();

  public PartChooserPagerAdapter(k fragmentManager) {
    super(fragmentManager);
    this.fragmentManager = fragmentManager;
  }

  public final int positionOf(PartChooserView.Tab type) {
    return partTypes.indexOf(type);
  }

  @Override
  public final int b() {
    return partTypes.size();
  }

  @Override
  public final Object a(ViewGroup container, int position) {
    final Fragment fragment = (Fragment) super.a(container, position);
    // Only the first fragment seen for an id is kept, so a later instance never replaces the
    // cached one.
    if (!fragmentCache.containsKey(b(position))) {
      fragmentCache.put(b(position), fragment);
    }
    return fragment;
  }

  @Override
  public final void a(ViewGroup container, int position, Object object) {
    super.a(container, position, object);
  }

  @Override
  public final int b(Object object) {
    final Fragment fragment = (Fragment) object;
    // Calling a(i) here creates and caches a fragment for any tab that has none yet.
    for (int i = 0; i < b(); i++) {
      if (a(i).equals(fragment)) {
        return i;
      }
    }
    for (Map.Entry<Long, Fragment> entry : fragmentCache.entrySet()) {
      if (entry.getValue().equals(fragment)) {
        // Removing during iteration is allowed only because the loop breaks right after.
        fragmentCache.remove(entry.getKey());
        break;
      }
    }
    // The fragment is no longer part of the adapter.
    return -2;
  }

  @Override
  public final Fragment a(int position) {
    final long key = b(position);
    // A cached fragment wins, so a tab keeps its fragment until b(Object) evicts it.
    if (fragmentCache.get(key) != null) {
      return fragmentCache.get(key);
    }
    final ChooserFragment fragment;
    switch (partTypes.get(position)) {
      case ACCESSORIES:
        fragment = AccessoriesChooser.create();
        break;
      case SHADES:
        fragment = ShadesChooser.create();
        break;
      case THEMES:
        fragment = ThemesChooser.create();
        break;
      default:
        // Any tab type outside the three handled ones fails here instead of producing a blank
        // page.
        throw new IllegalArgumentException("Unknow part chooser type !");
    }
    fragmentCache.put(key, fragment);
    return fragment;
  }

  /** Item id derived from the tab type. */
  @Override
  public final long b(int position) {
    // The id depends only on the tab type, so two equal tabs share one id and one cached fragment.
    return 31 * partTypes.get(position).hashCode();
  }
}
