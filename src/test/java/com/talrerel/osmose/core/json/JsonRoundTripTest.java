/*
 * Checks that JSON written by JsonWriter parses back through JsonParser with its values intact,
 * and that JsonConfigurationStorage finds configurations by id in a parsed project export.
 */
package com.talrerel.osmose.core.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrerel.osmose.core.db.DataRow;
import com.talrerel.osmose.core.io.json.storage.project.export.ProjectExportProvider;
import com.talrerel.osmose.core.json.storage.JsonConfigurationStorage;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class JsonRoundTripTest {

  @Test
  public void writtenJsonParsesBackWithEscapesNullsAndArrays() {
    final JsonWriter writer = new JsonWriter();
    // The value mixes a quote, a comma, a colon and a backslash, so escaping must survive the
    // round trip.
    writer.putString("name", "Desk \"Oak\", 2:1 \\ big");
    writer.putString("missing", null);
    writer.putLong("id", 7L);
    writer.putFloatArray("position", Arrays.asList(1.5f, -2f, 0f));
    // Each element is written through the lambda as an object with a single v field, and the empty
    // list must leave no child that findChild can see.
    writer.putArray("empty", Collections.<Long>emptyList(), (w, v) -> w.putLong("v", v));
    writer.putArray("items", Arrays.asList(1L, 2L), (w, v) -> w.putLong("v", v));
    final JsonNode root = JsonParser.parse(writer.build());

    assertEquals("Desk \"Oak\", 2:1 \\ big", root.getString("name"));
    assertNull(root.getString("missing"));
    assertEquals(Long.valueOf(7), root.getLong("id"));
    // Index 1 of the position array is the second float, -2.
    assertEquals(Float.valueOf(-2f), root.getFirstChild("position").asArray().get(1).asFloat());
    assertFalse(root.findChild("empty").isPresent());
    assertEquals(Long.valueOf(2), root.getFirstChild("items").asArray().get(1).getLong("v"));
  }

  @Test
  public void importedConfigurationsAreFoundInAnyProjectAndMissingOnesGiveNoRow() {
    final String configuration = "{'id':%d,'furniture_id':%d,'date':'2020-01-01',"
        + "'furniture_transformations':{'position':[0,0,0],'rotation':[0,0,0,1]}}";
    // The export repeats the project key, and configuration 6 with furniture 200 sits only under
    // the second one, so finding it shows later projects are searched too. Single quotes are
    // swapped for double quotes before parsing.
    final JsonNode export = JsonParser.parse(("{'project_export_version':1,"
        + "'project':{'id':1,'environment':{'room':{'id':9}},'configurations':[" + String.format(configuration, 5, 100) + "]},"
        + "'project':{'id':2,'environment':{'room':{'id':9}},'configurations':[" + String.format(configuration, 6, 200) + "]}}")
        .replace('\'', '"'));
    final JsonConfigurationStorage storage = new JsonConfigurationStorage(new ProjectExportProvider(export));

    final DataRow second = storage.find(6L);
    assertTrue(second.moveToNext());
    // Column 1 of the returned row holds the furniture id, 200 for configuration 6.
    assertEquals(200L, second.getLong(1));
    assertFalse(storage.find(7L).moveToNext());
  }
}
