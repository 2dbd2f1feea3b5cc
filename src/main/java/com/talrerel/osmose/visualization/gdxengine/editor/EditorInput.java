package com.talrerel.osmose.visualization.gdxengine.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.talrerel.osmose.tracking.Callback;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.EditHistory;
import com.talrerel.osmose.visualization.gdxengine.overlay.listener.ShapeEditorCallback;
import com.talrerel.osmose.visualization.gdxengine.input2.ModeListener;
import com.talrerel.osmose.visualization.gdxengine.input2.OverlayScreen;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.input2.RenderModeManager.RenderMode;

import java.util.List;

/**
 * An {@link InputProcessor} that can contain an instance of {@link ShapeEditor}.
 */
public abstract class EditorInput
		implements InputProcessor,
		EditorProvider,
		ShapeEditorCallback,
		ModeListener,
		OverlayScreen {

	/**
	 * The stage holding the {@link ShapeEditor}.
	 **/
	protected TextureStage stage;
	/** 
	 * Receives the input forwarded by this processor while active.
	 **/
	private InputProcessor delegate;

	/**
	 * Whether the current render mode is this editor's mode.
	 * */
	public boolean active;

	/**
	 * Creates a new {@link EditorInput} and registers it to appear in the given {@link InputMultiplexer}.
	 *
	 * @param multiplexer The VisualizationEngine's input multiplexer.
	 * @param modeManager The active mode being rendered.
	 */
	public EditorInput(
			final InputMultiplexer multiplexer,
			final RenderModeManager modeManager) {
		// Registered before the stage exists, so input can arrive before create; every handler
		// checks delegate for null.
		multiplexer.addProcessor(this);
		// Requires the manager's mode to be non-null at construction.
		this.active = modeManager.mode.equals(this.getMode());
	}

	/**
	 * Sets the background image for the {@link TextureStage} that will be shown
	 * while editing the input.
	 *
	 * @param image The new image to edit.
	 */
	public final void setPixmap(final Pixmap image) {
		// A new texture is made on every call; stage must already exist, so create must run first.
		stage.setTexture(new Texture(image));
	}

	/** 
	 * Reverts the last action, if available.
	 **/
	public final void undo() {
		stage.overlay.undo();
	}

	/** 
	 * Re-does an action that has been undone, if available.
	 **/
	public final void redo() {
		stage.overlay.redo();
	}

	/**
	 * Resets the zone editor to its base state.
	 */
	public final void clearShape() {
		this.stage.overlay.clearShape();
	}


	/**
	 * Loads a shape from its textual description. Null or empty descriptions are ignored.
	 *
	 * @param points the textual description of the points defining the shape.
	 */
	public final void loadShape(String points) {
		// Null stage, null text and empty text are all ignored silently.
		if(stage != null && points != null && ! points.isEmpty()) {
			EditHistory history = stage.overlay.history;
			history.shapeModel.setPoints(EditHistory.parsePoints(points));
			// Refreshing after the points are set lets listeners see the new undo and redo state.
			history.refreshActions();
		}
	}

	/*
	 * INPUT HANDLING
	 */
	@Override
	public boolean keyDown(final int keyCode) {
		// Input is consumed only while this editor's mode is active and create has run; otherwise
		// it falls through to later processors.
		return active && delegate != null && delegate.keyDown(keyCode);
	}

	@Override
	public boolean keyUp(final int keyCode) {
		return active && delegate != null && delegate.keyUp(keyCode);
	}

	@Override
	public boolean keyTyped(final char character) {
		return active && delegate != null && delegate.keyTyped(character);
	}

	@Override
	public boolean touchDown(
			final int screenX,
			final int screenY,
			final int pointer,
			final int button) {
		return active && delegate != null
				&& delegate.touchDown(screenX, screenY, pointer, button);
	}

	@Override
	public boolean touchUp(
			final int screenX,
			final int screenY,
			final int pointer,
			final int button) {
		return active && delegate != null
				&& delegate.touchUp(screenX, screenY, pointer, button);
	}

	@Override
	public boolean touchDragged(final int screenX, final int screenY, final int pointer) {
		return active && delegate != null
				&& delegate.touchDragged(screenX, screenY, pointer);
	}

	@Override
	public boolean mouseMoved(final int screenX, final int screenY) {
		return active && delegate != null && delegate.mouseMoved(screenX, screenY);
	}

	@Override
	public boolean scrolled(final float amountX, final float amountY) {
		return active && delegate != null && delegate.scrolled(amountX, amountY);
	}

	@Override
	public boolean touchCancelled(final int screenX, final int screenY, final int pointer, final int button) {
		return touchUp(screenX, screenY, pointer, button);
	}

	/*
	 * SCREEN METHODS
	 */

	@Override
	public final void create(){
		stage = new TextureStage(new ScreenViewport(), this);
		stage.setListener(this);
		// The stage gets input first, then its edit listener; a handler that returns true stops
		// the rest.
		delegate = new InputMultiplexer(stage, new InputForwarder(stage));
	}

	@Override
	public final void resize(final int width, final int height) {
		// Keeping the camera centred before the image layout means the image is placed against the
		// new viewport.
		stage.getViewport().update(width, height, true);
		stage.layoutImage();
	}

	@Override
	public final void pause() {
		// Do nothing
	}

	@Override
	public final void resume() {
		// Drawing happens here, on resume, rather than in render, which does nothing.
		if (active && stage != null) {
			stage.draw();
			this.drawOverlay();
		}
	}

	@Override
	public final void hide() {
		// Hide advances the stage's actors, and only while active; stage must not be null then.
		if(! active){ return; }

		stage.act(Gdx.graphics.getDeltaTime());
	}

	@Override
	public final void render(){
		return;
	}

	@Override
	public final void update(){
		return;
	}


	/**
	 * Renders the zone editor's widgets, overlaid on top of the editor canvas.
	 */
	protected abstract void drawOverlay();

	/**
	 * Disposes the stage, if any.
	 */
	public void disposeStage(){
		if(stage != null){
			// Set to null so a second call and the null checks elsewhere do nothing.
			stage.dispose();
			stage = null;
		}
	}

	/*
	 * MODE LISTENER
	 */

	protected abstract RenderMode getMode();

	@Override
	public final void onModeChanged(
			final RenderMode oldMode,
			final RenderMode mode){
		// Only inactive editors drop their texture, releasing the background when leaving this
		// mode.
		if (! active && stage != null) {
			// Clear the texture and restore this listener.
			stage.setTexture((Texture)null);
			stage.setListener(this);
		}
	}

	@Override
	public void onModeChangedWithOptions(
			RenderMode oldMode,
			RenderMode mode,
			Callback callback){
		// Active is updated only by this overload; the two-argument one reads the current value.
		this.active = mode.equals(this.getMode());
	}

	@Override
	public final void onReset() {
	}


	/*
	 * EDIT CALLBACK
	 */

	@Override
	public void onActionsAvailable(final ShapeEditorCallback.EditAction... actions) {
	}

	@Override
	public void onPointsChanged(final List<Vector2> points) {
	}



}
