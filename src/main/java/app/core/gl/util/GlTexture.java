package app.core.gl.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A texture uploaded from an asset PNG as it is made, on the GL thread.
 */
public final class GlTexture {
	private final int name;

	/**
	 * repeat wraps the texture instead of clamping it at its edges, mipmap builds mipmaps for
	 * minifying, nearest samples the nearest texel instead of blending.
	 */
	public GlTexture(Context context, String assetPath, boolean repeat, boolean mipmap, boolean nearest) {
		Bitmap bitmap = decodeAsset(context, assetPath);
		int[] names = {0};
		GLES20.glGenTextures(1, names, 0);
		name = names[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, name);
		int wrap = repeat ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
		int filter = nearest ? GLES20.GL_NEAREST : GLES20.GL_LINEAR;
		int minFilter = nearest ? GLES20.GL_NEAREST_MIPMAP_NEAREST : GLES20.GL_LINEAR_MIPMAP_LINEAR;
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, mipmap ? minFilter : filter);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		if (mipmap) {
			GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		}
		bitmap.recycle();
	}

	public static Bitmap decodeAsset(Context context, String assetPath) {
		try (InputStream input = context.getAssets().open(assetPath)) {
			return BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			throw new IllegalStateException("Asset can't be read, path=" + assetPath, e);
		}
	}

	public final void bind(int unit) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, name);
	}

	public final void release() {
		GLES20.glDeleteTextures(1, new int[]{name}, 0);
	}
}
