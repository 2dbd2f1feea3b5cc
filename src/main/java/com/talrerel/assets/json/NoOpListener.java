package com.talrerel.assets.json;

public class
NoOpListener implements GestureListener {
	protected
	NoOpListener() {}

	@Override public void onStart() {}
	@Override public void onScale(float value) {}
	@Override public void onDrag(float offsetX, float offsetY) {}
	@Override public void onEnd() {}
	@Override public void onZoom(float value) {}
	@Override public void onRotate(float horizontalAngle, float verticalAngle) {}
	@Override public void onReset() {}
	@Override public void onTilt(float angle) {}
	@Override public void onMove(float strength, float angle) {}
	@Override public void onCancel() {}
	@Override public void onPinch(float value, float scale) {}
}
