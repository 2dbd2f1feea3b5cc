/*
 * Visitor that gathers visited info points into points and config points into links, skipping
 * nulls; furniture nodes are not collected. Both arrays keep growing across visits, since nothing
 * here clears them.
 */
package com.talrerel.osmose.visualization.gdxengine.loader.collect;

import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.helpers.Visitor;
import com.talrerel.osmose.visualization.gdxengine.poi.ConfigPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.poi.InfoPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.PointOfInterestRepresentation;

public final class Collector implements Visitor
{
    public final Array<PointOfInterestRepresentation> points = new Array<>();
    public final Array<PointOfInterestRepresentation> links = new Array<>();

    @Override public final void visit(final InfoPoint part)
    {
        if (part != null) points.add(part);
    }

    @Override public final void visit(final ConfigPoint anchor)
    {
        if (anchor != null) links.add(anchor);
    }

    @Override public final void visit(final FurnitureNode piece)
    {
    }
}
