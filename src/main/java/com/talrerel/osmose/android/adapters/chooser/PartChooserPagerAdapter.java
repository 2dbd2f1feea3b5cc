/*
 * Serves the part chooser's tabs as fragments in a ViewPager, one per entry in partTypes.
 * Fragments are kept in a cache keyed by an item id derived from the tab type, so getItem returns
 * the same fragment for a tab. instantiateItem records fragments the FragmentManager restores, and
 * getItemPosition drops fragments whose tab is gone.
 */
package com.talrerel.osmose.android.adapters.chooser;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.talrerel.osmose.android.activities.partchooser.types.AccessoriesChooser;
import com.talrerel.osmose.android.activities.partchooser.types.ChooserPage;
import com.talrerel.osmose.android.activities.partchooser.types.ShadesChooser;
import com.talrerel.osmose.android.activities.partchooser.types.ThemesChooser;
import com.talrerel.osmose.android.presentation.partchooser.PartChooserView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PartChooserPagerAdapter extends FragmentPagerAdapter {

  public final FragmentManager fragmentManager;
  /**
   * Callers edit this list directly. The pager sees the change after notifyDataSetChanged, which
   * asks getItemPosition about each live fragment.
   */
  public final List<PartChooserView.Tab> partTypes = new ArrayList<>();
  private final HashMap<Long, Fragment> fragmentCache = new HashMap<>();

  public PartChooserPagerAdapter(FragmentManager fragmentManager) {
    super(fragmentManager);
    this.fragmentManager = fragmentManager;
  }

  public final int positionOf(PartChooserView.Tab type) {
    // Returns -1 when the tab is not in the list, and the first match when a tab is listed twice.
    return partTypes.indexOf(type);
  }

  @Override
  public final int getCount() {
    return partTypes.size();
  }

  @Override
  public final Object instantiateItem(ViewGroup container, int position) {
    // The superclass may return a fragment the FragmentManager already holds under this item id
    // instead of calling getItem. Caching it here keeps getItem from building a second one.
    final Fragment fragment = (Fragment) super.instantiateItem(container, position);
    if (!fragmentCache.containsKey(getItemId(position))) {
      fragmentCache.put(getItemId(position), fragment);
    }
    return fragment;
  }

  @Override
  public final void destroyItem(ViewGroup container, int position, Object object) {
    // The fragment stays in fragmentCache, which only getItemPosition evicts from.
    super.destroyItem(container, position, object);
  }

  @Override
  public final int getItemPosition(Object object) {
    final Fragment fragment = (Fragment) object;
    // Calling getItem(i) here creates and caches a fragment for any tab that has none yet.
    for (int i = 0; i < getCount(); i++) {
      if (getItem(i).equals(fragment)) {
        return i;
      }
    }
    for (Map.Entry<Long, Fragment> entry : fragmentCache.entrySet()) {
      if (entry.getValue().equals(fragment)) {
        fragmentCache.remove(entry.getKey());
        break;
      }
    }
    // The fragment is no longer part of the adapter.
    return -2;
  }

  @Override
  public final Fragment getItem(int position) {
    final long key = getItemId(position);
    // A cached fragment wins, so a tab keeps its fragment until getItemPosition(Object) evicts it.
    if (fragmentCache.get(key) != null) {
      return fragmentCache.get(key);
    }
    final ChooserPage fragment;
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
        throw new IllegalArgumentException("Unknow part chooser type !");
    }
    fragmentCache.put(key, fragment);
    return fragment;
  }

  /** Item id derived from the tab type. */
  @Override
  public final long getItemId(int position) {
    // The id is 31 times the ordinal, so ordinal 2 gives 62. Distinct tab types get distinct ids,
    // so a fragment follows its tab when the list is reordered, and a tab listed twice shares one
    // id and one fragment.
    return 31 * partTypes.get(position).ordinal();
  }
}
