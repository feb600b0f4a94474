package app.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import app.core.bitmap.PixelBuffer;
import app.core.gl.util.GlTexture;
import rs.lib.mp.Platform;

/**
 * A texture known to a TextureManager, which uploads its pixels on the GL thread. A texture
 * registers itself with its manager when made, so it is made on the GL thread.
 */
public class BaseTexture {
	private final TextureManager textureManager;
	private int glTextureName = -1;
	protected int width;
	protected int height;
	private int originalHeight;
	private int extraHeight = -1;
	private int pixelFormat = GLES20.GL_RGBA;
	private PixelBuffer pixelBuffer;
	private String path;
	private String name;
	private int repeatMode;
	private int currentRepeatMode;
	private int filtering = -1;
	private int memoryPolicy;
	private boolean mipMapGenerated;
	private float hackScale = 1f;
	private boolean disposed;
	private LoadTaskFactory.Builder loadTaskBuilder;

	/**
	 * A texture with no pixels, as a framebuffer texture is.
	 */
	public BaseTexture(TextureManager manager) {
		this.textureManager = manager;
		manager.registerTexture(this);
	}

	/**
	 * Decodes an Android resource; mode is the repeat mode.
	 */
	public BaseTexture(TextureManager manager, Context context, int resourceId, int mode) {
		this(manager);
		this.name = context.getResources().getResourceName(resourceId);
		this.repeatMode = mode;
		this.loadTaskBuilder = () -> () -> load(BitmapFactory.decodeResource(context.getResources(), resourceId));
		loadTaskBuilder.create().run();
	}

	/**
	 * Decodes a PNG from the app's assets when isAsset is set, else from the file system; mode is
	 * the repeat mode.
	 */
	public BaseTexture(TextureManager manager, String path, boolean isAsset, int mode) {
		this(manager);
		this.path = path;
		this.name = path;
		this.repeatMode = mode;
		this.loadTaskBuilder = () -> () -> load(isAsset ? GlTexture.decodeAsset(Platform.Companion.getContext(), path) : BitmapFactory.decodeFile(path));
		loadTaskBuilder.create().run();
	}

	private void load(Bitmap bitmap) {
		if (bitmap == null) {
			throw new IllegalStateException("Texture can't be decoded, name=" + name);
		}
		releasePixelBuffer();
		pixelBuffer = new PixelBuffer(bitmap);
		bitmap.recycle();
		width = pixelBuffer.getWidth();
		height = pixelBuffer.getHeight();
		originalHeight = height;
	}

	public final TextureManager getTextureManager() {
		return textureManager;
	}

	public final int getGlTextureName() {
		return glTextureName;
	}

	public final void setGlTextureName(int glTextureName) {
		this.glTextureName = glTextureName;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final int getOriginalHeight() {
		return originalHeight;
	}

	/**
	 * -1 uploads at the pixels' height; else the storage gets this many rows.
	 */
	public final int getExtraHeight() {
		return extraHeight;
	}

	public final void setExtraHeight(int extraHeight) {
		this.extraHeight = extraHeight;
	}

	public final int getPixelFormat() {
		return pixelFormat;
	}

	public final PixelBuffer getPixelBuffer() {
		return pixelBuffer;
	}

	public final void releasePixelBuffer() {
		if (pixelBuffer != null) {
			pixelBuffer.release();
			pixelBuffer = null;
		}
	}

	public final String getPath() {
		return path;
	}

	public final String getName() {
		return name;
	}

	public final int getRepeatMode() {
		return repeatMode;
	}

	public final void setCurrentRepeatMode(int currentRepeatMode) {
		this.currentRepeatMode = currentRepeatMode;
	}

	/**
	 * The filtering of the last bind, -1 before the first.
	 */
	public final int getFiltering() {
		return filtering;
	}

	public final void setCurrentFiltering(int filtering) {
		this.filtering = filtering;
	}

	/**
	 * 0 releases the pixels after upload unless the renderer keeps buffers, 1 keeps them, 2 always
	 * releases them.
	 */
	public final int getMemoryPolicy() {
		return memoryPolicy;
	}

	public final void setMemoryPolicy(int memoryPolicy) {
		this.memoryPolicy = memoryPolicy;
	}

	public final void setMipMapGenerated(boolean mipMapGenerated) {
		this.mipMapGenerated = mipMapGenerated;
	}

	/**
	 * Null for a texture with nothing to load again.
	 */
	public final LoadTaskFactory.Builder getLoadTaskBuilder() {
		return loadTaskBuilder;
	}

	/**
	 * The scale that sprites showing this texture take, for art made at another density.
	 */
	public final float getHackScale() {
		return hackScale;
	}

	public final void setHackScale(float hackScale) {
		this.hackScale = hackScale;
	}

	public final boolean isDisposed() {
		return disposed;
	}

	/**
	 * Releases the pixels and unregisters the texture, so its GL name is deleted in the next frame.
	 */
	public void dispose() {
		if (disposed) return;
		disposed = true;
		releasePixelBuffer();
		textureManager.unregisterTexture(this);
	}
}
