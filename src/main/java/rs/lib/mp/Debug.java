package rs.lib.mp;

/**
 * Debug switches. enabled adds debug logging and checks, IMP throws where release builds skip,
 * quickScaleEnabled keeps the double-tap-and-drag zoom of ScaleGestureDetector.
 */
public final class Debug {
	public static boolean enabled;
	public static boolean IMP;
	public static boolean quickScaleEnabled;
}
