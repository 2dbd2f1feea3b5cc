/*
 * Maps a list of location strings to a single "location" array key in libGDX Json. It writes a
 * named field without opening an object, so the caller must have one open.
 */
package com.talrerel.c.a.slots;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

/**
 * Simple getter wrapper to have location {...}
 */
public class LocationList {
    /**
     * Serializer
     */
    public static Json.Serializer<LocationList> serializer() {
        return new Json.Serializer<LocationList>() {
            @Override
            public void write(Json json, LocationList object, Class knownType) {
                json.writeValue("location", object.values, Array.class, String.class);
            }

            @Override
            public LocationList read(Json json, JsonValue jsonData, Class type) {
                final LocationList locations = new LocationList();
                // Expects the value that holds the "location" key, not the array itself.
                locations.values = json.readValue(Array.class, String.class, jsonData.get("location"));
                return locations;
            }
        };
    }

    public Array<String> values;
}
