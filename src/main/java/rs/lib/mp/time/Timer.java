package rs.lib.mp.time;

import android.os.Handler;
import android.os.Looper;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * Ticks on the main looper every delay milliseconds and stops itself after repeatCount ticks; a
 * repeatCount of 0 ticks until stopped.
 */
public final class Timer {
	public final Signal<Event> onTick = new Signal<>();
	private final long delay;
	private final int repeatCount;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int tickCount;
	private boolean isRunning;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			tickCount++;
			if (repeatCount != 0 && tickCount >= repeatCount) {
				isRunning = false;
			} else {
				handler.postDelayed(this, delay);
			}
			onTick.dispatch(new Event("tick"));
		}
	};

	public Timer(long delay, int repeatCount) {
		this.delay = delay;
		this.repeatCount = repeatCount;
	}

	public final boolean isRunning() {
		return isRunning;
	}

	public final void start() {
		if (isRunning) return;
		isRunning = true;
		handler.postDelayed(tick, delay);
	}

	public final void stop() {
		isRunning = false;
		handler.removeCallbacks(tick);
	}

	/**
	 * Stops the timer and clears its tick count.
	 */
	public final void reset() {
		stop();
		tickCount = 0;
	}
}
