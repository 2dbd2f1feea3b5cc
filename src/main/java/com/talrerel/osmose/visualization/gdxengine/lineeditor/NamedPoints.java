/*
 * Named snapshot of a point list. The list is copied when the snapshot is built, so later adds or
 * removals on the source don't reach it, though the Vector2 objects are shared.
 */
package com.talrerel.osmose.visualization.gdxengine.lineeditor;

import com.badlogic.gdx.math.Vector2;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public final class NamedPoints implements Serializable {

    public final List<Vector2> points;
    public final String name;

    public NamedPoints(final List<Vector2> points, final String name) {
        this.points = Lists.newArrayList(points);
        this.name = name;
    }
}
