/*
 * Binds a Handler to the GL looper so that work can be posted there, and compares the caller's
 * looper with it to enforce that calls arrive on that thread.
 */
package rs.lib.mp.thread;

import android.os.Handler;
import android.os.Looper;

import app.texture.PixiRenderer;
import rs.lib.mp.RsRunnable;

/**
 * Runs work on the renderer's GL thread and checks that calls arrive there.
 */
public final class ThreadController {
	private final Handler handler;
	public final PixiRenderer renderRequester;

	public ThreadController(Looper glLooper, PixiRenderer renderRequester) {
		this.handler = new Handler(glLooper);
		this.renderRequester = renderRequester;
	}

	public final boolean isGlThread() {
		// This is true only on the thread that runs that looper; a thread without a looper gets
		// null and fails.
		return Looper.myLooper() == handler.getLooper();
	}

	public final void assertThread() {
		if (!isGlThread()) {
			throw new IllegalStateException("Not the GL thread, thread=" + Thread.currentThread());
		}
	}

	public final void requireGlThread() {
		assertThread();
	}

	public final void queueEvent(RsRunnable runnable) {
		// Posting only queues the runnable, which runs later on the GL thread in posting order.
		handler.post(runnable);
	}
}
