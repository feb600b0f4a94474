package app.core.gl.util;

import android.opengl.Matrix;

public final class Rotation {
	private final float[] matrix = {1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
	private final float[] rotation4 = new float[16];

	/**
	 * Angles in degrees about the z, x and y axes.
	 */
	public final void setAngles(float z, float x, float y) {
		Matrix.setRotateEulerM(rotation4, 0, x, y, z);
		for (int column = 0; column < 3; column++) {
			System.arraycopy(rotation4, column * 4, matrix, column * 3, 3);
		}
	}

	/**
	 * The 3x3 rotation, column by column.
	 */
	public final float[] getMatrix() {
		return matrix;
	}
}
