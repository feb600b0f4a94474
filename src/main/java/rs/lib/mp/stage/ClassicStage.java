package rs.lib.mp.stage;

public final class ClassicStage {
	/**
	 * True when the landscape looks to the right, so time runs the other way under a swipe.
	 */
	public static boolean LOOK_LEFT_HIDDEN;
}
