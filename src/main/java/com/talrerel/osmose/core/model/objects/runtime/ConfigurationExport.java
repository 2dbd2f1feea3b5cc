package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.TypedDataable;
import com.talrerel.osmose.core.model.objects.server.BasePart;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.model.objects.server.TypedData;
import com.talrerel.osmose.core.util.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * This class can generate all the data needed for exporting a {@link Configuration}.
 */
public class ConfigurationExport implements Serializable
{
  /**
   * Prefix of the folder names of accessory children.
   */
  private static final String ACCESSORY_PREFIX = "accessory_";
  /**
   * Prefix of the folder names of shade children.
   */
  private static final String SHADE_PREFIX = "shade_";

  /**
   * Public method for generating data to export.
   * @param configuration the configuration to export.
   * @return data that describes what to export.
   */
  public static List<ExportItem> exportDataFor(final Configuration configuration) {
    return new ConfigurationExport(configuration).exportData();
  }

  private ConfigurationExport(final Configuration configuration) {
    this.configuration = configuration;
  }

  /**
   * The Configuration we want to export.
   */
  private final Configuration configuration;

  /**
   * Generates the list of elements to export.
   * @return all the files to export.
   */
  private List<ExportItem> exportData() {
    // Folder name is the configuration reference, or "noref" when it is empty, suffixed with "_"
    // and the theme name when a theme is set; e.g. "A12" with theme "Oak" gives "A12_Oak".
    final StringBuilder folderBuilder = new StringBuilder(50);
    if (configuration.reference().isEmpty()) {
      folderBuilder.append("noref");
    } else {
      folderBuilder.append(configuration.reference());
    }
    if (configuration.themeInstance().theme().isPresent()) {
      folderBuilder.append("_");
      folderBuilder.append(((Theme) configuration.themeInstance().theme().get()).name());
    }
    // The export root lives under the downloads directory, so every item folder below is nested
    // inside it.
    final String folder = Model.files().externalFileFor(ExternalDirectoryType.DOWNLOADS, folderBuilder.toString());
    final ArrayList<ExportItem> items = Lists.newArrayList();
    // The structure is the root item; -1 is passed as the matching id so the root collects parts
    // whose parent id is -1, and only the root gets the furniture photos.
    generateItems(
      items, 
      configuration.structure().getReference(),
      configuration.structure(),
      Optional.of(-1L), 
      folder, 
      configuration.furniture().photos()
    );
    return items;
  }

  /**
   * Fills the {@link ExportItem} list with an item for a {@link TypedDataable}
   * and its related children. This method calls itself for those children.
   * @param items the {@link List} of {@link ExportItem} to fill.
   * @param reference the reference of the item to add.
   * @param dataable the item to add.
   * @param matchingId id of the parent whose accessories and shades are the children, if any.
   * @param folder the folder where we are.
   * @param photos photos to add.
   */
  private void generateItems(
      final List<ExportItem> items,
      final String reference,
      final TypedDataable dataable,
      final Optional<Long> matchingId,
      final String folder,
      final List<Photo> photos
  ) {
    // Children are gathered before the item is built so that the matching lines for them can be
    // written into this item's text file.
    final List<BasePart> children = Lists.newArrayList();
    if (matchingId.isPresent()) {
      children.addAll(configuration.accessoriesOnParent(matchingId.get()));
      children.addAll(configuration.shadesOnParent(matchingId.get()));
    }

    // Each item is added to the list before its children are visited, so a parent always precedes
    // its descendants in the returned list.
    final ExportItem item = new ExportItem(folder, reference);
    for (final TypedData typedData : dataable.getTypedDatas()) {
      item.files.add(Model.files().file(typedData.document(), false));
    }
    for (final Photo photo : photos) {
      item.photos.add(Model.files().file(photo.asDocument(), false));
    }
    items.add(item);

    for (final BasePart childPart : children) {
      final List<String> targets = childPart.relationship().location().targetsFor3D;
      final String matchingString;
      final Optional<Long> newMatchingId;
      // Only accessories pass their own relationship id on, so accessories can have nested
      // accessories and shades; shades get an absent id and therefore never have children.
      if (childPart.partType().equals(ModelType.accessory)) {
        matchingString = ACCESSORY_PREFIX;
        newMatchingId = Optional.of(childPart.relationship().id());
      } else {
        matchingString = SHADE_PREFIX;
        newMatchingId = Optional.absent();
      }

      // A part with several 3D targets is exported once per target, each in its own subfolder, so
      // the same part can appear several times in the list.
      for (final String target : targets) {
        // The folder name joins prefix and target before sanitising, e.g. "accessory_" + "left
        // door" becomes one safe name; the text file records the safe name next to the raw target.
        final String safeTargetFilename = TextUtils.toSafeFileName(matchingString + target);
        item.addMatchingFor(safeTargetFilename, target);
        // Children get no photos; recursion depth follows the accessory nesting depth of the
        // configuration.
        generateItems(items, childPart.reference(), childPart, newMatchingId, Model.files().file(folder, safeTargetFilename), Collections.<Photo>emptyList());
      }
    }
  }

  
  /**
   * Represents all the data need to write one item (one TXT, one folder for files and one folder for images).
   */
  public static class ExportItem {

    private ExportItem(final String folder, final String reference) {
      this.folder = folder;
      // Images always go into the "_images" subfolder of the item folder, whether or not there are
      // photos; hasPhotos tells whether it is needed.
      photosFolder = folder + "/_images";
      // The double underscore prefix keeps the text file name apart from the child folder names,
      // which start with "accessory_" or "shade_".
      fileName = "__" + TextUtils.toSafeFileName(reference) + ".txt";
      fileContent.append("item_reference : ").append(reference).append('\n');
    }

    /**
     * The folder which we need to generate.
     */
    public final String folder;
    /**
     * The folder which we need to generate for the images.
     */
    public final String photosFolder;
    /**
     * The file name of the text file we want to export.
     */
    public final String fileName;
    /**
     * Files we want to copy into {@link #folder}.
     */
    public final Set<String> files = Sets.newHashSet();
    /**
     * Photo files we want to copy into {@link #photosFolder}.
     */
    public final Set<String> photos = Sets.newHashSet();
    /**
     * The content of the TXT file to write.
     */
    private final StringBuilder fileContent = new StringBuilder(150);

    /**
     * Appends one "safeName -> rawTarget" line per child target, after the reference line written
     * by the constructor.
     */
    private void addMatchingFor(final String safeTarget, final String unsafeTarget) {
      fileContent
      .append(safeTarget)
      .append(" -> ")
      .append(unsafeTarget)
      .append('\n');
    }

    public final String fileContent() {
      return fileContent.toString();
    }

    public final boolean hasPhotos() {
      return !photos.isEmpty();
    }
  }
}
