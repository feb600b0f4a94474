package rs.lib.gl.util;

import rs.lib.mp.display.DisplayObject;

public final class DobUtil {
	/**
	 * True when dob is the container or lies inside it.
	 */
	public static boolean contains(DisplayObject container, DisplayObject dob) {
		for (DisplayObject current = dob; current != null; current = current.parent) {
			if (current == container) {
				return true;
			}
		}
		return false;
	}
}
