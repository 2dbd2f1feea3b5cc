/*
 * Backs a view pager of home slides. setSlides merges the incoming list into the kept one and
 * sorts it. getItem builds or reuses one fragment per slide under the key from getItemId, and
 * getItemPosition keeps fragments whose slide is still present and drops the others. Home pages
 * get a HomePageFragment and trends an InteractivePhotoFragment, each with its slide as a
 * serializable argument. Every change calls notifyDataSetChanged, which makes the pager ask
 * getItemPosition about its fragments again.
 */
package com.talrerel.osmose.android.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.activities.home.HomePageFragment;
import com.talrerel.osmose.android.activities.home.InteractivePhotoFragment;
import com.talrerel.osmose.core.model.objects.server.HomePage;
import com.talrerel.osmose.core.model.objects.server.HomeSlide;
import com.talrerel.osmose.core.model.objects.server.Trend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class HomeSlidesPagerAdapter extends FragmentPagerAdapter {

  /**
   * Fragments are cached by item id rather than position, so reordering slides reuses the same
   * fragment.
   */
  private final HashMap<Long, Fragment> fragments = new HashMap();
  /**
   * setSlides keeps this list sorted by HomeSlide's natural order. The positions used in getItem,
   * getItemId and getPageWidth all refer to it.
   */
  private final List<HomeSlide> slides = new ArrayList();
  /**
   * 1.0 means every page is full width; see getPageWidth.
   */
  private float scale = 1.0F;

  public HomeSlidesPagerAdapter(FragmentManager fragmentManager) {
    super(fragmentManager);
  }

  /**
   * The value becomes the width of every slide except home pages. Notifying makes the pager read
   * the widths again.
   */
  public final void setScale(float padding) {
    scale = padding;
    notifyDataSetChanged();
  }

  /**
   * Slides are merged instead of replaced: slides no longer present are removed, new ones
   * appended, and then all are re-sorted. This keeps existing instances and their cached
   * fragments. Duplicates in the input are added only once.
   */
  public final void setSlides(List<HomeSlide> slides) {
    // Iterating backwards lets remove(i) run without skipping the next element.
    for (int i = this.slides.size() - 1; i >= 0; --i) {
      // indexOf relies on HomeSlide.equals. An equal incoming slide therefore counts as present,
      // and the kept instance stays instead of being replaced by the new one.
      if (slides.indexOf(this.slides.get(i)) < 0) {
        this.slides.remove(i);
      }
    }

    Iterator iterator = slides.iterator();
    while (iterator.hasNext()) {
      HomeSlide slide = (HomeSlide) iterator.next();
      if (this.slides.indexOf(slide) < 0) {
        this.slides.add(slide);
      }
    }

    // Sorting after the merge moves appended slides into their ordered place. An empty input
    // empties the list.
    Collections.sort(this.slides);
    this.notifyDataSetChanged();
  }

  public final HomeSlide getSlide(int position) {
    return slides.get(position);
  }

  public final int indexOfSlide(HomeSlide slide) {
    return this.slides.indexOf(slide);
  }

  /**
   * Returns the cached fragment when one exists; otherwise it builds one for the slide type and
   * caches it. An unknown type throws.
   */
  @Override
  public final Fragment getItem(int position) {
    long itemId = this.getItemId(position);
    if (this.fragments.get(itemId) != null) {
      return this.fragments.get(itemId);
    } else {
      HomeSlide slide = slides.get(position);
      BaseFragment fragment;
      switch (slide.getType()) {
        case HOMEPAGE:
          {
            // The casts rely on the HOMEPAGE type always belonging to a HomePage that is also
            // Serializable; the TREND branch relies on the same for Trend.
            HomePage page = (HomePage) slide;
            fragment = new HomePageFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("HOMEPAGE_KEY", (Serializable) page);
            // The index is the position when the fragment is first built and is not updated if the
            // slide later moves.
            bundle.putInt("HOMEPAGE_INDEX_KEY", position);
            fragment.setArguments(bundle);
            break;
          }
        case TREND:
          {
            Trend trend = (Trend) slide;
            fragment = new InteractivePhotoFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("INTERACTIVE_PHOTO_KEY", (Serializable) trend);
            fragment.setArguments(bundle);
            break;
          }
        default:
          throw new IllegalArgumentException("Unknow home slide type !");
      }

      fragments.put(itemId, fragment);
      return fragment;
    }
  }

  @Override
  public final long getItemId(int position) {
    // The id mixes slide id and type, so a home page and a trend with equal ids get different
    // keys. Example: id 5 and type hash 100 give (5 + 100) * 31 = 3255.
    return (long) ((this.slides.get(position)).id() + this.slides.get(position).getType().name().hashCode()) * 31L;
  }

  /**
   * A fragment still matched by a current slide keeps its index. Otherwise its cache entry is
   * dropped and -2 (POSITION_NONE) tells the pager to destroy it. The loop calls getItem, which
   * may create and cache fragments for every slide.
   */
  @Override
  public final int getItemPosition(Object object) {
    Fragment fragment = (Fragment) object;

    int i;
    for (i = 0; i < this.getCount(); ++i) {
      if (this.getItem(i).equals(fragment)) {
        return i;
      }
    }

    // Only the first matching entry is removed. The break also stops the loop from advancing the
    // iterator after the map has been changed.
    Iterator iterator = this.fragments.entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      if (entry.getValue().equals(fragment)) {
        this.fragments.remove(entry.getKey());
        break;
      }
    }

    return -2;
  }

  @Override
  public final int getCount() {
    return this.slides.size();
  }

  @Override
  public final float getPageWidth(int position) {
    // At scale 1 every page is full width; otherwise only home pages stay full width and other
    // slides use the scale.
    if (Float.compare(1.0F, this.scale) == 0) {
      return this.scale;
    } else {
      // Example: with scale 0.8, a HomePage gets 1.0 and a Trend gets 0.8. The check compares
      // exact classes, so a subclass of HomePage would get the scale.
      return this.slides.get(position).getClass().equals(HomePage.class) ? 1.0F : this.scale;
    }
  }
}
