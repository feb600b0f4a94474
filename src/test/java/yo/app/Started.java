package yo.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.texture.PixiRenderer;
import rs.lib.pixi.PixiRendererImpl;
import yo.lib.gl.effects.water.real.WaterLayer;
import yo.lib.gl.stage.YoGLSurfaceView;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageTouchController;

/**
 * The app started by MainActivity under Robolectric, and the loopers driven until it settles.
 */
public final class Started {
	public final ActivityController<MainActivity> controller;
	public final YoGLSurfaceView view;
	public final PixiRendererImpl renderer;
	public final YoStage yoStage;
	public final WaterLayer waterLayer;
	public final YoStageTouchController touchController;

	private Started(ActivityController<MainActivity> controller) {
		this.controller = controller;
		MainActivity activity = controller.get();
		view = activity.view;
		renderer = activity.renderer;
		sync(renderer);
		yoStage = activity.yoStage;
		waterLayer = activity.waterLayer;
		touchController = activity.touchController;
	}

	public static Started start() {
		return new Started(Robolectric.buildActivity(MainActivity.class).setup());
	}

	/**
	 * Runs the main looper and the GL thread until work that each posts to the other is done.
	 */
	public static void sync(PixiRenderer renderer) {
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			onGl(renderer, () -> null);
		}
	}

	/**
	 * Runs work on the GL thread and returns its result; what it throws is thrown here.
	 */
	public static <T> T onGl(PixiRenderer renderer, Callable<T> work) {
		Object[] result = new Object[2];
		CountDownLatch done = new CountDownLatch(1);
		renderer.getThreadController().queueEvent(() -> {
			try {
				result[0] = work.call();
			} catch (Throwable t) {
				result[1] = t;
			}
			done.countDown();
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("GL thread timed out");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (result[1] instanceof RuntimeException) throw (RuntimeException) result[1];
		if (result[1] != null) throw new AssertionError((Throwable) result[1]);
		@SuppressWarnings("unchecked") T value = (T) result[0];
		return value;
	}

	/**
	 * Reads a private field, for state that the code keeps to itself.
	 */
	public static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Sends a one-pointer touch to the view, then syncs.
	 */
	public void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		sync(renderer);
	}
}
