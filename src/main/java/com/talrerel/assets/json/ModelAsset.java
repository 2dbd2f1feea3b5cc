package com.talrerel.assets.json;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.math.vector.vec2.Vector22;

/**
 * A profile outline loaded by ModelLoader2: its id, its material id and the points of its path.
 */
public final class ModelAsset implements Disposable {
    public final String name;
    public final String materialId;
    public final Array<Vector22> model;

    public ModelAsset(final String name, final String materialId, final Array<Vector22> model) {
        this.name = name;
        this.materialId = materialId;
        this.model = model;
    }

    @Override
    public final void dispose() {
        model.clear();
    }
}
