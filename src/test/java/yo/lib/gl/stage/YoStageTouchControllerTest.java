/*
 * Drives YoStageTouchController with synthetic MotionEvents sent to the app's view and checks how
 * gestures act on the stage. Horizontal swipes step the local time and coast on, and downward
 * drags report vertical progress. Two-finger moves pan and zoom the landscape and store the result
 * in its info, and taps and double taps reach their listeners. Each touch first lets 20 ms of
 * main-looper time pass and then syncs the main looper with the GL thread, so gesture timing
 * follows the order of touch and idle calls. Listeners append to got, and tests compare that list
 * with the expected order of events.
 */
package yo.lib.gl.stage;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.texture.TextureHandle;
import app.texture.TextureSprite;
import app.texture.TouchEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.stage.ClassicStage;
import yo.app.Started;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.MomentModel.MomentController;

@RunWith(RobolectricTestRunner.class)
public class YoStageTouchControllerTest {
	/**
	 * Pointer actions carry the pointer index in the bits above ACTION_POINTER_INDEX_SHIFT; index
	 * 1 is the second finger.
	 */
	private static final int POINTER_1_DOWN = ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT);
	private static final int POINTER_1_UP = ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT);
	/**
	 * JUnit builds a new instance for each test, so each test starts its own app and an empty got
	 * list; stop destroys the app afterwards.
	 */
	private final Started app = Started.start();
	private final YoStageTouchController controller = app.touchController;
	private final MomentController moment = app.yoStage.stageModel.momentModel.momentController;
	private final List<Object> got = new ArrayList<>();

	@After
	public void stop() {
		app.controller.destroy();
	}

	/**
	 * 20 ms later, sends a touch with a pointer at each x, y pair.
	 */
	private void touch(int action, float... xy) {
		// Advancing the looper clock first puts consecutive events 20 ms apart.
		idle(20);
		int n = xy.length / 2;
		PointerProperties[] properties = new PointerProperties[n];
		PointerCoords[] coords = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new PointerProperties();
			// Pointer ids follow argument order, so the first x, y pair is pointer 0.
			properties[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// All n pointers go in one event, with x and y precision 1 and no meta state or flags.
		app.view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
		Started.sync(app.renderer);
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Started.sync(app.renderer);
	}

	/**
	 * The listener ignores its event and appends only the name.
	 */
	private <T> EventListener<T> record(String name) {
		return e -> got.add(name);
	}

	private long time() {
		return moment.getMoment().getLocalTimeMs();
	}

	/**
	 * Sets the moment's local time on the GL thread and waits until that is done.
	 */
	private void setTime(long ms) {
		Started.onGl(app.renderer, () -> {
			moment.setInstantLocalTimeMs(ms);
			return null;
		});
	}

	/**
	 * Drags a fifth of the 320 px screen to the right, in two moves, and releases.
	 */
	private void swipe(float x, float y) {
		// A 64 px drag is a fifth of the 320 px width; the tests expect it to step the time by one
		// hour.
		touch(ACTION_DOWN, x, y);
		touch(ACTION_MOVE, x + 32, y);
		touch(ACTION_MOVE, x + 64, y);
		touch(ACTION_UP, x + 64, y);
	}

	/**
	 * Pans by 30 px, then spreads the fingers around x 180 until a pinch step is capped at 1.1, and
	 * releases.
	 */
	private void panAndPinch(float y) {
		// Fingers start at x 50 and 250, centre 150 and 200 apart. The first move shifts both by
		// 30, so only the centre moves, to 180. The next two spread them to 300 and then 360 apart
		// around 180, and the tests expect the zoom to end at 1.1.
		touch(ACTION_DOWN, 50, y);
		touch(POINTER_1_DOWN, 50, y, 250, y);
		touch(ACTION_MOVE, 80, y, 280, y);
		touch(ACTION_MOVE, 30, y, 330, y);
		touch(ACTION_MOVE, 0, y, 360, y);
		touch(POINTER_1_UP, 0, y, 360, y);
		touch(ACTION_UP, 0, y);
	}

	private void doubleTap() {
		for (int i = 0; i < 2; i++) {
			touch(ACTION_DOWN, 100, 200);
			touch(ACTION_UP, 100, 200);
		}
		// The closing second lets the single-tap delay pass before the caller checks got and the
		// time.
		idle(1000);
	}

	@Test
	public void stopEndsInertiaAndDisposeUnhooksTouchesForGood() {
		swipe(100, 200);
		// After stop, inertia from the swipe no longer moves the time. The tap sent before dispose
		// never reaches the single listener, since dispose comes before the tap delay runs out.
		// start after dispose brings no touch handling back, so the later swipe leaves both the
		// time and got unchanged.
		controller.stop();
		long time = time();
		idle(1000);
		assertEquals(time, time());

		controller.onSingleDetouch.add(record("single"));
		touch(ACTION_DOWN, 100, 200);
		touch(ACTION_UP, 100, 200);
		controller.dispose();
		controller.start();
		idle(1000);
		swipe(100, 200);
		assertEquals(time, time());
		assertEquals(List.of(), got);
	}

	@Test
	public void horizontalSwipeStepsTimeAndInertiaGoesOn() {
		controller.onHorizontalSwipeStart.add(record("start"));
		controller.onHorizontalSwipeEnd.add(record("end"));
		// From midnight one swipe adds exactly 3600000 ms and fires start then end; the time keeps
		// growing after release and has stopped changing by about 2100 ms later.
		setTime(0);
		swipe(100, 200);
		assertEquals(3600000, time());
		assertEquals(List.of("start", "end"), got);
		idle(100);
		long time = time();
		assertTrue(time > 3600000);
		idle(2000);
		assertTrue(time() > time);
		time = time();
		idle(1000);
		assertEquals(time, time());

		// With LOOK_LEFT_HIDDEN set, the same swipe steps the time back an hour; finally resets
		// the static flag so later tests see the default.
		ClassicStage.LOOK_LEFT_HIDDEN = true;
		try {
			setTime(0);
			swipe(100, 200);
			assertEquals(-3600000, time());
		} finally {
			ClassicStage.LOOK_LEFT_HIDDEN = false;
		}
	}

	@Test
	public void cancelEndsTheSwipeAndTheNextTapStartsAfresh() {
		controller.onHorizontalSwipeEnd.add(record("end"));
		controller.onSingleDetouch.add(record("single"));
		touch(ACTION_DOWN, 100, 200);
		touch(ACTION_MOVE, 132, 200);
		// Cancel after a 32 px move ends the swipe; the next touch, moving only 1 px, counts as a
		// tap, fires single and leaves the time at 0.
		touch(ACTION_CANCEL, 132, 200);
		idle(1000);
		setTime(0);
		touch(ACTION_DOWN, 100, 200);
		touch(ACTION_MOVE, 101, 200);
		touch(ACTION_UP, 101, 200);
		idle(1000);
		assertEquals(0, time());
		assertEquals(List.of("end", "single"), got);
	}

	@Test
	public void downwardDragIsAVerticalSwipe() {
		controller.onVerticalSwipeStart.add(record("start"));
		controller.onVerticalSwipeProgress.add((TouchEvent e) -> got.add(e.getY()));
		controller.onVerticalSwipeEnd.add(record("end"));
		setTime(0);
		// The first 3, 4 px move reports nothing; the later moves report their y, 150 and 170,
		// between start and end, and the time stays at 0.
		touch(ACTION_DOWN, 100, 100);
		touch(ACTION_MOVE, 103, 104);
		touch(ACTION_MOVE, 110, 150);
		touch(ACTION_MOVE, 110, 170);
		touch(ACTION_UP, 110, 170);
		assertEquals(List.of("start", 150f, 170f, "end"), got);
		assertEquals(0, time());
	}

	@Test
	public void twoFingersPanAndPinchTheViewWithADefaultTransformOnly() {
		LandscapeView view = app.yoStage.landscape.getView();
		panAndPinch(200);
		assertEquals(15, view.getX(), 0.01);
		assertEquals(-20, view.getY(), 0.01);
		assertEquals(1.1, view.getZoom(), 0.0001);

		// Without a default transform, the same gesture leaves pan and zoom as they were.
		Started.onGl(app.renderer, () -> {
			view.setDefaultTransform(null);
			return null;
		});
		panAndPinch(200);
		assertEquals(15, view.getX(), 0.01);
		assertEquals(1.1, view.getZoom(), 0.0001);
	}

	@Test
	public void endOfTransformingStoresTheTransformInTheInfo() {
		LandscapeInfo info = app.yoStage.landscape.getInfo();
		info.getOnChange().add(record("info"));
		// The flag is expected to be true when the gesture starts and false when it ends, with the
		// info change coming only after that; the transform goes into orientation 1, and
		// orientation 2 keeps none.
		controller.onLandscapeTransformingChange.add((Object e) -> got.add(controller.isLandscapeTransforming()));
		panAndPinch(200);
		assertEquals(List.of(true, false, "info"), got);
		assertEquals(15, info.getOrientationInfo(1).getTransform().getPanX(), 0.01);
		assertEquals(1.1, info.getOrientationInfo(1).getTransform().getScale(), 0.0001);
		assertNull(info.getOrientationInfo(2).getTransform());
	}

	@Test
	public void tapIsASingleDetouchAndDoubleTapGoesLive() {
		controller.onSingleDetouch.add(record("single"));
		controller.onDoubleTouch.add((Event e) -> {
			got.add("double");
			// consumed is false for the first double tap, when got holds two entries, and true for
			// the second, with three; only the unconsumed one lets the controller move the time
			// off 0.
			e.consumed = got.size() > 2;
		});
		touch(ACTION_DOWN, 100, 200);
		touch(ACTION_UP, 100, 200);
		// The single detouch fires between 250 and 300 ms after the up, not at once.
		idle(250);
		assertEquals(List.of(), got);
		idle(50);
		assertEquals(List.of("single"), got);

		setTime(0);
		doubleTap();
		assertNotEquals(0, time());
		setTime(0);
		doubleTap();
		assertEquals(List.of("single", "double", "double"), got);
		assertEquals(0, time());
	}

	@Test
	public void touchOnAnObjectOutsideTheStageMovesNothing() {
		// A 64x64 sprite at the stage origin covers (10, 30), so a swipe there moves neither the
		// time nor the swipe listeners; the same swipe at (100, 200), off the sprite, fires start.
		Started.onGl(app.renderer, () -> {
			TextureHandle texture = new TextureHandle(app.renderer.getTextureManager().createTextureFromPath("landscape/photo.png", true, 0));
			app.yoStage.getStage().addChild(new TextureSprite(texture));
			return null;
		});
		controller.onHorizontalSwipeStart.add(record("start"));
		setTime(0);
		swipe(10, 30);
		assertEquals(0, time());
		assertEquals(List.of(), got);
		idle(1000);
		swipe(100, 200);
		assertEquals(List.of("start"), got);
	}

	@Test
	public void touchEventTellsDownMoveAndUp() {
		// DOWN and POINTER_DOWN count as down, MOVE as move, and UP, CANCEL and POINTER_UP all as
		// up, which gives ddmuuu.
		int[] actions = {ACTION_DOWN, ACTION_POINTER_DOWN, ACTION_MOVE, ACTION_UP, ACTION_CANCEL, ACTION_POINTER_UP};
		String kinds = "";
		for (int action : actions) {
			TouchEvent e = new TouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0), 0);
			kinds += (e.isDown() ? "d" : "") + (e.isMove() ? "m" : "") + (e.isUp() ? "u" : "");
		}
		assertEquals("ddmuuu", kinds);
	}
}
