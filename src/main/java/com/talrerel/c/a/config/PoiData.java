/*
 * Holds two lists of points of interest, plain ones and anchored ones, and maps them to and from a
 * named "poi" object in libGDX Json. Each list is read and written with its element serializer,
 * BasicPoi or AnchoredPoi.
 */
package com.talrerel.c.a.config;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.collection.InnerArray;

/**
 * PoiConfiguration
 * POI data attached to configuration
 */
public class PoiData {
    /**
     * Serializer
     */
    public static Json.Serializer<PoiData> serializer() {
        return new Json.Serializer<PoiData>() {
            @Override
            public void write(Json json, PoiData object, Class knownType) {
                // Written as a named child, so the caller must already have an object open; read
                // looks up the same "poi" key.
                json.writeObjectStart("poi");
                // Null or empty lists are left out instead of being written as empty arrays.
                if (object.informations != null && !object.informations.isEmpty()) {
                    json.writeValue("information", object.informations, InnerArray.class, BasicPoi.class);
                }
                if (object.configurations != null && !object.configurations.isEmpty()) {
                    json.writeValue("configuration", object.configurations, InnerArray.class, AnchoredPoi.class);
                }
                json.writeObjectEnd();
            }

            @Override
            public PoiData read(Json json, JsonValue jsonData, Class type) {
                final PoiData data = new PoiData();
                // A missing "poi" key or missing child keys leave the empty lists set by the field
                // initializers, so a round trip of empty lists gives empty lists back.
                final JsonValue dataCursor = jsonData.get("poi");
                if (dataCursor != null) {
                    JsonValue informationCursor = dataCursor.get("information");
                    if (informationCursor != null) {
                        data.informations = json.readValue(InnerArray.class, BasicPoi.class, informationCursor);
                    }
                    informationCursor = dataCursor.get("configuration");
                    if (informationCursor != null) {
                        data.configurations = json.readValue(InnerArray.class, AnchoredPoi.class, informationCursor);
                    }
                }
                return data;
            }
        };
    }

    /**
     * Both lists start empty rather than null, which read relies on when keys are absent.
     */
    public InnerArray<BasicPoi> informations = new InnerArray<BasicPoi>();
    public InnerArray<AnchoredPoi> configurations = new InnerArray<AnchoredPoi>();
}
