/*
 * Writes one configuration as JSON. It takes an export id from the shared IdCounter, then writes
 * the creation date and transformation, the furniture and theme ids if furniture is present, and
 * the parametric sizes if any. Last come the accessories and shades, through their own
 * serializers. ProjectSerializer and EnvironmentSerializer pass the same counter in, so every
 * configuration in one export gets its own number.
 */
package com.talrerel.osmose.core.export.project;

import com.talrerel.osmose.core.configuration.DateFormats;
import com.talrerel.osmose.core.function.BiConsumer;
import com.talrerel.osmose.core.json.JsonWriter;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.server.Furniture;

public final class ConfigurationSerializer implements BiConsumer<JsonWriter, Configuration> {

	private final IdCounter idCounter;

	public ConfigurationSerializer(final IdCounter idCounter) {
		this.idCounter = idCounter;
	}

	@Override
	public final void accept(
			final JsonWriter writer,
			final Configuration configuration) {
		// Post-increment writes the current value and then advances it; with count at 0 the first
		// configuration gets 0 and the next gets 1, including the room configuration of the
		// environment.
		writer.putLong("id", this.idCounter.count++);
		writer.putString("date", DateFormats.formatDbDate(configuration.getCreationDate()));
		writer.putObject("furniture_transformations",
				configuration.transformations(),
				new TransformationSerializer());
		// Without furniture, the furniture_id, dressing_theme_id and assembly_theme_id keys are
		// left out; a missing dressing or assembly id is passed as null.
		if (configuration.hasFurniture()) {
			final Furniture furniture = configuration.furniture();
			writer.putLong("furniture_id", furniture.id());
			writer.putLong(
					"dressing_theme_id",
					furniture.getDressingId().orNull());
			writer.putLong(
					"assembly_theme_id",
					furniture.assemblyId().orNull());
		}
		// Both checks must hold; parametric information that is present but not marked parametric
		// writes no param_ keys.
		if (configuration.hasParametricInformation()
				&& configuration.isParametric()) {
			final ParametricInformation parametricInformation =
					configuration.parametricInformation();
			writer.putString("param_type", parametricInformation.type.serverValue());
			writer.putInteger("param_count", parametricInformation.doorPanelCount);
			writer.putInteger("param_door_width", parametricInformation.fixedIndividualDoorWidth);
			writer.putFloat("param_depth", parametricInformation.depth);
			writer.putFloat("param_height", parametricInformation.height);
			writer.putFloat("param_width", parametricInformation.width);
		}
		// Only the map values are written, so the array order follows the iteration order of the
		// accessories map.
		writer.putArray(
				"accessories",
				configuration.accessories().values(),
				new AccessorySerializer()
		);
		writer.putArray(
				"shades",
				configuration.shades().values(),
				new ShadeSerializer()
		);
	}
}
