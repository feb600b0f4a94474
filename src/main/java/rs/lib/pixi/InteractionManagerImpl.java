package rs.lib.pixi;

import java.util.ArrayList;

import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.pixi.Stage;

public final class InteractionManagerImpl {
	private final Stage stage;

	public InteractionManagerImpl(Stage stage) {
		this.stage = stage;
	}

	/**
	 * x and y are stage coordinates. Returns the top-most object that wants hit tests and is hit, or
	 * null.
	 */
	public DisplayObject hitTest(float x, float y) {
		return hitTest(stage, x, y);
	}

	private DisplayObject hitTest(DisplayObject dob, float x, float y) {
		float localX = (x - dob.getX()) / dob.getScaleX();
		float localY = (y - dob.getY()) / dob.getScaleY();
		if (dob instanceof Container) {
			ArrayList<DisplayObject> children = ((Container) dob).getChildren();
			// The last child is drawn on top, so it is tested first.
			for (int i = children.size() - 1; i >= 0; i--) {
				DisplayObject hit = hitTest(children.get(i), localX, localY);
				if (hit != null) {
					return hit;
				}
			}
		}
		if (dob.wantHitTest() && dob.hitTest(localX, localY)) {
			return dob;
		}
		return null;
	}
}
