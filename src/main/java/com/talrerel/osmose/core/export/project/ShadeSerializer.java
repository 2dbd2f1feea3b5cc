/*
 * Writes one shade as JSON: the common furniture-part fields, its material ids as one string, and
 * the opaque and rotated flags from the instance state of the shade's parent.
 */
package com.talrerel.osmose.core.export.project;

import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.json.JsonWriter;

public final class ShadeSerializer extends FurniturePartSerializer<Shade> {
	@Override
	public final void accept(JsonWriter writer, Shade shade) {
		this.writeShade(writer, shade);
	}

	private void writeShade(JsonWriter writer, Shade shade) {
		super.accept(writer, shade);
		// Zone.materialIdsToString joins the location's 3D targets into a single string value
		// instead of a JSON array.
		writer.putString("material_ids",
				Zone.materialIdsToString(shade.relationship().location().targetsFor3D)
		);
		// The state is found by the location's parentId in the shade's own configuration, the same
		// id that the base class writes as parent_id.
		final InstanceState state = shade.configuration().instanceState(shade.relationship()
				.location().parentId);
		writer.putBoolean("opaque", state.isOpaque());
		writer.putBoolean("rotated", state.isRotated());
	}

	@Override
	final String ownIdKey() {
		return "shade_id";
	}

	@Override
	final String targetIdKey() {
		return "zone_id";
	}
}
