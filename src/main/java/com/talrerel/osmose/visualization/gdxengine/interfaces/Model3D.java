package com.talrerel.osmose.visualization.gdxengine.interfaces;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.texture.TextureSource;
import com.talrerel.osmose.visualization.gdxengine.helpers.BodyMode;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The Class Model3D holds the data attached to a 3D model.
 * 
 * @param <T> The type of attached data.
 */
public class Model3D<T>
{

    /**
     * The Enum Type is used to differentiate instances.
     */
    public enum Type
    {
        /** Furniture */
        furniture, 
        /** Accessory */
        accessory, 
        /** Shade */
        shade    
    }
    
    /**
     * The Enum Orientation tells where a model is placed.
     */
    public enum Orientation
    {
        /** Model placed on the floor */
        floor,        
        /** Model placed on a wall */
        wall,
        /** @deprecated Model placed on the ceiling */
        @Deprecated ceiling,
        /** Model placed on the floor and a wall */
    	floor_and_wall,
    	/** @deprecated A model oriented wall or ceiling  */
    	@Deprecated wall_or_ceiling,
    	/** @deprecated A model oriented floor, wall or ceiling  */
    	@Deprecated floor_or_wall_or_ceiling    	
    }
 
    
    /**
     * The Enum DimensionUnit differentiates between different types of units.
     */
    public enum DimensionUnit
    {
        /** The metric unit */
        METRIC,

        /** Feet and inches */
        IMPERIAL,
        
        /** Any other unit */
        REBEL
    }

    /**
     * The Enum Marker Center tells where the center point of the marker lies.
     */
    public enum MarkerCenter
    {
    	/** The Center of model */
        CENTER,
    	/** The mid point of the top edge */
        NORTH, 
        /** The top right corner */
        NORHT_EAST, 
        /** The right edge */
        EAST, 
        /** The bottom right corner */
        SOUTH_EAST, 
        /** The mid point of the bottom edge */
        SOUTH, 
        /** The bottom left corner */
        SOUTH_WEST, 
        /** The left edge */
        WEST,  
        /** The top left corner */
        NORTH_WEST
    }
    
    /**
     * The Enum AxisPosition describes the relationship between the marker and the center of the object on an axis.
     */
    public enum AxisPosition
    {
    	/**
    	 * Values of this enum are not referenced by any shown code; only their declared order and
    	 * names are fixed here.
    	 */
    	BACK, FRONT, CENTER
    }
    
   /**
    * The position and rotation of a model.
    */
    public static final class Transform implements Serializable
    {
        
        /**
         * Both fields are public and may be null; equals and hashCode treat a null position or
         * rotation as a value of its own.
         */
        public Vector3 position;
		public Quaternion rotation;
		
		/**
		 * The given vectors are stored as passed, so later changes to them by the caller show
		 * through this transform.
		 */
		public Transform( Vector3 position, Quaternion rotation )
		{
			this.position = position;
			this.rotation = rotation;
		}
		
		@Override
		public final boolean equals(Object obj)
		{
        	// Comparing exact classes, not instanceof, keeps equality symmetric; the class is
        	// final anyway, so no subclass can match.
        	if (obj == null || obj.getClass() != this.getClass()) 
        		return false;

        	Transform other = (Transform) obj;
            // Two null positions compare equal; a null and a non-null position never do.
            if (this.position == null) {
                if (other.position != null) {
                    return false;
                }
            } else if (!this.position.equals(other.position)) {
                return false;
            }
            // Rotation follows the same null rule as position.
            if (this.rotation == null) {
                if (other.rotation != null) {
                    return false;
                }
            } else if (!this.rotation.equals(other.rotation)) {
                return false;
            }
            return true;
            
		}
		
		@Override
		public final int hashCode()
		{
			// Combines the two hashes so that equal transforms, as defined by equals, always hash
			// alike; a fully null transform hashes to 0.
			return  (31 * ((position == null) ? 0 : position.hashCode()))	+		
                    ((rotation == null) ? 0 : rotation.hashCode()); 
		}
    }
	
    /** The reference */
    public String reference;
    
    /** The orientation */
    public Orientation orientation = Orientation.floor;    
    
    /** The orientation bit mask */
    public int mask = 7;
	
    /** The model primary data */
    public T primary;
    
    /** The model secondary data */
    public T secondary;

    /** The title */
    public String title;
    
    /** The description */
    public String description;

    /** The transformation */
    public Transform transform;

    /** The size, set with the alignment */
    public Vector3 size; 
    
    /** The offset of the model */
    public final Vector3 offset = new Vector3();
    
    /** The scale */
    public final Vector3 scale = new Vector3();
    
    /** The minimum bounds */
    public Vector3 minBounds;
    
    /** The maximum bounds */
    public Vector3 maxBounds;
    
    /** The center */
    public final Vector3 center = new Vector3();    

    /** The material */
    public TextureSource material;
    
    /** The last modification time-stamp. */
    public long lastTime = -1;
    
	/** The start time */
	public long startTime = -1;

	/** The end time */
	public long endTime = -1;
    
	/** The visible state */
	public boolean visible = true;    
	
	/** The hidden state */
	public boolean hidden;    
	
	/** The selected state */
	public boolean selected;
	
	/** The hovered state */
	public boolean hovered;
	
	/** The locked state */
	public boolean locked;
    
	/** The tag list. */
    public Array<String> tags;
    
    /** The keywords list. */
    public ArrayList<String> keywords;
    
    /** The marker center. */
    public MarkerCenter markerCenter;
    
    /** The x relative position. */
    public AxisPosition xPosition;
	
    /** The y relative position. */
    public AxisPosition yPosition;
	
    /** The z relative position. */
    public AxisPosition zPosition;
    
    /** The layer. */
    public int layer = BodyMode.DEFAULT;

    /** The placed state */
    public boolean placed;

    /** The mirrored state */
    public boolean mirrored;

    /** The grouped state */
    public boolean grouped;
    
    /** The fixed state */
    public boolean fixed;
    
    /** The flipped state */
    public boolean flipped;
    
    /** The pinned state */
    public boolean pinned;
    
    /** The group names */
    public ArrayList<String> groupNames;
    
	/** The dimension unit */
    public DimensionUnit unit = DimensionUnit.METRIC;
    
    /** The type. */
    public Type type;
    
    /**
     * Instantiates a new model3 d.
     *
     * @param primary the primary data
     * @param floor the secondary data
     * @param type the type
     * @param description the description
     */
    public Model3D(T primary, T floor, Type type, String description)
    {
        // This constructor leaves reference, title and transform null, and the state flags at
        // their field defaults.
        this.primary = primary;
        this.secondary = floor;
        this.type = type;
        this.description = description;
    }

    /**
     * Instantiates a new model3 d with its states.
     *
     * @param primary the primary data
     * @param floor the secondary data
     * @param reference the reference
     * @param type the kind of instance
     * @param title the title
     * @param startTime the start time
     * @param endTime the end time
     * @param flipped the flipped state
     * @param fixed the fixed state
     * @param visible the visible state
     * @param grouped the grouped state
     * @param pinned the pinned state
     * @param description the description
     */
    public Model3D(T primary, T floor, String reference, Type type, String title, 
    		long startTime, long endTime, boolean flipped, boolean fixed, boolean visible,
    		boolean grouped, boolean pinned, String description)
    {
        // Unlike the shorter constructors, this one sets visible from its argument instead of
        // keeping the default true.
        this.primary = primary;
        this.secondary = floor;
        this.reference = reference;
        this.type = type;
        this.title = title;
    	// Times default to -1 elsewhere; here they take whatever the caller passes, including -1.
    	this.startTime = startTime;
    	this.endTime = endTime;
    	this.flipped = flipped;
    	this.fixed = fixed;
        this.visible = visible;
        this.grouped = grouped;
        this.pinned = pinned;
        this.description = description;
    }
    
     /**
     * Instantiates a new model3 d.
     *
     * @param primary the primary data
     * @param reference the reference
     * @param type the type
     * @param description the description
     */
    public Model3D(T primary, String reference, Type type, String description)
    {
        this.primary = primary;
        // No secondary data is kept for models built this way.
        this.secondary = null;
        this.reference = reference;
        this.type = type;
        this.description = description;
    }

    /**
     * Sets the marker center, the three axis positions and the size together; the pivot argument
     * is stored as size, not copied.
     */
    public final void setAlignment( MarkerCenter center, AxisPosition x, AxisPosition y, AxisPosition z, Vector3 pivot )
    {
        this.markerCenter = center;
        this.xPosition = x;
        this.yPosition = y;
        this.zPosition = z;
        this.size = pivot; 
    }

    /**
     * Writes into the existing final vector rather than replacing it, so holders of that vector
     * see the new offset.
     */
    public final void setOffset( float x, float y, float z ) 
    {
        this.offset.set( x, y, z );
    }    

}
