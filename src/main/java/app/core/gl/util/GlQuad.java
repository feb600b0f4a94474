/*
 * Uploads four interleaved vertices on each draw and points attributes 0 and 1 at them, so a
 * program must bind its position and uv inputs to those slots, as GlShader does.
 */
package app.core.gl.util;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import rs.lib.mp.geom.Rect;

/**
 * Draws a rectangle with the current program, as a triangle strip of x, y, u, v vertices.
 */
public final class GlQuad {
	public static final int POSITION = 0;
	public static final int UV = 1;
	/**
	 * Four vertices of four floats, 64 bytes in all, rewritten by every draw.
	 */
	private final FloatBuffer vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

	public final void draw(Rect position, Rect uv) {
		vertices.clear();
		vertices.put(new float[]{
				position.getLeft(), position.getTop(), uv.getLeft(), uv.getTop(),
				position.getRight(), position.getTop(), uv.getRight(), uv.getTop(),
				position.getLeft(), position.getBottom(), uv.getLeft(), uv.getBottom(),
				position.getRight(), position.getBottom(), uv.getRight(), uv.getBottom()});
		vertices.position(0);
		GLES20.glVertexAttribPointer(POSITION, 2, GLES20.GL_FLOAT, false, 16, vertices);
		GLES20.glEnableVertexAttribArray(POSITION);
		// Offset two floats into the same buffer, so uv reads bytes 8 to 15 of each 16-byte
		// vertex.
		vertices.position(2);
		GLES20.glVertexAttribPointer(UV, 2, GLES20.GL_FLOAT, false, 16, vertices);
		GLES20.glEnableVertexAttribArray(UV);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
}
