/*
 * Stand-in for the GL renderer: its GL thread is a HandlerThread of its own with no EGL surface, and
 * a frame only runs the queued GL work, binds the sprites' textures and renders the GL layers, whose
 * GLES20 calls go to whatever GLES20 the host gives.
 */
package app.texture;

import android.opengl.Matrix;
import android.os.HandlerThread;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import engine.gl.display.GlLayer;
import rs.lib.mp.RsRunnable;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.thread.ThreadController;

public abstract class PixiRenderer {
	public final String name;
	public boolean keepPixelBuffers;
	/**
	 * Work for the next frame; any thread may add to it.
	 */
	public final ConcurrentLinkedQueue<Runnable> glQueue = new ConcurrentLinkedQueue<>();
	public Stage stage;
	private final HandlerThread glThread;
	private final ThreadController threadController;
	private final TextureManager textureManager;
	private final AtomicBoolean isFrameRequested = new AtomicBoolean();
	private final RsRunnable frame = this::renderFrame;
	private volatile boolean disposed;

	protected PixiRenderer(String name) {
		this.name = name;
		glThread = new HandlerThread(name);
		glThread.start();
		threadController = new ThreadController(glThread.getLooper(), this);
		textureManager = new TextureManager(this);
	}

	public abstract int getViewportWidth();

	public abstract int getViewportHeight();

	public final ThreadController getThreadController() {
		return threadController;
	}

	public final TextureManager getTextureManager() {
		return textureManager;
	}

	public final boolean isDisposed() {
		return disposed;
	}

	public void dispose() {
		disposed = true;
		glThread.quitSafely();
	}

	/**
	 * Asks the GL thread for one frame; requests before it runs make one frame.
	 */
	public final void requestRender() {
		if (isFrameRequested.compareAndSet(false, true)) {
			threadController.queueEvent(frame);
		}
	}

	private void renderFrame() {
		isFrameRequested.set(false);
		Runnable task;
		while ((task = glQueue.poll()) != null) {
			task.run();
		}
		textureManager.flushDeletedTextures();
		if (stage == null) {
			return;
		}
		// Stage pixels, y down, to clip space.
		float[] projection = new float[16];
		Matrix.orthoM(projection, 0, 0, getViewportWidth(), getViewportHeight(), 0, -1, 1);
		render(stage, projection, false);
	}

	private void render(DisplayObject dob, float[] parentMatrix, boolean colorTransformInvalid) {
		float[] matrix = new float[16];
		Matrix.translateM(matrix, 0, parentMatrix, 0, dob.getX(), dob.getY(), 0);
		Matrix.scaleM(matrix, 0, dob.getScaleX(), dob.getScaleY(), 1);
		// A parent's new transform changes its children's composite too.
		colorTransformInvalid |= dob.isColorTransformInvalid;
		if (colorTransformInvalid) {
			dob.updateColorTransform();
		}
		if (dob instanceof TextureSprite) {
			TextureSprite sprite = (TextureSprite) dob;
			if (sprite.getTexture() != null) {
				textureManager.bindTexture(sprite.getTexture().getBaseTexture(), sprite.getFiltering(), 0);
			}
		}
		if (dob instanceof GlLayer) {
			((GlLayer) dob).doRender(matrix);
		}
		if (dob instanceof Container) {
			for (DisplayObject child : ((Container) dob).getChildren()) {
				render(child, matrix, colorTransformInvalid);
			}
		}
	}
}
