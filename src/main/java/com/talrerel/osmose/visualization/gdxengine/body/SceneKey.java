/*
 * An empty marker interface with no members to implement.
 */
package com.talrerel.osmose.visualization.gdxengine.body;

public interface SceneKey {}
