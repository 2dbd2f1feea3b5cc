/*
 * Turns raw pointer events into taps, long presses, drag phases, pans and pinch zooms for a
 * GestureListener. TouchState tracks up to three pointers, keeping each one's touch-down position
 * and current position. With a single pointer, a tap is pending and a timer is armed for a long
 * press. Movement past tapSlop starts a drag that the listener may consume through onDragPhase.
 * Movement that is not consumed and goes past dragThreshold becomes panning. A second pointer
 * switches to pinch tracking. touchUp ends whatever is in progress, and when the last pointer
 * lifts, onGestureEnd fires. Y values given to the listener are flipped to bottom-up using
 * invertY, except the pan deltas and the zoom centre.
 */
package com.talrerel.osmose.visualization.gdxengine.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TouchGestures extends InputAdapter implements Disposable {
	/**
	 * Delay before a held single touch is reported as a long press, in seconds.
	 */
	private static final float TAP_TIME = 0.8F;
	/**
	 * Distance a pointer must move before a drag starts.
	 */
	private final int tapSlop;
	/**
	 * Distance a pointer must move before panning starts.
	 */
	private final int dragThreshold;
	/**
	 * Minimum change of the distance between two pointers to start a pinch.
	 */
	private final int twistThreshold;

	private final GestureListener listener;

	private final TouchState touchState = new TouchState();
	private final TapTimer tapTimer = new TapTimer();

	public TouchGestures(final GestureListener listener) {
		this.listener = listener;

		// Thresholds scale with density, e.g. density 2 gives a tapSlop of 16 px and 40 px for the
		// other two.
		this.tapSlop = (int) (8 * Gdx.graphics.getDensity());
		this.dragThreshold = (int) (20 * Gdx.graphics.getDensity());
		this.twistThreshold = (int) (20 * Gdx.graphics.getDensity());
	}

	@Override
	public final boolean touchDown(int x, int y, int pointer, int button) {
		boolean eventUsed = false;

		// A new pointer is ignored while a drag is running, when three pointers are already down,
		// or when the same id is already tracked.
		if (!touchState.dragging && touchState.pointerIds.size() < 3 && !touchState.pointerIds.contains(pointer)) {
			touchState.pointerIds.add(pointer);
			touchState.previousPositions.put(pointer, new Vector2(x, y));
			touchState.currentPositions.put(pointer, new Vector2(x, y));
			// Only a first pointer re-arms the tap. A second or third pointer leaves it false,
			// which cancels the long-press timer below.
			touchState.tapPending = false;

			switch (touchState.pointerIds.size()) {
				case 1:
					touchState.tapPending = true;
					tapTimer.pointerId = pointer;
					// The timer is not scheduled again while it is still pending, so only the id
					// of the latest first pointer is read when it fires.
					if (!tapTimer.isScheduled()) Timer.schedule(tapTimer, TAP_TIME);
					touchState.lastPoint = new Vector2(x, y);
					break;
				case 2:
					touchState.lastPinchDistance = pinchDistance();
					break;
				default:
					break;
			}

			if (!touchState.tapPending) tapTimer.cancel();

			if (this.listener != null) this.listener.onTouchDown(x, invertY(y));
			eventUsed = true;
		}

		return eventUsed || super.touchDown(x, y, pointer, button);
	}

	@Override
	public final boolean touchDragged(int x, int y, int pointer) {
		boolean eventUsed = false;
		if (touchState.pointerIds.contains(pointer)) {
			boolean notify = false;
			Vector2 previous;
			boolean forceR = false;
			double dis;
			Vector2 gesture;

			// The previous position is never updated while dragging, so it stays at the touch-down
			// point, which is what the drag phases report as initX and initY.
			touchState.currentPositions.get(pointer).set(x, y);
			previous = touchState.previousPositions.get(pointer);
			switch (touchState.pointerIds.size()) {
				case 1:
					// After two or more pointers have been down, a lone remaining pointer does
					// nothing until every pointer has lifted.
					if (!touchState.multiTouch) {
						if (!touchState.dragActive) {
							if (!touchState.dragging) {
								// The drag starts once the pointer is more than tapSlop from where
								// it went down. Shorter moves still fall through to the pan check.
								if (VectorMath.distance(previous, new Vector2(x, y)) > this.tapSlop) {
									touchState.dragging = true;
									if (listener == null) notify = true;
									else {
										gesture = previous;
										// A listener that returns true consumes the move, so no
										// pan is done. With no listener, or a false return, the
										// same move is also checked for panning.
										notify = !listener.onDragPhase(
												DragPhase.START,
												x,
												invertY(y),
												(int) gesture.x,
												invertY((int) gesture.y)
										);
									}
									forceR = true;
								} else {
									notify = true;
								}
							} else {
								if (this.listener == null) notify = true;
								else {
									gesture = previous;
									notify = !this.listener.onDragPhase(
											DragPhase.MIDDLE,
											x,
											invertY(y),
											(int) gesture.x,
											invertY((int) gesture.y)
									);
								}
								forceR = true;
							}
						} else {
							// Once panning is active, onDragPhase is no longer called and every
							// move pans.
							notify = true;
						}
						if (notify) {
							gesture = new Vector2(x, y);
							// Deltas are the last point minus the new point on x, and the reverse
							// on y. For example, moving from (100,100) to (130,100) with a 20 px
							// threshold gives a distance of 30, so panning starts with onPan(-30,
							// 0).
							if (touchState.dragActive) {
								if (this.listener != null) this.listener.onPan(
										(int) VectorMath.deltaX(touchState.lastPoint, gesture),
										(int) (-VectorMath.deltaY(touchState.lastPoint, gesture))
								);
								touchState.lastPoint = gesture;
								forceR = true;
							} else if (VectorMath.distance(touchState.lastPoint, gesture) > this.dragThreshold) {
								// lastPoint is null when a pointer goes down while another is
								// already held, or after one of two pointers has lifted.
								// VectorMath then returns a distance of 0, so panning does not
								// start from that state.
								touchState.dragActive = true;
								if (this.listener != null) this.listener.onPan(
										(int) VectorMath.deltaX(touchState.lastPoint, gesture),
										(int) (-VectorMath.deltaY(touchState.lastPoint, gesture))
								);
								touchState.lastPoint = gesture;
								forceR = true;
							}
						}
					}
					break;
				case 2:
					// The midpoint is given in raw screen coordinates. Its y is not inverted.
					touchState.multiTouch = true;
					dis = pinchDistance();
					gesture = null;
					if (touchState.pointerIds.size() == 2) {
						final Vector2 first = touchState.currentPositions.get(touchState.pointerIds.get(0));
						final Vector2 second = touchState.currentPositions.get(touchState.pointerIds.get(1));
						gesture = new Vector2((first.x + second.x) / 2, (first.y + second.y) / 2);
					}
					// The distance change must first pass twistThreshold, after which every move
					// is reported. The amount is the old distance minus the new one, so fingers
					// closing from 200 to 170 give onZoom(..., 30), and 170 becomes the new
					// reference.
					if (!touchState.pinchStarted && Math.abs(touchState.lastPinchDistance - dis) > this.twistThreshold) {
						touchState.pinchStarted = true;
						if (this.listener != null) this.listener.onZoom(
								(int) gesture.x,
								(int) gesture.y,
								(int) (touchState.lastPinchDistance - dis)
						);
						touchState.lastPinchDistance = dis;
						forceR = true;
					} else if (touchState.pinchStarted) {
						if (this.listener != null) this.listener.onZoom(
								(int) gesture.x,
								(int) gesture.y,
								(int) (touchState.lastPinchDistance - dis)
						);
						touchState.lastPinchDistance = dis;
						forceR = true;
					}
					break;
				default:
					touchState.multiTouch = true;
					break;
			}

			// Once a drag has started, the tap and long press are abandoned.
			if (touchState.tapPending) {
				if (touchState.dragging) {
					touchState.tapPending = false;
					tapTimer.cancel();
				}
			}
			// The event counts as used only when something was reported or a state changed.
			eventUsed = forceR;
		}
		return eventUsed || super.touchDragged(x, y, pointer);
	}

	@Override
	public final boolean touchUp(int x, int y, int pointer, int button) {
		boolean eventUsed = false;

		if (touchState.pointerIds.contains(pointer)) {
			boolean forceR = false;

			// A tap is still pending only if neither a drag nor the long-press timer has ended it,
			// so a long press is never also reported as a tap.
			if (touchState.tapPending) {
				tapTimer.cancel();
				if (this.listener != null) this.listener.onTouchUp(x, invertY(y));
				forceR = true;
			}

			if (touchState.dragging) {
				touchState.dragging = false;
				// END reports the lift point together with the touch-down point of the lifting
				// pointer.
				final Vector2 previous = touchState.previousPositions.get(pointer);

				if (this.listener != null) this.listener.onDragPhase(
						DragPhase.END,
						x,
						invertY(y),
						(int) previous.x,
						invertY((int) previous.y)
				);
				forceR = true;
			}

			if (touchState.dragActive) {
				touchState.dragActive = false;
				forceR = true;
			}

			if (touchState.pinchStarted) {
				touchState.pinchStarted = false;
				forceR = true;
			}

			// The cast makes this remove by value. An int argument would call remove(int index) on
			// the list instead.
			this.touchState.pointerIds.remove((Integer) pointer);
			touchState.previousPositions.remove(pointer);
			touchState.currentPositions.remove(pointer);

			// With fewer than two pointers left, the pan anchor and the pinch reference are
			// dropped.
			if (touchState.pointerIds.size() < 2) {
				touchState.lastPoint = null;
				touchState.lastPinchDistance = 0D;
			}

			// Multi-touch mode and onGestureEnd are reset only together, and only when a listener
			// is present and no pointers remain.
			if (this.listener != null && touchState.pointerIds.isEmpty()) {
				touchState.multiTouch = false;
				this.listener.onGestureEnd();
			}

			eventUsed = forceR;
		}

		return eventUsed || super.touchUp(x, y, pointer, button);
	}

	/**
	 * The result is 0 unless exactly two pointers are tracked.
	 */
	private double pinchDistance() {
		double distance = 0f;
		if (touchState.pointerIds.size() == 2) distance = VectorMath.distance(
				touchState.currentPositions.get(touchState.pointerIds.get(0)),
				touchState.currentPositions.get(touchState.pointerIds.get(1))
		);
		return distance;
	}

	/**
	 * Flips top-down screen y to bottom-up using the window height, e.g. height 800 turns y 100
	 * into 700.
	 */
	private static int invertY(int y) {
		return Gdx.graphics.getHeight() - y;
	}

	/**
	 * Drops all tracking. The listener hears onReset only if a pointer was down at the time.
	 */
	public final void reset() {
		final boolean activeTouches = !this.touchState.pointerIds.isEmpty();

		touchState.clear();
		if (activeTouches && this.listener != null) this.listener.onReset();
	}

	@Override
	public final void dispose() {
		touchState.clear();
	}

	public interface GestureListener {
		void onTouchDown(int x, int y);

		void onTouchUp(int x, int y);

		void onPan(int deltaX, int deltaY);

		void onLongPress(int x, int y);

		void onZoom(int initX, int initY, int distance);

		void onGestureEnd();

		boolean onDragPhase(DragPhase phase, int x, int y, int initX, int initY);

		void onReset();
	}

	/**
	 * Mutable state shared by the touch handlers and TapTimer. It holds one gesture at a time and
	 * is wiped by clear().
	 */
	private static final class TouchState {
		/**
		 * Tap / long press detection trigger
		 */
		private boolean tapPending;
		/**
		 * Dragging and multi-touch indicators
		 */
		private boolean dragging, multiTouch;
		/**
		 * Panning indicator
		 */
		private boolean dragActive;
		/**
		 * Last panning point
		 */
		private Vector2 lastPoint;
		/**
		 * Pinch indicator
		 */
		private boolean pinchStarted;
		/**
		 * On-going pinch distance
		 */
		private double lastPinchDistance;
		/**
		 * Previous positions (per touch).
		 */
		private final Map<Integer, Vector2> previousPositions = new HashMap<Integer, Vector2>(2);
		/**
		 * Current positions (per touch).
		 */
		private final Map<Integer, Vector2> currentPositions = new HashMap<Integer, Vector2>(2);
		/**
		 * Running touch pointers/identifiers
		 */
		private final List<Integer> pointerIds = new ArrayList<Integer>();

		private void clear() {
			this.pointerIds.clear();
			this.previousPositions.clear();
			this.currentPositions.clear();

			this.dragging = this.multiTouch = this.dragActive = false;
			this.lastPoint = null;
			this.pinchStarted = false;
			this.lastPinchDistance = 0F;

			this.tapPending = false;
		}
	}

	/**
	 * Fires TAP_TIME after a first pointer goes down, unless a drag, a second pointer or a lift
	 * cancels it first.
	 */
	private final class TapTimer extends Timer.Task {
		private int pointerId;

		@Override
		public final void run() {
			// Clearing the pending tap stops the later touchUp from also reporting a tap.
			TouchGestures.this.touchState.tapPending = false;
			// The long press is reported at the touch-down position. It is skipped if that pointer
			// is no longer tracked.
			final Vector2 pos = TouchGestures.this.touchState.previousPositions.get(pointerId);
			if (TouchGestures.this.listener != null && pos != null)
				TouchGestures.this.listener.onLongPress((int) pos.x, invertY((int) pos.y));
		}
	}

	public enum DragPhase {
		START, MIDDLE, END
	}
}
