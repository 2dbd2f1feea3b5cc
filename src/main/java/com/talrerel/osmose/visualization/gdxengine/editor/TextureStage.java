/*
 * Shows one texture as an image with a shape editor overlay laid over the part of the stage where
 * the image is actually drawn. setTexture tears down any previous overlay and texture, then builds
 * a new image and a new editor from the provider and lays them out. On desktop, key and scroll
 * events drive the overlay's undo, redo, clear, camera reset, pan and zoom before the normal stage
 * handling runs. As a ShapeEditorCallback the stage relays edit actions and point paths to its own
 * listener, and keeps the last reported actions so that a listener set later still receives them.
 */
package com.talrerel.osmose.visualization.gdxengine.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.Viewport;

import com.talrerel.osmose.visualization.gdxengine.overlay.listener.ShapeEditorCallback;

import java.util.List;

public final class TextureStage extends Stage implements ShapeEditorCallback {
	private final EditorProvider factory;
	private ShapeEditorCallback listener;
	/**
	 * Last reported actions; kept so setListener can replay them.
	 */
	private EditAction[] phases;
	public ShapeEditor overlay;
	private Image imageActor;
	private Texture texture;

	public TextureStage(final Viewport viewport, final EditorProvider provider) {
		super(viewport);
		this.factory = provider;
	}

	@Override
	public final void dispose() {
		// The stage is disposed first, then the overlay, then the image and texture that this
		// stage owns.
		super.dispose();
		if (this.overlay != null) this.overlay.dispose();
		releaseTexture();
	}

	private void releaseTexture() {
		if (imageActor != null) {
			imageActor.remove();
			imageActor = null;
		}
		if (this.texture != null) {
			// The pixmap held by the texture data is released too, unless the data disposes of it
			// itself, as data read from a file and data made to release its pixmap already have.
			if (!this.texture.getTextureData().disposePixmap()) {
				this.texture.getTextureData().consumePixmap().dispose();
			}
			this.texture.dispose();
			this.texture = null;
		}
	}

	/**
	 * The image fills the whole stage, but Scaling.fit letterboxes the texture inside it. layout()
	 * computes the drawn image rectangle, and the overlay is given that rectangle so it covers
	 * exactly the visible texture. For example, a 200x100 texture on an 800x600 stage is drawn at
	 * 800x400 with y offset 100.
	 */
	final void layoutImage() {
		final float stageWidth = this.getWidth();
		final float stageHeight = this.getHeight();

		if (this.imageActor != null) {
			this.imageActor.setBounds(0, 0, stageWidth, stageHeight);

			if (this.overlay != null) {
				// getImageX and the related getters only hold the fitted rectangle after layout
				// has run on the new bounds.
				this.imageActor.layout();
				this.overlay.setBounds(
						this.imageActor.getImageX(),
						this.imageActor.getImageY(),
						this.imageActor.getImageWidth(),
						this.imageActor.getImageHeight()
				);
			}
		}
	}

	@Override
	public final boolean keyUp(final int keyCode) {
		// The shortcuts act only on desktop builds. The key is passed on to the stage afterwards
		// either way, so its actors still see it.
		switch (Gdx.app.getType()) {
			case Desktop:
				switch (keyCode) {
					case Input.Keys.R:
						if (this.overlay != null) this.overlay.redo();
						break;
					case Input.Keys.U:
						if (this.overlay != null) this.overlay.undo();
						break;
					case Input.Keys.ENTER:
						if (this.overlay != null) {
							// Dump the rendering to a PNG file
							final Pixmap pixmap = this.overlay.toPixmap(false);
							// A FileHandle built from a bare name resolves against the working
							// directory. The pixmap from toPixmap is disposed here once it has
							// been written.
							PixmapIO.writePNG(new FileHandle("testPixmap.png"), pixmap);
							pixmap.dispose();
						}
						break;
					case Input.Keys.FORWARD_DEL:
						if (this.overlay != null) this.overlay.clearShape();
						break;
					case Input.Keys.SPACE:
						if (this.overlay != null) this.overlay.resetCamera();
						break;
					case Input.Keys.DPAD_LEFT:
						// Each arrow key pans by 16 units. Left and down pass positive values,
						// right and up pass negative ones.
						if (this.overlay != null) this.overlay.onPan(16, 0);
						break;
					case Input.Keys.DPAD_RIGHT:
						if (this.overlay != null) this.overlay.onPan(-16, 0);
						break;
					case Input.Keys.DPAD_UP:
						if (this.overlay != null) this.overlay.onPan(0, -16);
						break;
					case Input.Keys.DPAD_DOWN:
						if (this.overlay != null) this.overlay.onPan(0, 16);
						break;
				}
				break;
		}
		return super.keyUp(keyCode);
	}

	@Override
	public final boolean scrolled(final float amountX, final float amountY) {
		// Truncating to int turns any scroll smaller than one step into 0. One step of 1 becomes a
		// zoom amount of 50, and -1 becomes -50.
		final int amount = (int) amountY;
		switch (Gdx.app.getType()) {
			case Desktop:
				if (this.overlay != null) {
					// The pointer position read from Gdx.input is converted with the overlay's
					// parentToLocalCoordinates before it is used as the zoom centre.
					final Vector2 gesture = this.overlay.parentToLocalCoordinates(
							new Vector2(Gdx.input.getX(), Gdx.input.getY())
					);
					this.overlay.onZoom((int) gesture.x, (int) gesture.y, amount * 50);
				}
				break;
		}
		return super.scrolled(amountX, amountY);
	}

	/**
	 * @param texture new texture to handle.
	 */
	public final void setTexture(final Texture texture) {
		// The old overlay is reset, detached from the stage and disposed before the new texture is
		// installed.
		if (this.overlay != null) {
			this.overlay.resetCamera();
			this.overlay.remove();
			this.overlay.dispose();
			this.overlay = null;
		}

		// The stage owns the texture passed in: releaseTexture disposes it, together with its
		// pixmap when the texture data keeps one, the next time a texture is set or the stage is
		// disposed. Passing null leaves the stage empty.
		releaseTexture();
		this.texture = texture;
		if (this.texture != null) {
			this.imageActor = new Image();
			this.imageActor.setScaling(Scaling.fit);
			this.imageActor.setDrawable(new TextureRegionDrawable(new TextureRegion(this.texture)));
			this.overlay = factory.createEditor();
			// The editor canvas is measured in texture pixels, not in stage units.
			this.overlay.setCanvasSize(this.texture.getWidth(), this.texture.getHeight());
			// Adding the image first puts the overlay above it, so the overlay is drawn on top and
			// is hit first.
			this.addActor(this.imageActor);
			this.addActor(this.overlay);
			this.layoutImage();
		}
	}

	/**
	 * @param listener new editor usage reporting listener.
	 */
	public final void setListener(final ShapeEditorCallback listener) {
		this.listener = listener;
		// Replays the cached actions so a newly set listener is brought up to date straight away.
		if (this.phases != null) onActionsAvailable(this.phases);
	}

	/**
	 * Stores the available edit actions and forwards them to the listener.
	 *
	 * @param phases {@link ShapeEditorCallback.EditAction} values to report.
	 */
	@Override
	public final void onActionsAvailable(final EditAction... phases) {
		// Stored even without a listener, so a later setListener can forward them.
		this.phases = phases;
		if (listener != null) this.listener.onActionsAvailable(phases);
	}

	/**
	 * Forwards the changed point path to the listener.
	 *
	 * @param points                user defined point path.
	 */
	@Override
	public final void onPointsChanged(List<Vector2> points) {
		if (listener != null) this.listener.onPointsChanged(points);
	}
}
