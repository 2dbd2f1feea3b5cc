package com.talrerel.osmose.visualization.gdxengine.interfaces;

import com.badlogic.gdx.utils.Array;

/**
 * The Class ModelGroup extends Model3D for handling collections.
 *
 * @param <T> the generic type
 */
public final class ModelGroup<T> extends Model3D<T>
{

    /** The width of bounding box. */
    public float 				width;

    /** The height of bounding box. */
    public float 				height;

    /** The depth of bounding box. */
    public float 				depth;
    
    /** The index. */
    public int 					index;
    
    /** The selected index. */
    public int 					selectedIndex = -1;

    /** The children. */
    public Array<T> children;

    /**
     * Instantiates a new model group.
     *
     * @param primary the primary data
     * @param floor the secondary data
     * @param type the type
     * @param description the description
     */
    public ModelGroup(T primary, T floor, Type type, String description)
    {
        // Width, height, depth and children are left at their defaults; selectedIndex starts at
        // -1.
        super(primary, floor, type, description);
    }

}
