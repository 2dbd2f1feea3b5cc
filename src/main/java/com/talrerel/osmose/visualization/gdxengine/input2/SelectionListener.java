package com.talrerel.osmose.visualization.gdxengine.input2;

import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;

/**
 * Receives selection events
 */
public interface SelectionListener {
    /**
     * Item changed.
     *
     * @param group Group.
     */
    void onItemChanged(
        SceneNode group,
        String name,
        final long categoryId
    );

    /**
     * Item removed.
     *
     * @param group Group.
     */
    void onItemRemoved(SceneNode group);
    /**
     * Two overloads: callers choose by the static type passed, so a null argument must be cast.
     */
    void onAccessorySelected(SceneNode representation);
    void onAccessorySelected(AnchoredPoint poi);
}
