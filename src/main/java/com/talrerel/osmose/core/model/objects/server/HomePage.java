/*
 * A home slide of type HOMEPAGE with a name and a growable, ordered list of shortcuts, filed under
 * the key homepage with its id.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.home_slides.HomeSlideType;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;

public class HomePage extends HomeSlide {

  private final String name;

  /**
   * Starts empty and grows through addShortcut or the live list returned by getShortcuts, keeping
   * insertion order.
   */
  private final List<HomePageShortcut> shortcuts;

  public HomePage(long id, long position, String name) {
    super(id, position);

    this.name = name;
    this.shortcuts = Lists.newArrayList();
  }

  @Override
  public HomeSlideType getType() {
    return HomeSlideType.HOMEPAGE;
  }

  @Override
  public Pair<String, Long> getFileableInfo() {
    return new Pair<>("homepage", this.id());
  }

  public List<HomePageShortcut> getShortcuts() {
    return shortcuts;
  }

  public void addShortcut(HomePageShortcut shortcut) {
    shortcuts.add(shortcut);
  }

  public String name() {
    return name;
  }

}
