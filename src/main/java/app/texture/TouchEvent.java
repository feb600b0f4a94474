/*
 * Carries one Android MotionEvent through the display event system, together with its timestamp, a
 * consumed flag and a display object field. Coordinates and action codes are read directly from
 * the wrapped event.
 */
package app.texture;

import android.view.MotionEvent;

import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;

/**
 * Wraps a MotionEvent and answers queries from its action, with the pointer index bits masked out.
 */
public final class TouchEvent extends Event {
	private final MotionEvent event;
	private long timestamp;

	public DisplayObject action;
	public boolean consumed;

	public TouchEvent(MotionEvent motionEvent, long timestamp) {
		super("RsEvent");
		Intrinsics.checkNotNullParameter(motionEvent, "motionEvent");
		this.event = motionEvent;
		this.timestamp = timestamp;
	}

	public final int getAction() {
		return event.getAction();
	}

	public final MotionEvent getEvent() {
		return event;
	}

	public final float getX() {
		return event.getX();
	}

	public final float getY() {
		return event.getY();
	}

	public final boolean isDown() {
		int action = event.getActionMasked();
		// A secondary finger going down also counts as a down.
		return action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN;
	}

	public final boolean isMove() {
		return event.getAction() == MotionEvent.ACTION_MOVE;
	}

	public final boolean isUp() {
		int action = event.getActionMasked();
		// A cancel counts as an up, as does a secondary finger lifting.
		return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP;
	}
}
