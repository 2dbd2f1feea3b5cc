/*
 * A category child of type PREDEFINED_PROJECT that carries a reference, an optional photo and an
 * optional project file. The photo and file are attached after construction through setPhoto and
 * setDocument, which accepts only the key project listed by documentKeys. mainPhoto and
 * projectFile resolve the stored URL or document through the file service from Model.files().
 * Sorting uses the catalog's predefined-project order with a zero price.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.category_child.ChildType;
import com.talrerel.osmose.core.model.interfaces.DocumentableWithKeys;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.Pair;

import java.math.BigDecimal;
import java.util.List;

public class PredefinedProject
  extends CategoryChild
  implements DocumentableWithKeys, PhotoableSingle {

  /**
   * The only document key this class accepts; documentKeys returns this shared list itself.
   */
  static final private List<String> FILE_TYPES = Lists.newArrayList(
    "project"
  );

  static public class PredefinedProjectTempData
    extends CategoryChildTempData {

    public String reference;

    @Override
    public void initAsEmpty() {
      // Resets the parent fields first, then sets the reference to an empty string so it is not
      // null after initAsEmpty.
      super.initAsEmpty();
      reference = "";
    }

  }

  private Optional<Photo> photo = Optional.absent();
  private Optional<Document> projectFile = Optional.absent();

  final private String reference;

  public PredefinedProject(PredefinedProjectTempData d) {
    super(ChildType.PREDEFINED_PROJECT, d);
    this.reference = d.reference;
  }

  final public String reference() {
    return reference;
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
    return new Pair<>("predefinedproject", this.id());
  }

  @Override
  public Optional<String> mainPhoto() {
    // Maps the photo's URL to a local path or URL through the file service; with no photo the
    // result is absent.
    if (photo.isPresent()) {
      return Optional.of(
        Model.files().filePathOrUrl(photo.get().url())
      );
    }

    return Optional.absent();
  }

  @Override
  protected SortingOrder sortingOrder(ItemSorting sorting) {
    return sorting.predefinedProjects;
  }

  @Override
  public BigDecimal sortingPrice() {
    return BigDecimal.ZERO;
  }

  final public String projectFile() {
    // Calling this before setDocument has stored a file throws, naming the project id.
    if (!projectFile.isPresent()) {
      throw new IllegalStateException(
        "Predefined project without associated file : "
        + this.id()
      );
    }
    return Model.files().fileNoDownload(projectFile.get());
  }

  @Override
  public List<String> documentKeys() {
    return FILE_TYPES;
  }

  @Override
  public void setDocument(String k, Optional<Document> opt) {
    // Any key but project is rejected; an absent value clears the stored file.
    if (!k.equals("project")) {
      throw new IllegalArgumentException("Unsupported file type : " + k);
    }
    this.projectFile = opt;
  }

}
