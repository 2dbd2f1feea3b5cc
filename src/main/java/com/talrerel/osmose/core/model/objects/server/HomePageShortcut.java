/*
 * Describes one shortcut tile on a home page: its kind, titles, photo style, owning home page and
 * a target given as a numeric id or a text reference. Values arrive through a mutable temp-data
 * holder copied by the constructor. The photo is attached later through setPhoto, and the shortcut
 * is filed under the key shortcut with its id. No equals or hashCode is declared, so instances
 * compare by identity.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.io.Serializable;

public class HomePageShortcut implements
  PhotoableSingle,
  Serializable
{
  static public enum ShortcutType {
    AR, CATEGORY, EXTERNAL_CATEGORY, FURNITURE, NEXT_PAGE,
    QR_CODES, WHITEPAGE
  }

  static public final class HomepageShortcutTempData {
    public long id;
    public int homepageId;
    public ShortcutType shortcutType;
    public String title;
    public String subtitle;
    public PhotoStyle photoStyle;
    public long categoryId;
    public String itemRef;
  }

  /**
   * Absent until setPhoto is called, so callers must handle a shortcut with no photo.
   */
  private Optional<Photo> photo = Optional.absent();
  private final int homepageId;
  private final ShortcutType shortcutType;
  private final long id;
  private final String title;
  private final String subtitle;
  private final PhotoStyle photoStyle;
  private final long categoryId;
  private final String itemRef;

  public HomePageShortcut(HomepageShortcutTempData data) {
    this.id = data.id;
    this.homepageId = data.homepageId;
    this.shortcutType = data.shortcutType;
    this.title = data.title;
    this.subtitle = data.subtitle;
    this.photoStyle = data.photoStyle;
    this.categoryId = data.categoryId;
    this.itemRef = data.itemRef;
  }

  public long getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public ShortcutType type() {
    return shortcutType;
  }

  @Override
  public Optional<Photo> photo() {
    return photo;
  }

  @Override
  public void setPhoto(Optional<Photo> photo) {
    this.photo = photo;
  }

  @Override
  public Pair<String, Long> getFileableInfo() {
    return new Pair<>("shortcut", this.getId());
  }

  public PhotoStyle getPhotoStyle() {
    return photoStyle;
  }

  /**
   * Returns the categoryId copied from the temp data; this class ties it to no particular
   * ShortcutType.
   */
  public long targetId() {
    return categoryId;
  }

  public String targetReference() {
    return itemRef;
  }

  public int getHomepageId() {
    return homepageId;
  }

}
