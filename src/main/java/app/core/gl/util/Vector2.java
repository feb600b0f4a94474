package app.core.gl.util;

/**
 * rotate and scale return new vectors; add and normalize change this one.
 */
public final class Vector2 {
	private final float[] values;

	public Vector2() {
		this(0f, 0f);
	}

	public Vector2(float x, float y) {
		values = new float[]{x, y};
	}

	public final float[] getValues() {
		return values;
	}

	public final float getX() {
		return values[0];
	}

	public final float getY() {
		return values[1];
	}

	/**
	 * Rotated by degrees, counter-clockwise with y up.
	 */
	public final Vector2 rotate(float degrees) {
		double angle = Math.toRadians(degrees);
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		return new Vector2(values[0] * cos - values[1] * sin, values[0] * sin + values[1] * cos);
	}

	public final Vector2 scale(float k) {
		return new Vector2(values[0] * k, values[1] * k);
	}

	public final Vector2 add(Vector2 other) {
		values[0] += other.values[0];
		values[1] += other.values[1];
		return this;
	}

	/**
	 * Length 1; a zero vector stays zero.
	 */
	public final Vector2 normalize() {
		float length = (float) Math.hypot(values[0], values[1]);
		if (length != 0f) {
			values[0] /= length;
			values[1] /= length;
		}
		return this;
	}
}
