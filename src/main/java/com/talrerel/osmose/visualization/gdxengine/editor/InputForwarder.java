/*
 * Passes each libGDX input event to the gesture handler of the stage's current editor overlay, and
 * reports the event as unhandled while the stage has no overlay. The overlay is read from the
 * stage on every call, so an overlay that setTexture replaces or clears takes effect at the next
 * event.
 */
package com.talrerel.osmose.visualization.gdxengine.editor;

import com.badlogic.gdx.InputProcessor;

final class InputForwarder implements InputProcessor {
	/**
	 * Shared with the stage rather than holding the overlay itself, because the stage swaps and
	 * nulls its overlay field.
	 */
	final TextureStage stage;

	InputForwarder(final TextureStage stage) {
		this.stage = stage;
	}

	@Override
	public final boolean keyDown(final int keyCode) {
		return stage.overlay != null && stage.overlay.gestures.keyDown(keyCode);
	}

	@Override
	public final boolean keyUp(final int keyCode) {
		return stage.overlay != null && stage.overlay.gestures.keyUp(keyCode);
	}

	@Override
	public final boolean keyTyped(final char character) {
		return this.stage.overlay != null && this.stage.overlay.gestures.keyTyped(character);
	}

	@Override
	public final boolean touchDown(final int x, final int y, final int pointer, final int button) {
		return this.stage.overlay != null && this.stage.overlay.gestures.touchDown(x, y, pointer, button);
	}

	@Override
	public final boolean touchUp(final int x, final int y, final int pointer, final int button) {
		return this.stage.overlay != null && this.stage.overlay.gestures.touchUp(x, y, pointer, button);
	}

	@Override
	public final boolean touchDragged(final int x, final int y, final int pointer) {
		return this.stage.overlay != null && this.stage.overlay.gestures.touchDragged(x, y, pointer);
	}

	@Override
	public final boolean mouseMoved(final int x, final int y) {
		return this.stage.overlay != null && this.stage.overlay.gestures.mouseMoved(x, y);
	}

	@Override
	public final boolean scrolled(final float amountX, final float amountY) {
		return this.stage.overlay != null && this.stage.overlay.gestures.scrolled(amountX, amountY);
	}

	@Override
	public boolean touchCancelled(final int screenX, final int screenY, final int pointer, final int button) {
		// A cancelled touch is handled as a lift, so the gesture handler drops that pointer
		// instead of keeping it pending.
		return touchUp(screenX, screenY, pointer, button);
	}
}
