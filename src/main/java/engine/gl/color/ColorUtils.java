package engine.gl.color;

public final class ColorUtils {
	/**
	 * 0xFF8000 gives "#00ff8000": alpha, red, green, blue.
	 */
	public static String toHexString(int color) {
		return String.format("#%08x", color);
	}
}
