/*
 * Writes a placement as two JSON float arrays: position as x, y, z, and rotation as the four
 * fields red, green, blue and alpha in that order. Accessory and configuration serializers use it
 * for their transformation objects.
 */
package com.talrerel.osmose.core.export.project;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.function.BiConsumer;
import com.talrerel.osmose.core.json.JsonWriter;
import com.talrerel.osmose.core.model.data.Placement;

public final class TransformationSerializer
        implements BiConsumer<JsonWriter, Placement> {

    @Override
    public final void accept(
            final JsonWriter writer,
            final Placement placement) {
        writer.putFloatArray(
                "position",
                Lists.newArrayList(
                        placement.position.x,
                        placement.position.y,
                        placement.position.z
                )
        );
        // Field order sets the array order, so anything reading this data must expect [red, green,
        // blue, alpha].
        writer.putFloatArray(
                "rotation",
                Lists.newArrayList(
                        placement.rotation.red,
                        placement.rotation.green,
                        placement.rotation.blue,
                        placement.rotation.alpha
                )
        );
    }
}
