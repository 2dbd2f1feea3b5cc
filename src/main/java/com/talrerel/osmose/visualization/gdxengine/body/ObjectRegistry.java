/*
 * Keeps a lazily created, shared list of scene objects. SceneObject's constructor adds each new
 * object to it through register, and unregister removes the object again. The list is
 * copy-on-write, so the filtering getters iterate a snapshot and are not disturbed by concurrent
 * adds or removes. ObjectIndex holds distance-keyed sorted maps, where the smallest key gives the
 * nearest node group.
 */
package com.talrerel.osmose.visualization.gdxengine.body;

import com.badlogic.gdx.Gdx;
import com.talrerel.osmose.visualization.gdxengine.input2.CameraHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ObjectRegistry {
	public static ObjectRegistry instance;
	public final CopyOnWriteArrayList<SceneObject> objects = new CopyOnWriteArrayList<SceneObject>();
	public CameraHolder listener;
	public final CopyOnWriteArrayList<Body> listeners = new CopyOnWriteArrayList<Body>();

	private ObjectRegistry() {
	}

	/**
	 * The first call creates the instance, and every later call returns that same object.
	 */
	public static ObjectRegistry getInstance() {
		if (instance == null)
			instance = new ObjectRegistry();
		return instance;
	}

	/**
	 * Despite its name, this collects the NodeGroup entries, in registration order.
	 */
	public final ArrayList<SceneObject> getSingles() {
		Iterator objIter = this.objects.iterator();
		ArrayList singles = new ArrayList();
		while (objIter.hasNext()) {
			SceneObject single = (SceneObject) objIter.next();
			if ((single instanceof NodeGroup)) {
				singles.add(single);
			}
		}
		return singles;
	}

	/**
	 * Collects the SceneGroup entries, in registration order.
	 */
	public final ArrayList<SceneObject> getGroups() {
		Iterator objIter = this.objects.iterator();
		ArrayList groups = new ArrayList();
		while (objIter.hasNext()) {
			SceneObject group = (SceneObject) objIter.next();
			if ((group instanceof SceneGroup)) {
				groups.add(group);
			}
		}
		return groups;
	}

	public static final class ObjectIndex {
		public SortedMap<Float, NodeGroup> singlesByDistance = new TreeMap();

		public SortedMap<Float, SceneGroup> groupsByDistance = new TreeMap();
		private final Iterator valueIterator = this.groupsByDistance.values().iterator();

		/**
		 * The map is sorted by distance, so the first key is the smallest one; an empty map gives
		 * null.
		 */
		public final NodeGroup getNearest() {
			if (!this.singlesByDistance.isEmpty()) {
				return this.singlesByDistance.get(this.singlesByDistance.firstKey());
			}
			return null;
		}
	}

	/**
	 * The contains check keeps an object from being listed twice, and the debug count is logged
	 * whether or not an add happened.
	 */
	public static void register(SceneObject object) {
		if (!getInstance().objects.contains(object)) {
			getInstance().objects.add(object);
		}
		Gdx.app.debug("Obj Ref count +", String.valueOf(getInstance().objects.size()));
	}
}
