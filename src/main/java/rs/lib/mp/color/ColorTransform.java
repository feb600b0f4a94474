package rs.lib.mp.color;

/**
 * A colour transform is 8 floats: the red, green, blue and alpha multipliers, then their offsets.
 */
public final class ColorTransform {
	public static float[] create() {
		return new float[]{1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
	}

	/**
	 * Applies own, then parent, and writes the result to out. Multipliers multiply; an offset is
	 * own's offset times the parent's multiplier plus the parent's offset.
	 */
	public static float[] concat(float[] own, float[] parent, float[] out) {
		for (int i = 0; i < 4; i++) {
			float multiplier = own[i] * parent[i];
			out[i + 4] = own[i + 4] * parent[i] + parent[i + 4];
			out[i] = multiplier;
		}
		return out;
	}
}
