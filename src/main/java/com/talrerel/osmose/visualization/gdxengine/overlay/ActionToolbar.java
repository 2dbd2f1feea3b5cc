/*
 * Shows up to four scene2d buttons (delete, replace, color, rotate) as a column, a row or an arc
 * beside the selected model, and turns presses into calls on the ModelPresenter. The constructor
 * builds the buttons and their listeners. layoutButtons rebuilds the table cells from the
 * ButtonVisibility flags and the layout that the presenter's callback reports. placeNearSelection
 * lays the buttons out again, then projects the model's oriented box through a private camera to
 * pick a screen position. setMode keeps the current ToolMode and the buttons' checked states in
 * step, and placement dereferences editor.model, so a model must be selected first.
 */
package com.talrerel.osmose.visualization.gdxengine.overlay;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.talrerel.osmose.visualization.gdxengine.body.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.bounds.OrientedBox;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraFocus;
import com.talrerel.osmose.visualization.gdxengine.input2.ModelPlacer;
import com.talrerel.osmose.visualization.gdxengine.input2.ModelPresenter;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiController;
import com.talrerel.osmose.visualization.gdxengine.input2.PoiSelector;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.poi.AnchoredPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.app.SceneListener;

import java.util.HashMap;
import java.util.Map;

/**
 * A toolbar that have for property to remain aligned with the furniture position,
 */
public final class ActionToolbar extends Table {

	/**
	 * Icon paths are built by appending a file name to SceneListener.iconPath, with one plain and
	 * one selected variant per tool.
	 */
	public static final String
		REPLACE_ICON = SceneListener.iconPath + "acc_replace.png",
		COLOR_ICON = SceneListener.iconPath + "acc_color.png",
		ROTATE_ICON = SceneListener.iconPath + "acc_rotate.png",
		DELETE_ICON = SceneListener.iconPath + "acc_delete.png",
		REPLACE_SELECTED_ICON = SceneListener.iconPath + "acc_replace_selected.png",
		ROTATE_SELECTED_ICON = SceneListener.iconPath + "acc_rotate_selected.png",
		COLOR_SELECTED_ICON = SceneListener.iconPath + "acc_color_selected.png",
		DELETE_SELECTED_ICON = SceneListener.iconPath + "acc_delete_selected.png";

	/**
	 * Show what the user asked for
	 */
	public static enum ToolMode {
		/** Is deleting (or potentially deleting) */
		DELETE( true,  false, false, false ),

		/** Is replacing */
		REPLACE( false, true,  false, false ),

		/** Is changing material */
		SHADE( false, false, true,  false ),

		/** Is rotating */
		ROTATE( false, false, false, true ),

		/** No tool in use */
		FREE( false, false, false,  false );

		/**
		 * At most one flag is true per constant, and FREE has none; setMode copies these flags
		 * onto the buttons, so at most one button is ever checked.
		 */
		boolean isDelete, isReplace, isShade, isRotate;

		private ToolMode( boolean delete, boolean replace, boolean paint, boolean rotate ) {
			isDelete = delete;
			isReplace = replace;
			isShade = paint;
			isRotate = rotate;
		}
	}

	/**
	 * The presenter's callback returns one of these, and layoutButtons switches on it; HORIZONTAL
	 * also lifts the toolbar by one button height in placeNearSelection.
	 */
	public static enum ToolbarMode {
		VERTICAL, HORIZONTAL, CIRCLE_ARC;
	}

	public final static void resetHook() {
	}

	/**
	 * The default of 60 is replaced by SceneListener.iconSize at the end of the constructor,
	 * before the first layout.
	 */
	private int buttonSize = 60;

	private final Skin skin;
	private final ModelPresenter editor;
	private final Rectangle bounds;
	/**
	 * This is a separate camera built from the scene camera's field of view, viewport and clip
	 * planes, so placeNearSelection can re-aim it without moving the view the user sees.
	 */
	private PerspectiveCamera toolbarCamera;
	private CameraFocus cameraController;
	private final Vector2 position;
	public final ButtonVisibility visibility;

	private ToolMode mode;
	private Button deleteButton;
	private Button replaceButton;
	private Button colorButton;
	private Button rotateButton;

	public ActionToolbar( final Skin skin, final ModelPresenter editor, final Rectangle bounds, final PerspectiveCamera camera, final CameraFocus cameraController ) {
		super();

		this.skin = skin;
		this.editor = editor;
		this.bounds = bounds;
		this.toolbarCamera = new PerspectiveCamera( camera.fieldOfView, camera.viewportWidth, camera.viewportHeight );
		this.toolbarCamera.near = camera.near;
		this.toolbarCamera.far = camera.far;
		this.cameraController = cameraController;
		this.position = new Vector2();

		// The toolbar starts hidden in FREE mode, and every visibility flag starts false, so the
		// first layout holds no buttons until a caller sets flags and places the toolbar.
		setVisible( false );
		mode = ToolMode.FREE;
		visibility = new ButtonVisibility();

		final Button deleteButton = new Button( this.skin, "buttonDeleteSel" );
		deleteButton.setName( "delete" );
		deleteButton.addListener( new InputListener() {

			// Only pointer 0 is handled. Returning true claims the touch, which scene2d needs
			// before it will deliver touchUp to this listener.
			@Override
			public boolean touchDown( InputEvent event, float x, float y, int pointer, int button ) {
				if( pointer == 0 ) {
					if( mode != ToolMode.DELETE ) {
						// The delete preview is set up only when a model with data is selected;
						// the mode still switches to DELETE without one.
						if( editor.model != null && editor.modelData != null ) {
							editor.requestPoi( PoiSelector.PoiRenderMode.DELETE );
							editor.clearVisibility();
							editor.context.selectAccessory( VisualizationEngine.findPoiFor( editor.model ), editor.model, ToolMode.FREE );
						}
						setMode( ToolMode.DELETE );
					}
					return true;
				}
				return false;
			}

			@Override
			public void touchUp (InputEvent event, float x, float y, int pointer, int button) {
				// Releasing delete returns to FREE, so the tool stays active only while the button
				// is held.
				if (pointer == 0) setMode( ToolMode.FREE );
				else event.cancel();
			}
		} );
		this.deleteButton = deleteButton;

		final Button replaceButton = new Button( this.skin, "buttonReplaceSel" );
		replaceButton.setName( "replace" );
		replaceButton.addListener( new InputListener(){

			@Override
			public boolean touchDown( InputEvent event, float x, float y, int pointer, int button ) {
				if( pointer == 0 ) {
					if( mode != ToolMode.REPLACE ) {
						if( editor.model != null && editor.modelData != null ) {
							// The presenter is switched to POI focus and its stack manager is
							// cleared before the REPLACE render mode is requested.
							editor.context.applyPoiMode( PoiController.PoiMode.POI_FOCUS );
							editor.context.state.stackManager.clearAll();
							editor.requestPoi( PoiSelector.PoiRenderMode.REPLACE );
						}
						setMode( ToolMode.REPLACE );
					}
					return true;
				}
				return false;
			}
	
			@Override
			public void touchUp (InputEvent event, float x, float y, int pointer, int button) {
				// Unlike delete and rotate, releasing replace keeps REPLACE, so the mode persists
				// after the tap.
				if (pointer == 0) setMode( ToolMode.REPLACE );
				else event.cancel();
			}
		} );
		this.replaceButton = replaceButton;

		final Button colorButton = new Button( this.skin, "buttonColorSel" );
		colorButton.setName( "color" );
		colorButton.addListener( new InputListener() {

			@Override
			public boolean touchDown( InputEvent event, float x, float y, int pointer, int button ) {
				if( pointer == 0 ) {
					if( mode != ToolMode.SHADE ) {
						if( editor.model != null && editor.modelData != null ) {
							// This follows the same sequence as replace, but requests the SHADE
							// render mode.
							editor.context.applyPoiMode( PoiController.PoiMode.POI_FOCUS );
							editor.context.state.stackManager.clearAll();
							editor.requestPoi( PoiSelector.PoiRenderMode.SHADE );
						}
						setMode( ToolMode.SHADE );
					}
					return true;
				}
				return false;
			}

			@Override
			public void touchUp (InputEvent event, float x, float y, int pointer, int button) {
				// Releasing color keeps SHADE, like replace.
				if (pointer == 0) setMode( ToolMode.SHADE );
				else event.cancel();
			}
		} );
		this.colorButton = colorButton;

		final Button rotateButton = new Button( this.skin, "buttonRotateAccSel" );
		rotateButton.setName( "rotate" );
		rotateButton.addListener( new InputListener() {
			@Override
			public boolean touchDown( InputEvent event, float x, float y, int pointer, int button ) {
				if( pointer == 0 ) {
					if( mode != ToolMode.ROTATE ) {
						// Each press turns the model a quarter turn: around Y for floor supports
						// and around Z for wall supports. The pivot is the point updateSimplex
						// writes for a rotated copy of the minimum bounds, shifted by the model
						// position. Other orientations skip the turn but still publish an update.
						if( editor.model != null ) {
							// quarter turn around the axis normal to the support
							switch( ( (FurnitureNode) SceneNode.getRoot( (SceneNode) editor.model ) ).orientation ) {
								case floor:
								case floor_and_wall:
									editor.model.rotateAround( Vector3.Y, 90f, editor.model.getMinBounds().copy().rotateBy( editor.model.rotation ).updateSimplex( new Vector3() ).add( editor.model.position ) );
									break;
								case wall:
									editor.model.rotateAround( Vector3.Z, 90f, editor.model.getMinBounds().copy().rotateBy( editor.model.rotation ).updateSimplex( new Vector3() ).add( editor.model.position ) );
									break;
								default:
									break;
							}
							// After the turn, accessory visibility is recomputed on the root
							// furniture and the accessory build is refreshed, but only when a
							// context exists.
							if( editor.context != null ) {
								PoiController.markAccessoryVisibility( (FurnitureNode) SceneNode.getRoot( (SceneNode) editor.model ) );
								editor.context.refreshAccessoryBuild();
							}
							// The update carries a single placement, keyed by the model's
							// furniture id, together with the root furniture's id.
							final Map<Long, Model3D.Transform> placements = new HashMap<>();
							placements.put( editor.model.getFurnitureId(), new Model3D.Transform( editor.model.position, editor.model.rotation ) );
							editor.updates.setValue( new ModelPlacer.ModelUpdate( placements,
								( (FurnitureNode) SceneNode.getRoot( (SceneNode) editor.model ) ).getFurnitureId() ) );
							// The camera refocuses on the scene's placed bounds, because the turn
							// can change the footprint.
							final CameraFocus controller = ActionToolbar.this.cameraController;
							controller.focusOn( controller.scene.getPlacedBounds() );
						}
						setMode( ToolMode.ROTATE );
					}
					return true;
				}
				return false;
			}

			@Override
			public void touchUp (InputEvent event, float x, float y, int pointer, int button) {
				// Rotation happens on press, so releasing the button just returns to FREE.
				if (pointer == 0) setMode( ToolMode.FREE );
				else event.cancel();
			}
		} );
		this.rotateButton = rotateButton;

		// buttonSize must be final before layoutButtons, since the cell padding and table size are
		// computed from it.
		buttonSize = SceneListener.iconSize;

		layoutButtons();
		this.setOriginX( 0f );
		this.setOriginY( 0f );
		this.setX( 0f );
		this.setY( 0f );
	}

	private void layoutButtons() {
		// reset drops every earlier cell, so the button set can change between calls without
		// leaving stale cells.
		this.reset();
		left().top();

		int numButtons = 0;
		if (visibility.showDelete) numButtons++;
		if (visibility.showReplace) numButtons++;
		if (visibility.showColor) numButtons++;
		if (visibility.showRotate) numButtons++;

		switch( editor.callback.getToolbarModeDisplay() ) {
			case CIRCLE_ARC:
				// The arc layout reserves one extra slot. With buttonSize 60 and all four buttons
				// visible, numButtons becomes 5 and the table is 300 by 300.
				numButtons++;

				this.setSize( buttonSize * numButtons, buttonSize * numButtons );

				final float layoutWidth = buttonSize * numButtons;
				// diameter always equals buttonSize here, so verticalSpace is 0 and the buttons
				// are stacked without gaps.
				final float diameter = layoutWidth / numButtons;
				int i = 1;
				final float verticalSpace = diameter - buttonSize;
				float value = computeArcOffset( layoutWidth, i, numButtons );
				// Each visible button takes its own row, and its left pad comes from
				// computeArcOffset with the row index. A row break is added only when a later
				// button is visible, so no empty trailing row appears.
				if( visibility.showDelete ) {
					this.add( deleteButton ).left().pad( 2f, value, verticalSpace, 0f );
					if( visibility.showRotate || visibility.showColor || visibility.showReplace ) {
						this.row();
						value = computeArcOffset( layoutWidth, ++i, numButtons );
					}
				}
				if( visibility.showReplace ) {
					this.add( replaceButton ).left().pad( 2f, value, verticalSpace, 0f );
					if( visibility.showRotate || visibility.showColor ) {
						this.row();
						value = computeArcOffset( layoutWidth, ++i, numButtons );
					}
				}
				if( visibility.showColor ) {
					this.add( colorButton ).left().pad( 2f, value, verticalSpace, 0f );
					if( visibility.showRotate ) {
						this.row();
						value = computeArcOffset( layoutWidth, ++i, numButtons );
					}
				}
				if( visibility.showRotate ) this.add( rotateButton ).left().pad( 2f, value , 0, 0f );
				break;
			case HORIZONTAL:
				layoutLinear( numButtons, false );
				break;
			case VERTICAL:
				layoutLinear( numButtons, true );
				break;
		}
	}

	/**
	 * Horizontal places every button in one row; vertical ends a row after each button that has a
	 * visible successor. The table size is set from the count, for example 3 buttons at 60 gives
	 * 180 by 60 horizontally.
	 */
	private void layoutLinear (final int numButtons, boolean vertical) {
		this.setSize( 
			vertical ? buttonSize : buttonSize * numButtons,
			vertical ? numButtons * buttonSize : buttonSize );
		if( visibility.showDelete ) {
			this.add( deleteButton );
			if (vertical && ( visibility.showRotate	|| visibility.showColor || visibility.showReplace )) row();
		}
		if( visibility.showReplace ) {
			this.add( replaceButton );
			if (vertical && ( visibility.showRotate || visibility.showColor )) row();
		}
		if( visibility.showColor ) {
			this.add( colorButton );
			if (vertical && visibility.showRotate) row();
		}
		if( visibility.showRotate )
			this.add( rotateButton );
	}

	/**
	 * This is the horizontal chord sqrt(W² − (W − i·b/n)²) minus one button. With W=300, b=60,
	 * n=5: i=1 gives sqrt(90000−82944) − 60 = 24, and i=2 gives about 117.6 − 60 = 57.6, so later
	 * rows sit further right along the arc.
	 */
	private float computeArcOffset(final float layoutWidth, int i, int numButtons) {
		return (float) Math.sqrt( layoutWidth * layoutWidth - (layoutWidth - buttonSize * (float) i / numButtons) * ( layoutWidth - (float) i * buttonSize / numButtons ) ) - buttonSize;
	}

	public final void placeNearSelection() {
		// childrenOnly lets touches hit the buttons while the table's empty area passes touches
		// through.
		this.setTouchable(Touchable.childrenOnly);
		layoutButtons();

		if( ! isVisible() ) setVisible( true );

		final Vector2 position = this.position;

		final int buttonSize = this.buttonSize;
		final float viewWidth = bounds.getWidth();
		final float viewHeight = bounds.getHeight();
		// One extra buttonSize is added to each dimension as a margin for the clamping below.
		final float toolbarWidth = this.getMinWidth() + buttonSize;
		final float toolbarHeight = this.getMinHeight() + buttonSize;

		final OrientedBox modelBounds = editor.model.getBoundingBox();

		// The private camera looks at the model along its negated box Z axis, tilted by the orbit
		// pitch around the axis perpendicular to Y and Z. It is placed at a distance scaled by the
		// box extents and the orbit zoom, so the projection follows the model rather than the free
		// view.
		toolbarCamera.up.set( cameraController.up );
		toolbarCamera.direction
			.set( modelBounds.axisZ.cpy()
			.rotate( Vector3.Y.cpy().crs( modelBounds.axisZ.cpy() ).nor(), cameraController.orbit.pitch ) )
			.scl( -1 );

		final float cameraDistance = cameraController.toWorldDistance( modelBounds.getExtents().len() ) * cameraController.orbit.zoom;
		toolbarCamera.position.set( modelBounds.updateSimplex( new Vector3() ).add( toolbarCamera.direction.cpy().scl( -1 ).setLength( cameraDistance ) ) );
		toolbarCamera.update();

		final Vector3 toolbarCenter = toolbarCamera.project(
			modelBounds.updateSimplex( new Vector3() )
			);
		final Circle dragAreaCircle = new Circle( toolbarCenter.x , toolbarCenter.y , 0 );
		// project writes screen coordinates back into each vertex. The circle radius grows to the
		// farthest projected vertex from the projected centre point.
		for( final Vector3 p : modelBounds.getVertices() ) {
			toolbarCamera.project( p );
			final float distance = Vector2.dst( dragAreaCircle.x, dragAreaCircle.y, p.x, p.y );
			if( distance > dragAreaCircle.radius ) dragAreaCircle.radius = distance;
		}

		dragAreaCircle.radius -= toolbarWidth;

		// The target lies along +x from the projected centre, at the shrunken radius.
		final Vector2 toolbarTarget = new Vector2( 1 , 0 ).nor().setLength( dragAreaCircle.radius ).add( dragAreaCircle.x, dragAreaCircle.y );

		boolean drawHigher = editor.callback.getToolbarModeDisplay() == ToolbarMode.HORIZONTAL;
		if( drawHigher ) toolbarTarget.y += buttonSize;

		// Clamping tests half the button or toolbar size against each edge. It snaps to a half
		// button on the left and bottom edges, and to a full toolbar size on the right and top
		// edges.
		if( toolbarTarget.x < bounds.getX() + buttonSize / 2 ) toolbarTarget.x = bounds.getX() + buttonSize / 2;
		else if( toolbarTarget.x > viewWidth - toolbarWidth / 2f ) toolbarTarget.x = viewWidth - toolbarWidth;

		if( toolbarTarget.y < bounds.getY() + buttonSize / 2 ) toolbarTarget.y = bounds.getY() + buttonSize / 2;
		else if( toolbarTarget.y > bounds.getY() + viewHeight - toolbarHeight / 2f ) toolbarTarget.y = bounds.getY() + viewHeight - toolbarHeight;

		position.set( toolbarTarget );

		setX( position.x );
		setY( position.y );
		// A fade-in is queued on every call, including repeated placements.
		addAction( Actions.fadeIn( 0.3f ) );
	}


	/**
	 * Placement is recomputed from scratch through placeNearSelection, so it has the same need for
	 * a selected model.
	 */
	public final void refreshPlacement() {
		final float x = position.x;
		final float y = position.y;
		placeNearSelection();
	}

	/**
	 * The field is set before the buttons so that their checked states read the new mode's flags.
	 */
	public final void setMode( ToolMode mode ) {
		this.mode = mode;
		deleteButton.setChecked( this.mode.isDelete );
		replaceButton.setChecked( this.mode.isReplace );
		colorButton.setChecked( this.mode.isShade );
		rotateButton.setChecked( this.mode.isRotate );
	}

	/** Visibility of the buttons in the ActionToolbar : showReplace, showRotate, showColor, showDelete...
	 * The representation of the toolbar will adapt to the number of buttons */
	public static final class ButtonVisibility {

		/** Display or not the delete button */
		public boolean showDelete,

		/** Display or not the replace button */
		showReplace,

		/** Display or not the color button */
		showColor,

		/** Display or not the rotate button */
		showRotate,

		/** Display or not any extra button */
		showExtra;
	}
}
