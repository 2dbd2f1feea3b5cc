/*
 * Lets the tween engine read and write the alpha of a FurnitureNode's points of interest, one
 * float per point of interest in iteration order. Tween types 1, 2 and 3 pick the child list, the
 * other list or the full list. getValues fills the array and returns how many values it wrote, and
 * setValues reads the same number back in the same order. When writing, a value of 0 deactivates a
 * point of interest and any other value activates it, but only while the node is selected (types
 * 1, 2) or mirrored (type 3).
 */
package com.talrerel.osmose.visualization.gdxengine.camera;

import aurelienribon.tweenengine.TweenAccessor;

import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.poi.PointOfInterestRepresentation;

/**
 * Provides the accessors for the tween engine
 */
public final class ModelListAccessor implements TweenAccessor
{

    @Override
    public final int getValues(final Object target, final int tweenType, final float[] returnValues)
    {
        // k is both the array slot for the next point of interest and, once returned, the number
        // of values the engine interpolates.
        int k = 0;
        final FurnitureNode list = (FurnitureNode) target;
        switch (tweenType)
        {
        case 1: // alpha of the child points of interest
            for (final PointOfInterestRepresentation poi : list.getPoiChildren())
                returnValues[k++] = poi.alpha;
            return k;

        case 2: // alpha of the other points of interest
            for (final PointOfInterestRepresentation poi : list.getOtherPois())
                returnValues[k++] = poi.alpha;
            return k;

        case 3: // alpha of the points of interest shown when mirrored
            for (final PointOfInterestRepresentation poi : list.getPois())
                returnValues[k++] = poi.alpha;
            return k;
        }
        // An unknown tween type reports zero values.
        return 0;
    }

    @Override
    public final void setValues(final Object target, final int tweenType, final float[] newValues)
    {
        int k = 0;
        final FurnitureNode list = (FurnitureNode) target;
        switch (tweenType)
        {
        case 1:
            for (final PointOfInterestRepresentation poi : list.getPoiChildren())
            {
                poi.setAlpha(newValues[k]);
                // Each branch advances k exactly once, so slots stay aligned with the points of
                // interest even when activation is skipped.
                if (list.selected)
                {
                    // Only exactly 0 deactivates; 0.01 still activates, so a fade-out deactivates
                    // only when 0 is written.
                    if (newValues[k++] == 0)
                        poi.deactivate();
                    else
                        poi.activate();
                }
                else
                    k++;
            }
            break;

        case 2:
            for (final PointOfInterestRepresentation poi : list.getOtherPois())
            {
                poi.setAlpha(newValues[k]);
                if (list.selected)
                {
                    if (newValues[k++] == 0)
                        poi.deactivate();
                    else
                        poi.activate();
                }
                else
                    k++;
            }
            break;
        case 3:
            for (final PointOfInterestRepresentation poi : list.getPois())
            {
                poi.setAlpha(newValues[k]);
                if (list.mirrored)
                {
                    if (newValues[k++] == 0)
                        poi.deactivate();
                    else
                        poi.activate();
                }
                else
                    k++;
            }
            break;
        }
    }
}
