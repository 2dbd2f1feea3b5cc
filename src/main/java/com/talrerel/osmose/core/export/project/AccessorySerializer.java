/*
 * Writes one accessory as JSON: the relationship, parent and id fields common to furniture parts,
 * then the anchor it is placed on, its level and its transformation. The key names come from
 * ownIdKey and targetIdKey.
 */
package com.talrerel.osmose.core.export.project;

import com.talrerel.osmose.core.json.JsonWriter;
import com.talrerel.osmose.core.model.objects.server.Accessory;

public final class AccessorySerializer extends FurniturePartSerializer<Accessory> {

	@Override
	public final void accept(
			final JsonWriter writer, final Accessory accessory) {
		this.writeAccessory(writer, accessory);
	}

	private void writeAccessory(
			final JsonWriter writer, final Accessory accessory) {
		// The base class writes relationship_id, parent_id, accessory_id and location_id before
		// the accessory-specific fields.
		super.accept(writer, accessory);
		writer.putString(
				"location_internal_id",
				accessory.relationship().location()
						.firstTargetAsAnchor().targetForCompatibility()
		);
		// orNull passes null to the writer when the first anchor has no suffix.
		writer.putString(
				"location_internal_id_suffix",
				accessory.relationship().location()
						.firstTargetAsAnchor().suffix().orNull()
		);
		writer.putLong("level", accessory.relationship().location().level);
		// TransformationSerializer writes the position and rotation arrays inside this nested
		// object.
		writer.putObject(
				"accessory_transformation",
				accessory.transformations(),
				new TransformationSerializer()
		);
	}

	@Override
	final String ownIdKey() {
		return "accessory_id";
	}

	@Override
	final String targetIdKey() {
		return "location_id";
	}
}
