/*
 * Keeps a camera's target and eye position fitted to a box of scene items, and redraws width and
 * height labels on a measure overlay while it is active. The constructor makes the instance the
 * placer's listener, so every selection, removal, change or layout callback passes some placer
 * bounds to focusOn. focusOn turns the box diagonal into a viewing distance, places the eye on a
 * rotated offset from the box centre, and stores the box as the focus. Other code reads the shared
 * position, target and up vectors to drive the camera.
 */
package com.talrerel.osmose.visualization.gdxengine.camera;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.geometry.ArSceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.helpers.DimensionOverlay;
import com.talrerel.osmose.visualization.gdxengine.input2.ModelPlacer;
import com.talrerel.osmose.visualization.gdxengine.input2.SelectionListener;
import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.render.poi.TextOverlay;

/**
 * Keeps the perspective camera aimed at a box of scene items and refits it whenever the placer
 * reports a layout or item change; while the measure overlay is visible, it also refreshes the
 * width and height labels.
 */
public final class CameraFocus implements Disposable, ModelPlacer.LayoutListener, SelectionListener {

	/**
	 * Read only for its near plane and viewport size in toWorldDistance; the camera itself is
	 * never moved here.
	 */
	private PerspectiveCamera camera;
	private DimensionOverlay measureOverlay;

	public ModelPlacer scene;
	public CameraAnimator.CameraLimits orbit;

	/**
	 * Final so any holder of these vectors sees the in-place updates made by focusOn; these values
	 * hold only until the first fit of a box with volume.
	 */
	public final Vector3 position = new Vector3( 0, 1650f, 3300f ); 
	public final Vector3 target = new Vector3(  0, 400f, 0f );
	/**
	 * Normalised once, so (0, 1, -0.5) of length about 1.118 becomes about (0, 0.894, -0.447);
	 * nothing here changes it afterwards.
	 */
	public final Vector3 up     = new Vector3(  0,  1f, -0.5f ).nor();

	public float minDistance = 800f;
	/**
	 * Overwritten by every fit of a box with volume, so it holds the last zoomed distance, not the
	 * clamped eye distance.
	 */
	public float distance = 1000f;
	/**
	 * Reassigned on every fit before the clamp reads it, so this starting value never takes part
	 * in a clamp.
	 */
	float maxDistance = 50000f;	

	public static float cameraSpeed = 5f;

	public boolean needsRefresh;
	public boolean avoidCollisions;
	/**
	 * Null until the first fit of a box with volume or the first getFocus call.
	 */
	private OrientedBox focus;

	public CameraFocus( PerspectiveCamera fp, ModelPlacer scene ) {
		this.camera = fp;
		this.scene = scene;
		// Registers itself as the placer's only layout listener, replacing any listener set
		// before, so every add, remove or change refits the view.
		this.scene.listener = this;

		measureOverlay = new DimensionOverlay();
		// Starting hidden takes the deactivate branch, so no fit runs during construction.
		setMeasureVisible( false );

		// Infinite pitch, yaw and zoom until real limits are assigned; focusOn multiplies by zoom,
		// so a valid box focused before then gives an infinite distance.
		orbit = new CameraAnimator.CameraLimits( Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY );
	}

	/**
	 * Showing the overlay refits to all bounds first, so the labels are computed for the whole
	 * scene.
	 */
	public final void setMeasureVisible( boolean show ) {
		if( show ) {
			focusOn( scene.getAllBounds() );
			measureOverlay.activate();
		}
		else measureOverlay.deactivate();
	}

	/**
	 * Lazily falls back to all scene bounds when nothing has been focused yet.
	 */
	public final OrientedBox getFocus() {
		if( focus == null ) 
			focus = scene.getAllBounds();
		return focus;
	}

	/**
	 * An invalid box leaves target, position and focus unchanged, but the overlay labels are still
	 * refreshed.
	 */
	public final void focusOn( OrientedBox b ) {

		// Only a box with volume moves the camera; a flat or empty box keeps the previous view.
		if( b.hasVolume() ) {

			target.set( b.getCenterX(), b.getCenterY(), b.getCenterZ() );
			// The box diagonal is turned into a viewing distance through the near plane and screen
			// size before the zoom factor is applied.
			distance = toWorldDistance( b.getDimensions( new Vector3() ).len() );

			// Example: a base distance of 50 with a zoom of 2 gives 100.
			distance *= orbit.zoom;
			// This local shadows the target field: it starts as an offset of length distance along
			// +Z, rotated by pitch about X and then by yaw about Y, and after the add it becomes
			// the eye position.
			Vector3 target = new Vector3( 0, 0, 1 ).rotate( Vector3.X, orbit.pitch ).rotate( Vector3.Y, orbit.distance ).nor().scl( distance );
			target.add( this.target.cpy() );

			// keep the camera inside the maximum viewing distance
			maxDistance = 33333.332f;
			// The clamp scales the whole position vector, so its length from the world origin is
			// capped, not the distance to the target.
			if( target.len() < maxDistance )
				position.set( target );
			else {
				// Example: an eye point 40000 from the origin is scaled by about 0.833 and lands
				// 33333.332 from the origin on the same ray.
				target.scl( maxDistance / target.len() );
				position.set( target );
			}
	
			focus = new OrientedBox( b );
		}

		if( measureOverlay.isActive() ) {
			DimensionOverlay overlay = measureOverlay;
			// The labels measure these scene bounds, not the box just focused, so they stay the
			// same when a single item is focused.
			BoundingBox box = scene.getBounds();
			// The height label uses only the part above y = 0; for example a max y of 2450 reads
			// as 2.45 m, and a box entirely below the floor reads 0.
			if( box.isValid() && overlay.overlay != null && overlay.isActive() ) {
				// dimensions are displayed in meters
				String width = overlay.numberFormat.format( box.getWidth() / 1000f );
				float maxY = box.getMax( new Vector3() ).y;
				String height = overlay.numberFormat.format( maxY <= 0f ? 0.0 : maxY / 1000f );
				TextOverlay text = overlay.overlay;
				// Clearing lines, quads and text bounds first rebuilds the labels from scratch on
				// every call, so earlier labels never pile up.
				text.lines.clear();
				text.quads.clear();
				text.bounds.reset();
				overlay.overlay.setTextColor( ArSceneRenderer.OVERLAY_COLOR_1 );
				// The second label starts after the first label's measured width, so the two never
				// overlap.
				float[] size = overlay.overlay.addLineWithFont( 0, 150f, 55f, "Largeur : " + width + " m", overlay.font );
				overlay.overlay.addLineWithFont( 1, size[0] + 150f, 55f, "Hauteur : " + height + " m", overlay.font );
				// Returning here skips the fallback that clears the label values.
				return;
			}
			overlay.overlay.setLineText( 0, "Largeur : " );
			overlay.overlay.setLineText( 1, "Hauteur : " );
		}
	}

	/**
	 * The result is linear in the input length and the near plane, and shrinks as the smaller
	 * screen side in centimetres or the density grows.
	 */
	public final float toWorldDistance( float distance ) {
		// Example: with near 1, a 10 by 6 cm viewport and density 2, the divisor is 6 * 8 * 2 =
		// 96, so a 4800 diagonal gives a distance of 50.
		return distance * camera.near / ( Math.min( camera.viewportWidth / Gdx.graphics.getPpcX(), camera.viewportHeight / Gdx.graphics.getPpcY() ) * 8f * Gdx.graphics.getDensity() );
	}

	@Override
	public void dispose() {
		// Only drops references; later listener calls, the two layout callbacks included, are
		// skipped through the scene null checks.
		focus = null;
		measureOverlay = null;
		scene = null;
		camera = null;
	}

	@Override
	public void onAccessorySelected( SceneNode item ) {
		if( scene != null ) {
			// With nothing placed yet and a floating item present, placed bounds would be empty,
			// so all bounds are used instead.
			if( scene.items.size == 0 && scene.hasFloatingItem() ) {
				focusOn( scene.getAllBounds() );
				return;
			}
			// Placed bounds cover only placed items; if they have no volume, focusOn leaves the
			// view where it was.
			focusOn( scene.getPlacedBounds() );
		}
	}

	@Override
	public void onItemRemoved( SceneNode item ) {
		// The view refits to what remains; once nothing with volume remains, it stays on the last
		// fitted box.
		if( scene != null )
			focusOn( scene.getPlacedBounds() );
	}

	@Override
	public void onAccessorySelected( AnchoredPoint point ) {
		if( scene != null )
			focusOn( scene.getPlacedBounds() );
	}

	@Override
	public void onItemChanged( SceneNode item, String type, long modelId ) {
		if( scene != null ) {
			// The type and model id are ignored; any change refits to all placed bounds.
			focusOn( scene.getPlacedBounds() );
		}
	}

	@Override
	public void onLayoutChanged() {
		// Every layout change refits the same way as a removal or change.
		if( scene != null )
			focusOn( scene.getPlacedBounds() );
	}

	@Override
	public void onLayoutReset() {
		// Refits to the first item's minimal bounds; the items list must not be empty here.
		if( scene != null )
			focusOn( scene.items.first().getMinBounds() );
	}

}
