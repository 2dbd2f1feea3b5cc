/*
 * Contract for an assembled model: a name plus a growable list of tags.
 */
package com.talrerel.model.loader;

import com.badlogic.gdx.utils.Array;

public interface LoadedModel {
    String getName();

    void addTags(Array<String> tags);

    Array<String> getTags();
}
