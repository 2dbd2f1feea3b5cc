/*
 * Writes a project as JSON: its id, last update date and optional name, then every configuration,
 * then the environment. The single IdCounter goes to both child serializers, so configuration ids
 * run on across the two.
 */
package com.talrerel.osmose.core.export.project;

import com.talrerel.osmose.core.configuration.DateFormats;
import com.talrerel.osmose.core.function.BiConsumer;
import com.talrerel.osmose.core.json.JsonWriter;
import com.talrerel.osmose.core.model.objects.runtime.Project;

public final class ProjectSerializer implements BiConsumer<JsonWriter, Project> {

	private final IdCounter idCounter;

	public ProjectSerializer(final IdCounter idCounter) {
		this.idCounter = idCounter;
	}

	@Override
	public final void accept(
			final JsonWriter writer, final Project project) {
		writer.putLong("id", project.id());
		writer.putString("date", DateFormats.formatDbDate(project.getLastUpdateDate()));
		// An empty name leaves out the name key entirely instead of writing an empty string.
		if (!project.name().isEmpty()) {
			writer.putString("name", project.name());
		}
		// Configurations are written before the environment, so with three configurations they get
		// ids 0, 1 and 2, and a room configuration gets 3.
		writer.putArray(
				"configurations",
				project.configurations.values(),
				new ConfigurationSerializer(this.idCounter)
		);
		writer.putObject(
				"environment",
				project.environment(),
				new EnvironmentSerializer(this.idCounter)
		);
	}
}
