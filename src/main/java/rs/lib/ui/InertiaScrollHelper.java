/*
 * Touch callbacks feed a VelocityTracker from down to up, and up turns it into an x velocity;
 * start() then begins the chain of posted steps that runs until dx falls under a pixel.
 */
package rs.lib.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * Keeps a horizontal drag going after the finger lifts: from start() it dispatches a step every
 * frame on the main looper, from the release velocity, slowing until a step is under a pixel.
 */
public final class InertiaScrollHelper {
	private static final long STEP_MS = 16;
	private static final float FRICTION = 0.9f;

	public final Signal<Event> onStep = new Signal<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private VelocityTracker tracker;
	/**
	 * Pixels per millisecond.
	 */
	private float velocity;
	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			// For example, a release velocity of 2 px/ms gives a dx of 32, then 28.8, then 25.92
			// and so on; 33 steps are dispatched before dx drops below 1 and the chain ends.
			float dx = velocity * STEP_MS;
			if (Math.abs(dx) < 1f) {
				return;
			}
			// Friction is applied after dx is taken, so the first step uses the full release
			// velocity.
			velocity *= FRICTION;
			handler.postDelayed(this, STEP_MS);
			// The next step is reposted before dispatching, so a listener that calls stop()
			// removes it.
			onStep.dispatch(new InertiaEvent(dx));
		}
	};

	public final void onTouchDown(MotionEvent event) {
		// Any tracker left by an unfinished gesture is recycled before a new one is obtained.
		releaseTracker();
		velocity = 0f;
		tracker = VelocityTracker.obtain();
		tracker.addMovement(event);
	}

	public final void onTouchMove(MotionEvent event) {
		if (tracker != null) {
			tracker.addMovement(event);
		}
	}

	public final void onTouchUp(MotionEvent event) {
		if (tracker == null) return;
		tracker.addMovement(event);
		// A unit of 1 makes the velocity pixels per millisecond, to match STEP_MS.
		tracker.computeCurrentVelocity(1);
		velocity = tracker.getXVelocity();
		releaseTracker();
	}

	public final void onTouchCancel(MotionEvent event) {
		releaseTracker();
		velocity = 0f;
	}

	public final void start() {
		// Removing any pending step first keeps only one chain of steps alive.
		stop();
		handler.postDelayed(step, STEP_MS);
	}

	public final void stop() {
		handler.removeCallbacks(step);
	}

	public final void dispose() {
		stop();
		releaseTracker();
	}

	private void releaseTracker() {
		if (tracker != null) {
			tracker.recycle();
			tracker = null;
		}
	}

	public static final class InertiaEvent extends Event {
		public final float dx;

		public InertiaEvent(float dx) {
			super("step");
			this.dx = dx;
		}
	}
}
