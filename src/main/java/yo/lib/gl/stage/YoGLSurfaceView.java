/*
 * A GL view that forwards every touch to onTouch listeners, stamped with the wall-clock time.
 */
package yo.lib.gl.stage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import app.texture.TouchEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

public final class YoGLSurfaceView extends GLSurfaceView {
	/**
	 * Dispatches each touch as a TouchEvent, on the main thread.
	 */
	public final Signal<Event> onTouch = new Signal<>();

	public YoGLSurfaceView(Context context) {
		super(context);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		onTouch.dispatch(new TouchEvent(event, System.currentTimeMillis()));
		// Returning true consumes the down event, so Android keeps delivering the move and up
		// events of that gesture to this view.
		return true;
	}
}
