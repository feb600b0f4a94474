/*
 * Keeps the texture registry for one renderer and moves each texture through upload, release and
 * deletion on the GL thread. registerTexture adds a texture to both textures and pendingUpload.
 * The first bindTexture call gives it a GL name, uploads its pixels, removes it from pendingUpload
 * and adds its size to usedMegabytes. unregisterTexture and releaseTexture only queue the GL name
 * in deletedGlNames and subtract usage, and flushDeletedTextures later deletes those names.
 * invalidateTextures drops every GL name, queues all textures for upload again and starts a task
 * built from their load builders.
 */
package app.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.Vector;

import app.core.Logger;
import app.core.bitmap.BitmapManager;
import app.core.bitmap.PixelBuffer;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import rs.lib.mp.Debug;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.event.Signal;
import rs.lib.mp.task.CompositeTask;

public final class TextureManager {
	public static final Companion companion = new Companion(null);

	private PixiRenderer renderer;
	public final Signal<Object> changeSignal;
	private CompositeTask reloadTask;
	private ArrayList<BaseTexture> textures;
	/**
	 * Holds textures that have no GL name yet. bindTexture removes an entry after its upload, and
	 * releaseTexture and invalidateTextures put entries back.
	 */
	private ArrayList<BaseTexture> pendingUpload;
	/**
	 * GL names wait here for flushDeletedTextures; as a Vector, each add and read is synchronized.
	 */
	private Vector<Integer> deletedGlNames;
	/**
	 * Estimated at 4 bytes per pixel of width × height: a 1024×512 texture adds
	 * 1024*512*4/1024/1024 = 2.0 MB.
	 */
	private double usedMegabytes;
	/**
	 * Limits the glTexSubImage2D error report in updateSubBitmap to the first error this manager
	 * sees.
	 */
	private boolean glErrorReported;
	/**
	 * Static, so the count that paces the BitmapManager dump is shared by every TextureManager.
	 */
	private static int flushCounter;

	public TextureManager(PixiRenderer pixiRenderer) {
		Intrinsics.checkNotNullParameter(pixiRenderer, "pixiRenderer");
		this.renderer = pixiRenderer;
		this.changeSignal = new Signal<>(false, 1, null);
		this.textures = new ArrayList<>();
		this.pendingUpload = new ArrayList<>();
		this.deletedGlNames = new Vector<>();
	}

	/**
	 * Returns true if texture was bound/uploaded successfully.
	 */
	public final boolean bindTexture(BaseTexture baseTexture, int filtering, int glActiveTextureIndex) {
		Intrinsics.checkNotNullParameter(baseTexture, "texture");
		// The wrong-thread case is only logged, and the GL calls below still run.
		if (!renderer.getThreadController().isGlThread()) {
			Logger.error("TextureManager.bindTexture() is not expected to be called in main thread=" + Thread.currentThread());
		}
		// -1 marks a texture with no GL name. Only then is storage created and data uploaded;
		// otherwise the method just binds.
		if (baseTexture.getGlTextureName() == -1) {
			// These are captured before upload and used for usedMegabytes, so storage made taller
			// by extraHeight is counted at the base height.
			int width = baseTexture.getWidth();
			int height = baseTexture.getHeight();
			// A framebuffer texture gets a new framebuffer name and empty RGBA storage of its
			// size, passed null data, so it needs no pixel buffer.
			if (baseTexture instanceof GlFramebufferTexture) {
				int[] textureNames = {0};
				((GlFramebufferTexture) baseTexture).framebuffer = createFramebuffer();
				GLES20.glGenTextures(1, textureNames, 0);
				baseTexture.setGlTextureName(textureNames[0]);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, baseTexture.getGlTextureName());
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, baseTexture.getWidth(), baseTexture.getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			} else {
				PixelBuffer pixelBuffer = baseTexture.getPixelBuffer();
				// Returning false leaves the GL name at -1 and the texture in pendingUpload, so a
				// later bind tries again.
				if (pixelBuffer == null) {
					return false;
				}
				if (Logger.enabled) {
					Logger.log("bindBaseTexture(), path=" + baseTexture.getPath() + ", texture.repeatMode=" + baseTexture.getRepeatMode() + ", filtering=" + filtering + ", name=" + renderer.name);
				}
				int[] textureNames = {0};
				GLES20.glGenTextures(1, textureNames, 0);
				baseTexture.setGlTextureName(textureNames[0]);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, baseTexture.getGlTextureName());
				if (Debug.enabled) {
					Logger.debug("glBindTexture(), texture width=" + baseTexture.getWidth() + ", height=" + baseTexture.getHeight());
				}
				// An extraHeight of -1 uploads the pixel buffer as width × height in one call.
				if (baseTexture.getExtraHeight() == -1) {
					GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, baseTexture.getPixelFormat(), width, height, 0, baseTexture.getPixelFormat(), GLES20.GL_UNSIGNED_BYTE, pixelBuffer.getData());
				} else {
					// Otherwise the storage is allocated extraHeight rows tall, and only the
					// original rows are written, starting at row 0. With originalHeight 100 and
					// extraHeight 128, this gives width × 128 storage with rows 0–99 filled.
					int extraHeight = baseTexture.getExtraHeight();
					int baseTextureOriginalHeight = baseTexture.getOriginalHeight();
					if (baseTextureOriginalHeight != pixelBuffer.getHeight()) {
						Logger.warn("height != originalHeight");
					}
					// An extraHeight below the image height would make the sub-image overrun the
					// storage, so it is reported and raised to originalHeight.
					if (extraHeight < baseTextureOriginalHeight) {
						ErrorReporter.Companion errors = ErrorReporter.Companion;
						errors.setExtra("height", height);
						errors.setExtra("extraHeight", extraHeight);
						errors.report(new IllegalStateException("extraHeight < height"));
						extraHeight = baseTextureOriginalHeight;
					}
					GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, baseTexture.getPixelFormat(), width, extraHeight, 0, baseTexture.getPixelFormat(), GLES20.GL_UNSIGNED_BYTE, null);
					GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, baseTextureOriginalHeight, baseTexture.getPixelFormat(), GLES20.GL_UNSIGNED_BYTE, pixelBuffer.getData());
				}
				if (Debug.enabled) {
					Logger.debug("glTexImage2D(), texture width=" + baseTexture.getWidth() + ", height=" + baseTexture.getHeight());
				}
				// The freshly created storage has no mipmaps, so the flag is cleared.
				baseTexture.setMipMapGenerated(false);
				// Policy 2 frees the pixel buffer after upload, and policy 0 frees it unless the
				// renderer keeps pixel buffers. Any other value keeps it.
				int memoryPolicy = baseTexture.getMemoryPolicy();
				if (memoryPolicy != 0) {
					if (memoryPolicy == 2) {
						baseTexture.releasePixelBuffer();
					}
				} else if (!this.renderer.keepPixelBuffers) {
					baseTexture.releasePixelBuffer();
				}
			}
			// This runs for both the framebuffer path and the pixel path, so a bound texture
			// leaves the upload queue.
			int index = pendingUpload.indexOf(baseTexture);
			if (index != -1) {
				pendingUpload.remove(index);
			}
			baseTexture.setCurrentRepeatMode(baseTexture.getRepeatMode());
			// Example: a 512×512 texture adds 512*512*4/1024/1024 = 1.0 MB.
			usedMegabytes += width * height * 4 / 1024.0 / 1024.0;
		}
		// The index selects the texture unit, counted from GL_TEXTURE0.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + glActiveTextureIndex);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, baseTexture.getGlTextureName());
		// Only records the filtering on the texture; this method sets no texture parameters.
		baseTexture.setCurrentFiltering(filtering);
		return true;
	}

	/**
	 * The caller owns the returned name and frees it with deleteFramebuffer, as releaseTexture
	 * does.
	 */
	public final int createFramebuffer() {
		int[] iArr = new int[1];
		GLES20.glGenFramebuffers(1, iArr, 0);
		return iArr[0];
	}

	public final void deleteFramebuffer(int framebuffer) {
		GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
	}

	/**
	 * Each factory passes this manager to the new BaseTexture; none of them adds to textures here.
	 */
	public final BaseTexture createEmptyTexture() {
		return new BaseTexture(this);
	}

	public final BaseTexture createTextureFromResource(Context context, int resourceId, int mode) {
		Intrinsics.checkNotNullParameter(context, "context");
		return new BaseTexture(this, context, resourceId, mode);
	}

	public final BaseTexture createTextureFromPath(String path, boolean option, int mode) {
		Intrinsics.checkNotNullParameter(path, "path");
		return new BaseTexture(this, path, option, mode);
	}

	/**
	 * Clears the bookkeeping without calling GL. Names queued for deletion are forgotten rather
	 * than deleted, and usedMegabytes keeps its value.
	 */
	public final void reset() {
		this.deletedGlNames.clear();
		this.textures.clear();
		this.pendingUpload.clear();
		this.reloadTask = null;
	}

	public final boolean isRegistered(BaseTexture texture) {
		Intrinsics.checkNotNullParameter(texture, "texture");
		return this.textures.contains(texture);
	}

	public final double getUsedMegabytes() {
		return this.usedMegabytes;
	}

	public final PixiRenderer getRenderer() {
		return this.renderer;
	}

	public final CompositeTask getReloadTask() {
		return this.reloadTask;
	}

	/**
	 * Returns the live list, not a copy, so a caller that changes it changes the registry; the
	 * same holds for getPendingUpload.
	 */
	public final ArrayList<BaseTexture> getTextures() {
		return this.textures;
	}

	public final ArrayList<BaseTexture> getPendingUpload() {
		return this.pendingUpload;
	}

	public final void invalidateTextures() {
		if (Logger.enabled) {
			Logger.log("RELOAD TEXTURES, TextureManager.invalidateTextures(), textures.size()=" + this.textures.size() + ", name=" + this.renderer.name);
		}
		this.usedMegabytes = 0.0d;
		CompositeTask task = new CompositeTask();
		task.setName("TextureManager.ReloadTask");
		this.reloadTask = task;
		this.pendingUpload.clear();
		int n = this.textures.size();
		for (int i = 0; i < n; i++) {
			BaseTexture baseTexture = this.textures.get(i);
			Intrinsics.checkNotNullExpressionValue(baseTexture, "textures[i]");
			// Zeroing usage and setting every name to -1 makes the next bindTexture upload each
			// texture again.
			baseTexture.setGlTextureName(-1);
			this.pendingUpload.add(baseTexture);
			LoadTaskFactory.Builder loader = baseTexture.getLoadTaskBuilder();
			// A texture without a load builder is still queued for upload but adds no step to the
			// reload task.
			if (loader != null) {
				task.add(loader.create(), true);
			}
		}
		// The old names are dropped without glDeleteTextures.
		this.deletedGlNames.clear();
		// Listeners hear of the change before the reload task starts.
		this.changeSignal.dispatch(null);
		task.start();
	}

	public final void registerTexture(BaseTexture baseTexture) {
		Intrinsics.checkNotNullParameter(baseTexture, "texture");
		// A disposed renderer is reported rather than thrown, and the texture is left
		// unregistered.
		if (this.renderer.isDisposed()) {
			IllegalStateException error = new IllegalStateException("PixiRenderer is already disposed, skipped");
			ErrorReporter.Companion errors = ErrorReporter.Companion;
			errors.report(error);
			return;
		}
		// The thread is asserted only after the disposed check has passed.
		this.renderer.getThreadController().assertThread();

		if (Logger.enabled) {
			String displayName = baseTexture.getPath();
			if (displayName == null) {
				displayName = baseTexture.getName();
			}
			Logger.log("registerTexture(), name=" + displayName + ", renderer.name=" + this.renderer.name);
		}
		// Registering twice throws rather than adding a duplicate to either list.
		if (this.textures.contains(baseTexture)) {
			throw new RuntimeException("Texture is already registered");
		}
		this.textures.add(baseTexture);
		this.pendingUpload.add(baseTexture);
	}

	public final void unregisterTexture(BaseTexture baseTexture) {
		Intrinsics.checkNotNullParameter(baseTexture, "texture");
		this.renderer.getThreadController().assertThread();
		// A bound name is queued for deletion and its usage subtracted. Unlike releaseTexture,
		// this keeps the texture's GL name value and does not delete a framebuffer.
		int glTextureName = baseTexture.getGlTextureName();
		if (glTextureName != -1) {
			this.deletedGlNames.add(glTextureName);
			double megabytes = baseTexture.getWidth() * baseTexture.getHeight() * 4 / 1024.0 / 1024.0;
			this.usedMegabytes -= megabytes;
			if (Logger.enabled) {
				String displayName = baseTexture.getPath();
				if (displayName == null) {
					displayName = baseTexture.getName();
				}
				Logger.log("Unregister texture, " + baseTexture.getWidth() + "x" + baseTexture.getHeight() + ", mb=" + megabytes + ", name=" + displayName + ", renderer.name=" + renderer.name);
			}
		} else if (Logger.enabled) {
			Logger.log("Unregister texture, texture was not bind, path=" + baseTexture.getPath() + ", skipped, name=" + renderer.name);
		}
		// The texture is removed from both lists whether or not it was bound.
		this.textures.remove(baseTexture);
		if (this.pendingUpload.contains(baseTexture)) {
			this.pendingUpload.remove(baseTexture);
		}
	}

	/**
	 * The framebuffer is deleted immediately, while the texture name is deferred. Usage is reduced
	 * for a bound texture, which stays registered and is queued for upload again.
	 */
	public final void releaseTexture(BaseTexture baseTexture) {
		Intrinsics.checkNotNullParameter(baseTexture, "texture");
		if (baseTexture instanceof GlFramebufferTexture) {
			GlFramebufferTexture framebufferTexture = (GlFramebufferTexture) baseTexture;
			if (framebufferTexture.framebuffer != -1) {
				deleteFramebuffer(framebufferTexture.framebuffer);
				framebufferTexture.framebuffer = -1;
			}
		}
		int glTextureName = baseTexture.getGlTextureName();
		if (glTextureName != -1) {
			this.deletedGlNames.add(glTextureName);
			this.usedMegabytes -= baseTexture.getWidth() * baseTexture.getHeight() * 4 / 1024.0 / 1024.0;
			baseTexture.setGlTextureName(-1);
		}
		// A texture is queued at most once, so releasing twice adds no duplicate. A texture that
		// was never bound is queued as well.
		if (!pendingUpload.contains(baseTexture)) {
			pendingUpload.add(baseTexture);
		}
	}

	/**
	 * Queues an upload of the bitmap into the texture at x, y on the GL thread.
	 */
	public final void updateSubBitmap(BaseTexture texture, int x, int y, Bitmap bitmap) {
		Intrinsics.checkNotNullParameter(texture, "texture");
		Intrinsics.checkNotNullParameter(bitmap, "bitmap");
		// Membership is checked when the update is queued, not when it runs.
		if (!textures.contains(texture)) {
			throw new IllegalStateException("TextureManager.texSubImage2D(), texture is missing in textures, path=" + texture.getPath());
		}
		// The bitmap is read only when the runnable executes on the GL thread, so its pixels at
		// that moment are what get uploaded.
		renderer.glQueue.add(new Runnable() {
			@Override
			public final void run() {
				// Binds on unit 0 first, uploading if needed, because texSubImage2D writes to the
				// bound GL_TEXTURE_2D. A texture with no pixels yet can't be bound, and the update
				// is then dropped.
				if (!bindTexture(texture, texture.getFiltering(), 0)) {
					return;
				}
				// x and y are texel offsets into mip level 0 of the texture bound on unit 0.
				GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, bitmap, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
				if (Debug.enabled) {
					Logger.debug("glTexSubImage2D, x=" + x + ", y=" + y + ", bitmap.width=" + bitmap.getWidth() + ", bitmap.height=" + bitmap.getHeight() + ", baseTexture.width=" + texture.getWidth() + ", baseTexture.height=" + texture.getHeight());
					// Errors are checked only with Debug enabled, and glErrorReported lets only
					// the first one be reported.
					int error = GLES20.glGetError();
					if (error != 0 && !TextureManager.this.glErrorReported) {
						ErrorReporter.Companion errors = ErrorReporter.Companion;
						errors.report(new IllegalStateException("glTexSubImage2D, GLES20 error=" + error));
						TextureManager.this.glErrorReported = true;
					}
				}
			}
		});
	}

	/**
	 * This calls glDeleteTextures, which needs the current GL context, yet no thread check is made
	 * here.
	 */
	public final void flushDeletedTextures() {
		if (Debug.enabled && Logger.verbose) {
			BitmapManager instance = BitmapManager.getInstance();
			if (instance != null) {
				// With verbose debug logging the dump is written on the 1st, 201st, 401st… call,
				// counted across all managers.
				if (flushCounter % 200 == 0) {
					String unifiedText = StringsKt.trimIndent("\n    BitmapManager...\n    " + instance.dump() + "\n    ");
					Logger.log(unifiedText);
				}
				flushCounter++;
			}
		}
		if (this.deletedGlNames.isEmpty()) {
			return;
		}
		int n = this.deletedGlNames.size();
		for (int i = 0; i < n; i++) {
			GLES20.glDeleteTextures(1, new int[]{this.deletedGlNames.get(i)}, 0);
		}
		this.deletedGlNames.clear();
	}

	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
