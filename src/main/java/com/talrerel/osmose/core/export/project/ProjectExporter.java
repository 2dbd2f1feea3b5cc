/*
 * Turns a project into the export JSON text and picks a file name for it. export writes a version
 * number and then the project through ProjectSerializer, which passes one IdCounter down to the
 * configuration serializers.
 */
package com.talrerel.osmose.core.export.project;

import com.talrerel.osmose.core.json.JsonWriter;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.util.FileNames;

public final class ProjectExporter {

  private final Project project;

  private ProjectExporter(final Project project) {
    this.project = project;
  }

  public static String export(final Project project) {
    // Works on a copy, so removeAllIds is not called on the caller's project.
    final Project copy = project.copy();
    copy.removeAllIds();
    final ProjectExporter exporter = new ProjectExporter(copy);
    JsonWriter jsonWriter = new JsonWriter();
    // A new counter for each export makes configuration ids start at 0 every time.
    final IdCounter idCounter = new IdCounter();
    jsonWriter.putInteger("project_export_version", 1);
    jsonWriter.putObject("project", exporter.project, new ProjectSerializer(idCounter));
    return jsonWriter.build();
  }

  public static String fileName(final Project project) {
    // An empty name gives "project.proj"; any other name is sanitized and then gets the ".proj"
    // extension.
    return (project.name().isEmpty() ? "project" : FileNames.sanitizeFileName(project.name()))
        + ".proj";
  }
}
