/*
 * Reads and writes a scene entity that also carries anchor ids and a shade flag, in libGDX Json
 * form. The common fields go through SceneEntity's shared helpers, then the extra keys follow in
 * the same object.
 */
package com.talrerel.c.a.config;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.serial.entity.SceneEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * PointOfInterest
 * Information describing a single POI
 */
public class AnchoredPoi extends SceneEntity {
    /**
     * Serializer
     */
    public static Json.Serializer<AnchoredPoi> serializer() {
        return new Json.Serializer<AnchoredPoi>() {
            @Override
            public void write(Json json, AnchoredPoi object, Class knownType) {
                json.writeObjectStart();
                SceneEntity.writeFields(json, object);
                // The ids are always written as an array, even when there is only one.
                json.writeValue("anchor_id", object.anchorIds, List.class, String.class);
                json.writeValue("isShadePoi", object.shadePoi);
                json.writeObjectEnd();
            }

            @Override
            public AnchoredPoi read(Json json, JsonValue jsonData, Class type) {
                final AnchoredPoi poi = new AnchoredPoi();
                SceneEntity.readFields(json, jsonData, poi);
                // The anchor_id key may hold an array or a lone string; a lone string such as "a1"
                // becomes the list ["a1"], so anchorIds is a list after every read.
                if (jsonData.get("anchor_id").isArray()) {
                    poi.anchorIds = json.readValue("anchor_id", ArrayList.class, jsonData);
                } else {
                    final String oneItem = json.readValue("anchor_id", String.class, jsonData);
                    poi.anchorIds = new ArrayList<String>();
                    poi.anchorIds.add(oneItem);
                }
                // An entity with no anchors counts as a shade POI even when isShadePoi is false or
                // absent, so anchor_id [] gives true.
                poi.shadePoi = jsonData.getBoolean("isShadePoi", false) || poi.anchorIds.isEmpty();
                return poi;
            }
        };
    }

    public List<String> anchorIds;
    public boolean shadePoi;
    /**
     * Neither written nor read by the serializer, so it is false after every read.
     */
    public boolean active;
}
