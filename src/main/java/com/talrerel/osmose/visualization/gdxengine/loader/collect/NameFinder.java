/*
 * Visitor that finds the first furniture node having a female anchor whose entityName equals name,
 * ignoring case. When id is zero or more, only nodes whose anchored point has that furniture id
 * are searched. A location filter may further restrict which anchor counts. Once match is set,
 * later visits return at once.
 */
package com.talrerel.osmose.visualization.gdxengine.loader.collect;

import com.badlogic.gdx.utils.Array;
import com.talrerel.c.a.slots.AnchorPoint;
import com.talrerel.c.a.slots.LocationList;
import com.talrerel.osmose.visualization.gdxengine.helpers.Visitor;
import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.ConfigPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.poi.InfoPoint;

public final class NameFinder implements Visitor
{
    private final String name;
    private final long id;

    public FurnitureNode match;
    public AnchorPoint matchedPart;

    private LocationList filter;

    public NameFinder(final String name_, final long id_, LocationList filter_)
    {
        this.name = name_;
        this.id = id_;
        this.filter = filter_;
    }

    @Override public final void visit(final InfoPoint part) {

    }

    @Override public final void visit(final ConfigPoint anchor) {

    }

    @Override public final void visit(final FurnitureNode piece)
    {
        if (match != null) return;
        Array<AnchorPoint> parts = piece.getSlotConfig().females;

        if (id >= 0)
        {
            final AnchoredPoint face = piece.asAnchoredPoint();
            // A node with no anchored point is skipped whenever an id is given.
            if (face == null || face.getFurnitureId() != id) return;

            searchIn(piece, parts);
            return;
        }
        searchIn(piece, parts);
    }

    private void searchIn(FurnitureNode piece, Array<AnchorPoint> parts)
    {
        for (final AnchorPoint p : parts)
        {
            // Example with a filter: part A has no location and part B shares a tag with the
            // filter, both with the sought name; A is recorded, then B replaces it and ends the
            // search.
            if (p.entityName.equalsIgnoreCase(name))
            {
                // without a filter the last matching part is kept
                if (filter == null || p.location == null)
                {
                    this.match = piece;
                    this.matchedPart = p;
                    continue;
                }
                // One shared tag is enough; a part sharing none is not recorded.
                for (String locationTag : filter.values)
                {
                    if (p.location.values.contains(locationTag, false))
                    {
                        this.match = piece;
                        this.matchedPart = p;
                        return;
                    }
                }
            }
        }
    }

}
