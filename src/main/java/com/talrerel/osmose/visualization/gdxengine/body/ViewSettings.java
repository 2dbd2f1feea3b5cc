/*
 * Holds view parameters taken from the SceneRenderer singleton when constructed: position copies
 * its scaleVector, speed takes its gamma, and distance takes its luminosity.
 */
package com.talrerel.osmose.visualization.gdxengine.body;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.render.SceneRenderer;

public final class ViewSettings {
	public Vector3 position = new Vector3();
	public boolean enabled = true;
	public boolean flag = false;
	public float speed = SceneRenderer.getInstance().gamma;

	public float distance;

	public ViewSettings() {
		this.position.set(SceneRenderer.getInstance().scaleVector);
		this.distance = SceneRenderer.getInstance().luminosity;
	}
}
