/*
 * Copies a bitmap's pixels into a direct buffer of four bytes per pixel, and lists it with
 * BitmapManager from construction until release, which only unlists it.
 */
package app.core.bitmap;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A bitmap's pixels as RGBA bytes, counted by BitmapManager until released.
 */
public final class PixelBuffer {
	private final ByteBuffer data;
	private final int width;
	private final int height;

	public PixelBuffer(Bitmap bitmap) {
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		data = ByteBuffer.allocateDirect(width * height * 4);
		bitmap.copyPixelsToBuffer(data);
		// The copy leaves the position at the end; rewinding lets getData readers start at the
		// first pixel.
		data.rewind();
		BitmapManager.getInstance().add(this);
	}

	public final Buffer getData() {
		return data;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final void release() {
		BitmapManager.getInstance().remove(this);
	}
}
