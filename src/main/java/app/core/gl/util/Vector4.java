package app.core.gl.util;

/**
 * scale and offset return new vectors; add changes this one.
 */
public final class Vector4 {
	private final float[] values;

	public Vector4() {
		this(0f, 0f, 0f, 0f);
	}

	public Vector4(float x, float y, float z, float w) {
		values = new float[]{x, y, z, w};
	}

	public final float[] getValues() {
		return values;
	}

	public final float get(int index) {
		return values[index];
	}

	/**
	 * xy added to x and y, zw to z and w.
	 */
	public final void add(Vector2 xy, Vector2 zw) {
		values[0] += xy.getX();
		values[1] += xy.getY();
		values[2] += zw.getX();
		values[3] += zw.getY();
	}

	public final Vector4 scale(float k) {
		return new Vector4(values[0] * k, values[1] * k, values[2] * k, values[3] * k);
	}

	/**
	 * Each component less origin, as seen from an origin moved there: (2, 0.5, 0, 1) with origin 1
	 * gives (1, -0.5, -1, 0).
	 */
	public final Vector4 offset(float origin) {
		return new Vector4(values[0] - origin, values[1] - origin, values[2] - origin, values[3] - origin);
	}
}
