/*
 * Plain data for one animation: an id and one entry per animated node. Each entry has separate
 * keyframe lists for translation, rotation and scaling.
 */
package com.talrerel.graphics.data;

import com.talrerel.collection.InnerArray;
import com.talrerel.math.quaternion.Quaternion2;
import com.talrerel.math.vector.vec3.Vector32;

/**
 * Per-node keyframe tracks; each track array may be null when a node lacks that channel.
 */
public final class Animation {
	public static final class Keyframe<T> {
		/**
		 * the time of this keyframe
		 */
		public float time;
		/**
		 * The value is a Vector32 for translation and scaling and a Quaternion2 for rotation, as
		 * each track's declared type fixes.
		 */
		public T value;
	}

	public static final class NodeAnimation {
		public String nodeId;
		public InnerArray<Keyframe<Vector32>> translation;
		public InnerArray<Keyframe<Quaternion2>> rotation;
		public InnerArray<Keyframe<Vector32>> scaling;
	}

	public String id;
	/**
	 * Starts empty, so nodeAnimations is never null on a new instance.
	 */
	public InnerArray<NodeAnimation> nodeAnimations = new InnerArray<>();
}
