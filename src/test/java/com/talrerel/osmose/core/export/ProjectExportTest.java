/*
 * Exports a small project with one configuration to JSON, parses it back and checks the fields.
 * The check covers the export version, an escaped name, cleared ids, the default environment, the
 * furniture id and the placement vectors. The test runs as plain JUnit with only the test model
 * installed.
 */
package com.talrerel.osmose.core.export;

import static org.junit.Assert.assertEquals;

import com.talrerel.osmose.core.export.project.ProjectExporter;
import com.talrerel.osmose.core.json.JsonNode;
import com.talrerel.osmose.core.json.JsonParser;
import com.talrerel.osmose.core.model.TestModel;
import com.talrerel.osmose.core.model.data.Placement;
import com.talrerel.osmose.core.model.data.Rgba;
import com.talrerel.osmose.core.model.data.Vector32;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import java.util.Date;
import java.util.List;

import org.junit.Test;

public class ProjectExportTest {

  @Test
  public void exportsAProjectToJsonAndReadsItBack() {
    TestModel.install();
    final Project project = new Project();
    project.setId(42);
    // The embedded quotes check that the name is escaped and unescaped intact.
    project.setName("Kitchen \"A\"");
    final Configuration configuration = new Configuration(5, new Date());
    configuration.setFurniture(TestModel.furniture(10, "Desk", "100", "5"));
    configuration.setTransformations(
        new Placement(new Vector32(1f, 2f, 3f), new Rgba(0f, 0.5f, 0f, 0.75f)));
    project.addConfiguration(configuration);

    final JsonNode root = JsonParser.parse(ProjectExporter.export(project));

    assertEquals(Integer.valueOf(1), root.getInteger("project_export_version"));
    final JsonNode read = root.getFirstChild("project");
    assertEquals("Kitchen \"A\"", read.getString("name"));
    // The export writes -1 instead of the project's id 42.
    assertEquals(Long.valueOf(-1), read.getLong("id"));
    // A project whose environment was never set exports its type as none.
    assertEquals("none", read.getFirstChild("environment").getString("environment_type"));
    final List<JsonNode> configurations = read.getFirstChild("configurations").asArray();
    assertEquals(1, configurations.size());
    assertEquals(Long.valueOf(10), configurations.get(0).getLong("furniture_id"));
    final JsonNode transformations = configurations.get(0).getFirstChild("furniture_transformations");
    assertEquals(Float.valueOf(3f), transformations.getFirstChild("position").asArray().get(2).asFloat());
    // Index 3 is the fourth rotation value, the 0.75 given above.
    assertEquals(Float.valueOf(0.75f), transformations.getFirstChild("rotation").asArray().get(3).asFloat());
    // the exported copy lost its ids, the project itself kept them
    assertEquals(42, project.id());
  }
}
