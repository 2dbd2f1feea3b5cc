/*
 * Writes the JSON fields shared by all furniture parts: relationship id, parent id, the part's own
 * id and its compatibility target id. Subclasses call this from their own accept and supply the
 * key names for the last two.
 */
package com.talrerel.osmose.core.export.project;

import com.talrerel.osmose.core.function.BiConsumer;
import com.talrerel.osmose.core.json.JsonWriter;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;

public abstract class FurniturePartSerializer<T extends FurniturePart> implements BiConsumer<JsonWriter, T> {

	@Override
	public void accept(JsonWriter writer, T object) {
		writer.putLong("relationship_id", object.relationship().id());
		writer.putLong("parent_id", object.relationship().location().parentId);
		writer.putLong(ownIdKey(), object.id());
		writer.putLong(targetIdKey(), object.relationship().compatibility().targetId);
	}

	/**
	 * Key names differ per part kind, for example accessory_id and location_id for accessories,
	 * and shade_id and zone_id for shades.
	 */
	abstract String ownIdKey();

	abstract String targetIdKey();

}
