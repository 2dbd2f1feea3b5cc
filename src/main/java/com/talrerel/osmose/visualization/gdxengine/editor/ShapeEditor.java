package com.talrerel.osmose.visualization.gdxengine.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.EditHistory;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.ShapeEditorCallback;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.ShapeModel;
import com.talrerel.osmose.visualization.gdxengine.editor.shape.actions.DragSegmentAction;
import com.talrerel.osmose.visualization.gdxengine.editor.listener.command.EditCommand;
import com.talrerel.osmose.visualization.gdxengine.editor.shape.actions.InsertPointAction;
import com.talrerel.osmose.visualization.gdxengine.editor.shape.actions.ResetAction;

import java.util.ArrayList;
import java.util.List;

/**
 * The interactive widget that allows for shapes to be drawn and edited on top
 * of an image.
 *
 * <p>This class handles drawing the actual rendered shape,
 * as well as provides utility functions that can translate to and from
 * screen coordinates.</p>
 *
 * <p>{@link ShapeModel} and {@link EditHistory} manage the selected shape's
 * points and the actions taken to modify them respectively. This class, before
 * applying any actions, will always send them to the history.</p>
 *
 */
public abstract class ShapeEditor extends Actor implements
		Disposable,
		ShapeModel.ModelListener,
		TouchGestures.GestureListener{

	/**
	 * The model containing the current shape drawn.
	 */
	protected final ShapeModel model = new ShapeModel(this);

	/**
	 * The undo and redo history of the actions applied to the model.
	 */
	final EditHistory history = new EditHistory(this.model);

	/**
	 * The canvas size of the editor, measured in pixels.
	 */
	protected final Vector2 canvasSize = new Vector2();
	/**
	 * The position of the camera at the last camera reset.
	 */
	private final Vector3 cameraOrigin = new Vector3();
	/**
	 * The center of the editor canvas, measured in local coordinates.
	 */
	private final Vector2 viewCenter = new Vector2();
	/** 
	 * The last location of the pointer, used to handle the zoom gesture only. 
	 **/
	private final Vector2 lastPointer = new Vector2();

	/** 
	 * The triangulator used in {@link #updateTriangles()} and during export. 
	 **/
	protected final EarClippingTriangulator triangulator = new EarClippingTriangulator();

	private float[] vertexCoords;
	private short[] triangleIndices;

	private int minX, maxX, minY, maxY; /* Camera limits. */
	private int selectedIndex = -1;
	private DragSegmentAction pendingSegment;

	/**
	 * Detects user touch gestures and handles input delegation.
	 *
	 * @see #onTouchDown(int, int)
	 * @see #onTouchUp(int, int)
	 * @see #onLongPress(int, int)
	 * @see #onPan(int, int)
	 * @see #onDragPhase(TouchGestures.DragPhase, int, int, int, int)
	 */
	final TouchGestures gestures = new TouchGestures(this);

	/** 
	 * A style to use to draw our shape. 
	 **/
	private final ShapeStyle style = this.createStyle();

	@Override
	protected final void setStage(final Stage stage){
		super.setStage(stage);

		if(this.getStage() != null){
			final ShapeStyle style = this.style;
			if (style.renderer != null) {
				style.renderer.dispose();
			}
			style.renderer = new ShapeRenderer();
			this.resetCamera();
		}

		// Stage is cast to ShapeEditorCallback even when null; a stage that does not implement it
		// throws ClassCastException.
		this.history.callback = (ShapeEditorCallback) stage;
		// Clearing lastNotified makes the refresh below notify the new listener even with
		// unchanged actions.
		this.history.lastActions = null;
		if (this.history.callback != null) {
			this.history.refreshActions();
		}
	}

	/**
	 * A rectangle must be given to position the editable shape.
	 */
	@Override
	public final void setBounds(
			final float x,
			final float y,
			final float width,
			final float height){
		super.setBounds(x, y, width, height);

		// Scale from widget to canvas: a 1000 px canvas in a 500 px widget gives 2.
		this.model.setScaleFactor(this.canvasSize.x / this.getWidth());
		this.viewCenter.set(this.getWidth() / 2f, this.getHeight() / 2f);
		// Needs a stage: resetCamera dereferences getStage.
		if (this.getStage() != null) {
			this.resetCamera();
		}
		this.updateTriangles();
	}

	@Override
	public final void draw(
			final Batch batch,
			final float parentAlpha) {
		final ShapeStyle style = this.style;
		final List<Vector2> outline =
				this.scalePoints(this.model.getClosedOutline());
		final float[] coordinates = this.vertexCoords;
		final short[] indices = this.triangleIndices;

		// Nothing is drawn without points or before a stage has created the renderer.
		if (outline.isEmpty() || style.renderer == null) {
			return;
		}
		// The batch is ended so ShapeRenderer can draw, and begun again at the end.
		batch.end();

		style.renderer.setProjectionMatrix(batch.getProjectionMatrix());
		style.renderer.setTransformMatrix(batch.getTransformMatrix());
		style.renderer.translate(this.getX(), this.getY(), 0);

		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

		style.renderer.begin(ShapeRenderer.ShapeType.Filled);

		// Fill shape.
		if (style.shapeType().equals(ShapeStyle.ShapeType.FILLED_SHAPE)
				&& indices != null && coordinates != null) {
			style.renderer.setColor(style.fill);
			for (int i = 0; i < indices.length / 3; i++) {
				// Triangle indices name vertices; doubling gives the x offset in the flat x,y
				// array, e.g. vertex 3 -> 6 and 7.
				final short first = (short) (indices[i * 3] * 2);
				final short second = (short) (indices[i * 3 + 1] * 2);
				final short third = (short) (indices[i * 3 + 2] * 2);
				// Skips triangles whose indices fall outside the coordinates after the shape
				// changed.
				if (first < coordinates.length
						&& second < coordinates.length
						&& third < coordinates.length) {
					style.renderer.triangle(
							coordinates[first], coordinates[first + 1],
							coordinates[second], coordinates[second + 1],
							coordinates[third], coordinates[third + 1]);
				}
			}
		}

		// Stroke shape.
		style.renderer.setColor(style.line);
		final boolean closedShape =
				style.shapeType().equals(ShapeStyle.ShapeType.FILLED_SHAPE);
		final boolean joinEndPoints =
				outline.get(0).equals(outline.get(outline.size() - 1));
		// Closed shapes stroke every edge; open ones draw only even segments, so points pair into
		// separate lines, and a repeated closing point is left out.
		for (int i = 0; i < outline.size() - (!closedShape && joinEndPoints ? 2 : 1); i++) {
			if (closedShape || i % 2 == 0) {
				style.renderer.rectLine(
						outline.get(i),
						outline.get(i + 1),
						style.scaledLineWidth);
			}
		}

		// Draw points.
		style.renderer.setColor(style.highlight);
		for (Vector2 point : outline) {
			style.renderer.circle(
					point.x, point.y,
					style.scaledPointRadius);
		}

		style.renderer.end();

		batch.begin();
	}

	/**
	 * Sets the size of the canvas the shape is saved as. The actual size of the widget will be
	 * converted to this size, while editing.
	 *
	 * @param width The default pixmap's width.
	 * @param height The default pixmap's height.
	 */
	public final void setCanvasSize(final int width, final int height) {
		this.canvasSize.x = width;
		this.canvasSize.y = height;
		// A zero width gives an infinite scale factor until setBounds runs.
		this.model.setScaleFactor(this.canvasSize.x / this.getWidth());
	}

	/**
	 * Reverts the last action, if available. At most 40 undone actions
	 * are kept for redo.
	 */
	public final void undo() {
		// Checked twice: cheaply outside the lock to skip the gesture reset, and again inside
		// since another thread may have emptied the stack.
		if (this.history.canUndo()) {
			this.gestures.reset();
			synchronized (this.history.lock) {
				if (this.history.canUndo()) {
					// Both stacks keep their newest action first.
					final EditCommand action = this.history.undoStack.removeFirst();
					action.revert(this.history.shapeModel);
					this.history.redoStack.addFirst(action);
					// Redo is capped at 40 actions; the oldest is dropped.
					if (this.history.redoStack.size() > 40) {
						this.history.redoStack.removeLast();
					}
					this.history.refreshActions();
				}
			}
		}
	}

	/**
	 * Re-does an action that has been undone, if available.
	 */
	public final void redo() {
		if (this.history.canRedo()) {
			this.gestures.reset();
			synchronized (this.history.lock) {
				if (this.history.canRedo()) {
					final EditCommand action = this.history.redoStack.removeFirst();
					action.apply(this.history.shapeModel);
					// Push without clearing the redo stack, so further redo steps remain.
					this.history.push(action, false);
				}
			}
		}
	}

	/**
	 * Resets the zone editor to its base state.
	 */
	public final void clearShape() {
		synchronized (this.history.lock) {
			if (this.history.hasPoints()) {
				this.history.execute(new ResetAction(), true);
			}
		}
	}

	/**
	 * Resets the camera this editor is viewing.
	 */
	public final void resetCamera() {
		((OrthographicCamera)this.getStage().getCamera()).zoom = 1f;
		((OrthographicCamera)this.getStage().getCamera()).setToOrtho(false);
		// Origin is recorded after reset, so later pans are measured from the unzoomed view.
		this.cameraOrigin.set(this.getStage().getCamera().position);
		this.updateViewLimits();
	}

	/**
	 * Creates and returns a new Pixmap that contains the shape drawn by this widget, in black
	 * on a white background. The returned pixmap's dimensions are the same as the ShapeEditor's
	 * canvasSize.
	 *
	 * @param flipY should the shape's coordinates be modified to accommodate OpenGL coordinate system ?
	 * @return a Pixmap representing edited shape, on a white background.
	 */
	public final Pixmap toPixmap(final boolean flipY) {
		final List<Vector2> tempShape =
				this.model.getClosedOutline();
		// Fractional canvas sizes are truncated.
		final int canvasWidth = (int) this.canvasSize.x;
		final int canvasHeight = (int) this.canvasSize.y;
		final Pixmap result =
				new Pixmap(canvasWidth, canvasHeight, Pixmap.Format.RGBA8888);

		result.setColor(Color.WHITE);
		result.fill();

		// We cannot have shapes with less than three points.
		if (tempShape.size() >= 3) {
			// Unscaled coordinates.
			final float[] rawCoordinates =
					new float[2 * tempShape.size()];
			for (int i = 0; i < tempShape.size(); i++) {
				final Vector2 point =
						tempShape.get(i);
				rawCoordinates[i * 2] = point.x;
				rawCoordinates[i * 2 + 1] =
						flipY ? canvasHeight - point.y : point.y;
			}

			final short[] triangles =
					this.triangulator.computeTriangles(rawCoordinates).toArray();
			result.setColor(Color.BLACK);
			// Each triangle index points to an x, y pair in the coordinate array.
			for (int i = 0; i < triangles.length / 3; i++) {
				final short first = (short) (triangles[i * 3] * 2);
				final short second = (short) (triangles[i * 3 + 1] * 2);
				final short third = (short) (triangles[i * 3 + 2] * 2);
				result.fillTriangle(
						(int) rawCoordinates[first],
						(int) Math.max(0, canvasHeight - rawCoordinates[first + 1]),
						(int) rawCoordinates[second],
						(int) Math.max(0, canvasHeight - rawCoordinates[second + 1]),
						(int) rawCoordinates[third],
						(int) Math.max(0, canvasHeight - rawCoordinates[third + 1]));
			}
		}
		return result;
	}

	/**
	 * Returns a textual description of the current shape, made of points.
	 *
	 * @return a textual description of the current shape.
	 */
	public final String describe() {
		// Serialized with argument 3, unlike validation, which passes 0.
		return EditHistory.serializePoints(this.history.shapeModel.points, 3);
	}

	/** Ear clipping. */
	private void updateTriangles() {
		// Triangles are cached in widget coordinates so draw can use them unchanged.
		final List<Vector2> shapePoints = this.scalePoints(this.model.getClosedOutline());
		if(shapePoints.size() < 3){
			this.vertexCoords = null;
			this.triangleIndices = null;
			return;
		}
		this.vertexCoords = new float[2 * shapePoints.size()];
		for (int i = 0; i < shapePoints.size(); i++) {
			final Vector2 point = shapePoints.get(i);
			this.vertexCoords[i * 2] = point.x;
			this.vertexCoords[i * 2 + 1] = point.y;
		}
		final short[] triangles = this.triangulator.computeTriangles(this.vertexCoords).toArray();
		this.triangleIndices = new short[triangles.length];
		// Copied so later triangulator calls cannot change the cached indices.
		System.arraycopy(triangles, 0, this.triangleIndices, 0, triangles.length);
	}

	/*
	 * SHAPE EDITION
	 */

	protected final void applyAction(
			final EditCommand anAction,
			final boolean withListener){
		this.history.execute(anAction, withListener);
	}

	/**
	 * Occurs when the user has initiated a new touch gesture. Selects the point
	 * found at the specified coordinates, if any.
	 *
	 * @param x The x-coordinate of the pointer.
	 * @param y The y-coordinate of the pointer.
	 */
	@Override
	public final void onTouchDown( final int x, final int y){
		final Vector2 pointerPosition = this.screenToModel(x, y);
		// findPointIndex gives -1 when no point is hit; -1 means nothing is selected.
		this.selectedIndex = this.model.findPointIndex(pointerPosition);
	}

	/**
	 * Occurs when the user has finished a touch gesture.
	 *
	 * @param x The x-coordinate of the pointer.
	 * @param y The y-coordinate of the pointer.
	 */
	@Override
	public final void onTouchUp( final int x, final int y){
		final Vector2 pointerPosition = this.screenToModel(x, y);
		this.onPointDragged(this.model.findPointIndex(pointerPosition), pointerPosition);
	}

	/**
	 * Occurs when the user has clicked on the screen and kept the pointer
	 * there for a certain duration.
	 *
	 * @param x The x-coordinate of the pointer.
	 * @param y The y-coordinate of the pointer.
	 */
	@Override
	public final void onLongPress( final int x, final int y){
		final Vector2 pointerPosition = this.screenToModel(x, y);
		this.onPointReleased(this.model.findPointIndex(pointerPosition));
	}

	/**
	 * Called when a touch ends, with the index of the point found at the
	 * pointer position and that position.
	 */
	protected abstract void onPointDragged(
			final int pointIndex,
			final Vector2 pointerPosition);

	/**
	 * Called on a long press, with the index of the point found at the
	 * pointer position.
	 */
	protected abstract void onPointReleased(
			final int pointIndex);

	/**
	 * @param gesturePhase The phase of this drag gesture.
	 * @param x The x-coordinate of the current drag's location.
	 * @param y The y-coordinate of the current drag's location.
	 * @param previousX The x-coordinate of the previous drag's location.
	 * @param previousY The y-coordinate of the previous drag's location.
	 * @return true if something was dragged, false otherwise.
	 */
	@Override
	public final boolean onDragPhase(
			final TouchGestures.DragPhase gesturePhase,
			final int x,
			final int y,
			final int previousX,
			final int previousY) {

		final Vector2 newPosition =
				this.screenToModel(x, y);
		final Vector2 oldPosition =
				this.screenToModel(previousX, previousY);

		// Selection is taken at the previous position, where the drag began.
		if(gesturePhase.equals(TouchGestures.DragPhase.START)){
			this.selectedIndex =
					this.model.findPointIndex(oldPosition);
		}

		final boolean validDrag = this.selectedIndex != -1;

		if (validDrag) {
			switch (gesturePhase) {
				case START:
					final Vector2 firstPoint =
							this.model.getPoint(this.selectedIndex);
					// Remembers where the point started so the whole drag becomes one undoable
					// action.
					this.pendingSegment = new DragSegmentAction(
							this.selectedIndex,
							(int) firstPoint.x,
							(int) firstPoint.y);
					break;
				case END:
					this.pendingSegment.endX = (int) newPosition.x;
					this.pendingSegment.endY = (int) newPosition.y;
					synchronized (this.history.lock) {
						// Only the finished drag enters history; each move step below is applied
						// without notifying.
						this.history.push(this.pendingSegment, true);
					}
					this.pendingSegment = null;
					break;
				default:
					break;
			}
			// The point follows every drag phase, START and END included.
			this.applyAction(new InsertPointAction(
					this.selectedIndex,
					(int) newPosition.x,
					(int) newPosition.y), false);
		}
		return validDrag;
	}

	@Override
	public final void onPan(
			final int deltaX,
			final int deltaY) {
		final float zoom = ((OrthographicCamera)this.getStage().getCamera()).zoom;
		// Pan distance scales with zoom, so one screen pixel moves the same image distance at any
		// zoom.
		this.getStage().getCamera().translate(
				deltaX * zoom,
				deltaY * zoom,
				0);
		this.clampCamera();
	}

	@Override
	public final void onZoom(
			final int x,
			final int y,
			final int amount) {

		// Remember the pointer position
		this.lastPointer.set(x, y);

		// amount / 1000 is added to zoom, clamped to 0.2 to 2; amount 100 at zoom 1 gives 1.1.
		final float newZoom = (float) Math.max(
				0.2f, Math.min(2, ((OrthographicCamera)this.getStage().getCamera()).zoom - (-amount / 1000.0)));
		final float deltaZoom = newZoom - ((OrthographicCamera)this.getStage().getCamera()).zoom;

		// Set camera zoom
		((OrthographicCamera)this.getStage().getCamera()).zoom = newZoom;

		// Update viewport
		final float offsetX = VectorMath.deltaX(
				this.viewCenter,
				this.lastPointer);
		final float offsetY = -VectorMath.deltaY(
				this.viewCenter,
				this.lastPointer);

		// Shifting by the pointer's offset times the zoom change keeps the content under the
		// pointer roughly fixed.
		this.getStage().getCamera().translate(
				offsetX * deltaZoom,
				offsetY * deltaZoom,
				0);

		// Update ShapeEditor's model
		this.model.zoom = newZoom;
		// Point hit tolerance follows the zoom.
		this.model.updateTolerance();

		this.updateViewLimits();
	}

	@Override
	public final void onGestureEnd() { this.selectedIndex = -1; }

	@Override
	public final void onReset() {
		this.pendingSegment = null;
		this.selectedIndex = -1;
	}

	@Override
	public final void onChanged() { this.updateTriangles(); }

	/*
	 * CONVERSION
	 */

	/**
	 * Returns an image-relative point from coordinates sent by an event.
	 *
	 * A point's model coordinates depend on the image's dimensions and on how
	 * it is scaled. This method will return the corresponding point in the
	 * shape at the given screen coordinates.
	 *
	 * @param x screen x.
	 * @param y screen y.
	 * @return A point, in image relative coordinates.
	 */
	private Vector2 screenToModel(final int x, final int y) {
		final Vector2 tempCoordinates =
				this.parentToLocalCoordinates(new Vector2(x, y));
		final float scale = ((OrthographicCamera)this.getStage().getCamera()).zoom;
		// Undoes the zoom about the view centre: centre 200, local 300, zoom 0.5 gives 250.
		tempCoordinates.x = this.viewCenter.x - (this.viewCenter.x - tempCoordinates.x)
				* scale;
		tempCoordinates.y = this.viewCenter.y - (this.viewCenter.y - tempCoordinates.y)
				* scale;
		// Then the pan since the last reset, then the scale to canvas pixels.
		tempCoordinates.x -= this.cameraOrigin.x - this.getStage().getCamera().position.x;
		tempCoordinates.y -= this.cameraOrigin.y - this.getStage().getCamera().position.y;
		tempCoordinates.x = tempCoordinates.x * this.canvasSize.x / this.getWidth();
		tempCoordinates.y = tempCoordinates.y * this.canvasSize.y / this.getHeight();
		return tempCoordinates;
	}

	/**
	 * Scales the shape to match the widget's dimensions {@link #setBounds(float, float, float, float)}.
	 * @return The scaled list of points to draw on this editor.
	 * @param shape Wanted points contained in the scaled shape.
	 */
	private List<Vector2> scalePoints(final List<Vector2> shape) {
		final List<Vector2> result = new ArrayList<>(shape.size());
		for (final Vector2 point : shape) {
			final Vector2 scaledPoint = new Vector2();
			// Inverse of screenToModel's last step; a zero canvas size gives infinite coordinates.
			scaledPoint.x = point.x * this.getWidth() / this.canvasSize.x;
			scaledPoint.y = point.y * this.getHeight() / this.canvasSize.y;
			result.add(scaledPoint);
		}
		return result;
	}

	private void updateViewLimits() {
		final float scale = ((OrthographicCamera)this.getStage().getCamera()).zoom;
		// Zooming in widens the allowed pan area; at zoom 1 the margin is 0 and the camera may
		// move 30% of the size from its origin.
		final float marginX =
				(this.getWidth() / scale - this.getWidth()) / 4;
		final float marginY =
				(this.getHeight() / scale - this.getHeight()) / 4;
		this.minX = (int) (this.cameraOrigin.x - (double) 0.3f * this.getWidth() * scale - marginX);
		this.maxX = (int) (this.cameraOrigin.x + (double) 0.3f * this.getWidth() * scale + marginX);
		this.minY = (int) (this.cameraOrigin.y - (double) 0.3f * this.getHeight() * scale - marginY);
		this.maxY = (int) (this.cameraOrigin.y + (double) 0.3f * this.getHeight() * scale + marginY);
		this.clampCamera();
	}

	private void clampCamera() {
		// Each axis is clamped to the limits set by updateViewLimits.
		this.getStage().getCamera().position.x = Math.max(
				this.minX,
				Math.min(this.maxX, this.getStage().getCamera().position.x));
		this.getStage().getCamera().position.y = Math.max(
				this.minY,
				Math.min(this.maxY, this.getStage().getCamera().position.y));
	}

	/**
	 * Creates the style properties to use throughout this instance's lifecycle.
	 */
	protected abstract ShapeStyle createStyle();

	/**
	 * Disposes the model, the history, the style and the gesture detector.
	 */
	@Override
	public void dispose() {
		if(this.model != null) {
			this.model.dispose();
		}
		if(this.history != null) {
			this.history.dispose();
		}
		if(this.style != null){
			this.style.dispose();
		}
		if(this.gestures != null){
			this.gestures.dispose();
		}
	}

}
