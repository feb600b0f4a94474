package rs.lib.mp.display;

import java.util.ArrayList;

import rs.lib.mp.pixi.Stage;

/**
 * Holds children in drawing order; they join and leave the stage with it.
 */
public class Container extends DisplayObject {
	private final ArrayList<DisplayObject> children = new ArrayList<>();

	public final ArrayList<DisplayObject> getChildren() {
		return children;
	}

	public void addChild(DisplayObject child) {
		child.parent = this;
		// The next frame combines the child's transform with its new parents'.
		child.isColorTransformInvalid = true;
		child.doAdded();
		children.add(child);
		child.setStage(getStage());
	}

	public void removeChild(DisplayObject child) {
		children.remove(child);
		child.parent = null;
		child.setStage(null);
	}

	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);
		for (DisplayObject child : children) {
			child.setStage(stage);
		}
	}
}
