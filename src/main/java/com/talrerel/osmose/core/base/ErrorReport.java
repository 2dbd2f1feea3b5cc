/*
 * Collects diagnostic text about a throwable into a Report and hands it to the configurator
 * options for logging. Callers create an instance with silent or displayed, chain the add methods,
 * and then call handle on the Report. The add methods format catalogs, categories, configurations,
 * furniture, parts, notes and projects into lines, each kind in its own list of a shared
 * ReportData. Each list stays null until the first line of its kind is added. Adding a
 * configuration also records its furniture, and adding furniture also records that furniture's
 * catalog.
 */
package com.talrerel.osmose.core.base;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Shade;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ErrorReport {

  public final Report report;

  private ErrorReport(ReportMode mode, Throwable exception) {
    report = new Report(mode, exception);
  }

  /**
   * The mode is only stored on the Report, and handle does not branch on it.
   */
  public static ErrorReport silent(Throwable exception) {
    return new ErrorReport(ReportMode.SILENT, exception);
  }

  public static ErrorReport displayed(Throwable exception) {
    return new ErrorReport(ReportMode.DISPLAYED, exception);
  }

  public final Report getReport() {
    return report;
  }

  /**
   * This only skips the reportError call in handle; the stack trace is still printed while rethrow
   * is set.
   */
  public final ErrorReport disableLogging() {
    report.logEnabled = false;
    return this;
  }

  public final ErrorReport setSubject(String subject) {
    report.subject = subject;
    return this;
  }

  /**
   * @param catalog Catalog to append to error log.
   * @return Same instance, without modification, if {@code catalog} is {@code null}.
   */
  public final ErrorReport addCatalog(Catalog catalog) {
    if (catalog != null) {
      if (report.data.catalogs == null) {
        report.data.catalogs = Lists.newArrayList();
      }
      // For example, a catalog named "Cuisine" with id 12 and company 3 becomes "Cuisine ( id:12,
      // entreprise:3)".
      final String reportLine =
          new StringBuilder(catalog.getName())
              .append(" ( id:")
              .append(catalog.getId())
              .append(", entreprise:")
              .append(catalog.getCompanyId())
              .append(")")
              .toString();
      report.data.catalogs.add(reportLine);
    }
    return this;
  }

  /**
   * @param optionalCategory Category to append to error log.
   * @return Same instance, without modification, if {@code optionalCategory} is absent.
   */
  public final ErrorReport addCategory(Optional<Category> optionalCategory) {
    if (optionalCategory.isPresent()) {
      if (report.data.categories == null) {
        report.data.categories = Lists.newArrayList();
      }
      // Builds "name (id)" for the present category, for example "Portes (5)".
      final StringBuilder catLine = new StringBuilder(20);
      if (optionalCategory.isPresent()) {
        catLine.append(optionalCategory.get().getName());
        catLine.append(" (");
        catLine.append(optionalCategory.get().id());
        catLine.append(")");
      } else {
        catLine.append("Racine (-1)");
      }
      report.data.categories.add(catLine.toString());
    }
    return this;
  }

  /**
   * @param configuration Configuration to append to error log.
   * @return Same instance, without modification, if {@code configuration} is {@code null}.
   */
  public final ErrorReport addConfiguration(Configuration configuration) {
    if (configuration != null) {
      if (report.data.configurations == null) {
        report.data.configurations = Lists.newArrayList();
      }
      // Numbering continues from the stored count. After two earlier calls the count is 2, so this
      // configuration is written under "--- Configuration 3 ---".
      appendConfigurations(
          report.data.configurations,
          Lists.newArrayList(configuration),
          report.data.configurationCount);
      // appendConfigurations only increments its own copy of the count, so the stored counter has
      // to be advanced here.
      report.data.configurationCount++;
      // Also records the configuration's furniture and, through addFurniture, its catalog. A
      // configuration without furniture passes null, and the chain stops there.
      return addFurniture(configuration.furniture());
    }
    return this;
  }

  /**
   * @param furniture Furniture to append to error log.
   * @return Same instance, without modification, if {@code furniture} is {@code null}.
   */
  public final ErrorReport addFurniture(Furniture furniture) {
    if (furniture != null) {
      if (report.data.furnitures == null) {
        report.data.furnitures = Lists.newArrayList();
      }
      final String reportLine =
          new StringBuilder(furniture.name())
              .append(" (")
              .append(furniture.id())
              .append(")")
              .toString();
      report.data.furnitures.add(reportLine);
      // Each furniture added also adds its catalog line, so adding the same furniture twice
      // duplicates both lines.
      return addCatalog(furniture.catalog());
    }
    return this;
  }

  /**
   * @param parts Parts to append to error log.
   * @return Same instance, without modification, if {@code parts} is {@code null}.
   */
  public final ErrorReport addParts(List<FurniturePart> parts) {
    // The maps are keyed by each part's relationship, so a later part with an equal relationship
    // replaces an earlier one of the same kind.
    final Map<PartInstance, Accessory> accessories = new HashMap<>();
    final Map<PartInstance, Shade> shades = new HashMap<>();

    if (parts != null) {
      for (final FurniturePart item : parts) {
        // The match is on the exact runtime class: subclasses of Accessory or Shade, and any other
        // FurniturePart, are skipped.
        if (item.getClass().equals(Accessory.class)) {
          final Accessory accessory = (Accessory) item;
          accessories.put(accessory.relationship(), accessory);
        } else if (item.getClass().equals(Shade.class)) {
          final Shade shade = (Shade) item;
          shades.put(shade.relationship(), shade);
        }
      }
    }
    // A section list is created only when there is at least one part of that kind, so a null or
    // empty parts list changes nothing.
    if (!accessories.isEmpty()) {
      if (report.data.accessories == null) {
        report.data.accessories = Lists.newArrayList();
      }
      appendAccessories(report.data.accessories, accessories);
    }
    if (!shades.isEmpty()) {
      if (report.data.shades == null) {
        report.data.shades = Lists.newArrayList();
      }
      appendShades(report.data.shades, shades);
    }
    return this;
  }

  /**
   * @param note String to append to error log.
   * @return Same instance, without modification, if {@code note} is {@code null}.
   */
  public final ErrorReport addNote(String note) {
    if (note != null) {
      if (report.data.notes == null) {
        report.data.notes = Lists.newArrayList();
      }
      report.data.notes.add(note);
    }
    return this;
  }

  /**
   * Writes the project in the same layout as appendProjects, including its captures and
   * configurations.
   */
  public final ErrorReport addProject(Project project) {
    if (project != null) {
      if (report.data.projects == null) {
        report.data.projects = Lists.newArrayList();
      }
      appendProjects(report.data.projects, Lists.newArrayList(project));
    }
    return this;
  }

  /**
   * Adds the project and the selected configuration of {@code projectState} to the report.
   *
   * @param projectState State whose project and configuration are appended.
   * @return Same instance, without modification, if {@code projectState} is {@code null}.
   */
  public final ErrorReport addRecap(ProjectState projectState) {
    if (projectState == null) {
      return this;
    }
    // When there is no selected or single configuration, orNull gives null, and addConfiguration
    // then adds nothing.
    return addProject(projectState.project)
        .addConfiguration(projectState.selectedOrSingleConfiguration().orNull());
  }

  public enum ReportMode {
    SILENT,
    DISPLAYED
  }

  /**
   * For each non-null project, writes a blank line and an ID header, then a captures section and
   * then a configurations section. Each section is replaced by a "none" line when its list is
   * empty.
   */
  private static void appendProjects(List<String> buffer, List<Project> projects) {
    if (projects == null || projects.isEmpty()) {
      return;
    }
    for (final Project project : projects) {
      if (project == null) {
        continue;
      }
      buffer.add("");
      buffer.add("Projet (ID : " + project.id() + ")");
      if (project.environment().userCaptures().isEmpty()) {
        buffer.add("");
        buffer.add("-- Pas de captures de la pièce --");
      } else {
        buffer.add("");
        buffer.add("-- Captures de la pièce --");
        appendCaptures(buffer, project.environment().userCaptures().all());
      }
      if (project.basicConfigurations().isEmpty()) {
        buffer.add("");
        buffer.add("-- Pas de configuration --");
      } else {
        buffer.add("");
        buffer.add("-- Configurations --");
        // Passing 0 numbers each project's configurations from 1, independent of the count kept
        // for addConfiguration.
        appendConfigurations(buffer, project.basicConfigurations(), 0);
      }
    }
  }

  private static void appendAccessories(
      List<String> buffer, Map<PartInstance, Accessory> accessories) {
    if (accessories == null || accessories.isEmpty()) {
      return;
    }
    // HashMap iteration order is unspecified, so the order of the lines can differ between runs.
    for (final java.util.Map.Entry<PartInstance, Accessory> entry : accessories.entrySet()) {
      final Accessory accessory = entry.getValue();
      final PartInstance relationship = entry.getKey();
      // Builds, for example, "Poignée (7) sur <anchor target> (parent : 4)". An entry whose
      // accessory and relationship are both null still adds an empty line.
      final StringBuilder line = new StringBuilder(30);
      if (accessory != null) {
        line.append(accessory.name());
        line.append(" (");
        line.append(accessory.id());
        line.append(")");
      }
      if (relationship != null) {
        line.append(" sur ");
        line.append(relationship.location().firstTargetAsAnchor().targetFor3D());
        line.append(" (parent : ");
        line.append(relationship.location().parentId);
        line.append(")");
      }
      buffer.add(line.toString());
    }
  }

  /**
   * configurationCount is a copy. Each non-null configuration increments it before its header is
   * written, so the first one gets number configurationCount + 1.
   */
  private static void appendConfigurations(
      List<String> buffer, Collection<Configuration> configurations, int configurationCount) {
    if (configurations == null || configurations.isEmpty()) {
      return;
    }
    for (final Configuration configuration : configurations) {
      // Null entries are skipped and do not use up a number.
      if (configuration == null) {
        continue;
      }
      configurationCount++;
      buffer.add("--- Configuration " + configurationCount + " ---");
      buffer.add("");
      final StringBuilder furnitureLine = new StringBuilder("");
      if (configuration.furniture() == null) {
        furnitureLine.append("Pas de meuble");
      } else {
        furnitureLine.append("Meuble : ");
        furnitureLine.append(configuration.furniture().name());
        furnitureLine.append(" (");
        furnitureLine.append(configuration.furniture().id());
        furnitureLine.append(")");
      }
      buffer.add(furnitureLine.toString());
      buffer.add("");
      buffer.add("ACCESSOIRES");
      // The accessories and shades maps of the configuration are written under the ACCESSOIRES and
      // COLORIS headings in the same format as addParts.
      appendAccessories(buffer, configuration.accessories());
      buffer.add("");
      buffer.add("COLORIS");
      appendShades(buffer, configuration.shades());
      buffer.add("");
    }
  }

  private static void appendCaptures(List<String> buffer, Collection<UserCapture> captures) {
    if (captures == null || captures.isEmpty()) {
      return;
    }
    // Captures are numbered from 1, and only non-null captures are counted.
    int i = 0;
    for (final UserCapture capture : captures) {
      if (capture == null) {
        continue;
      }
      i++;
      buffer.add("--- Capture " + i + " ---");
      final StringBuilder line1 = new StringBuilder("");
      // Each capture produces two lines, one for the original photo and one for the corrected
      // photo. A missing photo is written as an explicit "Pas de…" line.
      if (capture.getOriginalPhoto().isPresent()) {
        line1.append("Photo originale : ");
        line1.append(capture.getOriginalPhoto().get());
      } else {
        line1.append("Pas de photo originale");
      }
      buffer.add(line1.toString());
      final StringBuilder line2 = new StringBuilder("");
      if (capture.getPhoto().isPresent()) {
        line2.append("Photo corrigée : ");
        line2.append(capture.getPhoto().get());
      } else {
        line2.append("Pas de photo corrigée");
      }
      buffer.add(line2.toString());
    }
  }

  private static void appendShades(List<String> buffer, Map<PartInstance, Shade> shades) {
    if (shades == null || shades.isEmpty()) {
      return;
    }
    for (final java.util.Map.Entry<PartInstance, Shade> entry : shades.entrySet()) {
      final Shade shade = entry.getValue();
      final PartInstance relationship = entry.getKey();
      // Unlike accessories, no anchor target is written; a line looks like "Chêne (3) parent : 4".
      final StringBuilder line = new StringBuilder(30);
      if (shade != null) {
        line.append(shade.name());
        line.append(" (");
        line.append(shade.id());
        line.append(")");
      }
      if (relationship != null) {
        line.append(" parent : ");
        line.append(relationship.location().parentId);
      }
      buffer.add(line.toString());
    }
  }

  /**
   * Holds every formatted section. A null list means nothing of that kind was added; it is never
   * an empty list.
   */
  public static final class ReportData {
    public List<String> accessories;
    public List<String> catalogs;
    public List<String> categories;
    public List<String> configurations;
    /**
     * Counts only the configurations added through addConfiguration; configurations listed inside
     * projects are not counted.
     */
    public int configurationCount;
    public List<String> furnitures;
    public List<String> notes;
    public List<String> projects;
    public List<String> shades;
  }

  public static final class Report {

    public final Throwable cause;
    public final ReportMode mode;
    private final ReportData data;
    public int maxLength;
    public String subject;
    private boolean logEnabled;
    /**
     * Set to true by default, which makes handle print the stack trace.
     */
    private boolean rethrow;

    private Report(ReportMode mode, Throwable cause) {
      this.data = new ReportData();
      this.mode = mode;
      this.cause = cause;
      logEnabled = true;
      rethrow = true;
      maxLength = 8000;
    }

    /**
     * Static setter; it returns the value just assigned, because the assignment is the returned
     * expression.
     */
    public static boolean setRethrow(Report report, boolean rethrow) {
      return report.rethrow = rethrow;
    }

    /**
     * Does nothing when there is no cause. Otherwise it first passes the cause, data and rethrow
     * flag to reportError, unless logging is disabled, and then prints the stack trace when
     * rethrow is set.
     */
    public final void handle() {
      if (cause != null) {
        if (logEnabled) {
          ConfiguratorController.getOptions().reportError(cause, data, rethrow);
        }
        if (rethrow) {
          cause.printStackTrace();
        }
      }
    }
  }
}
