package rs.lib.mp.display;

import rs.lib.mp.color.ColorTransform;
import rs.lib.mp.pixi.Stage;

/**
 * A node of the display tree. Position and scale place it inside its parent, and a colour
 * transform tints it together with its parents' transforms.
 */
public class DisplayObject {
	public Container parent;
	public boolean isRenderable;
	public boolean isColorTransformInvalid;
	private float x;
	private float y;
	private float scaleX = 1f;
	private float scaleY = 1f;
	private Stage stage;
	private float[] colorTransform;
	private float[] compositeColorTransform;
	private Rectangle hitRect;

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getScaleX() {
		return scaleX;
	}

	public void setScaleX(float scaleX) {
		this.scaleX = scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public void setScaleY(float scaleY) {
		this.scaleY = scaleY;
	}

	/**
	 * Null until the object, or one of its parents, is added to a stage.
	 */
	public Stage getStage() {
		return stage;
	}

	/**
	 * Joins or leaves the stage, calling doStageAdded or doStageRemoved.
	 */
	protected void setStage(Stage stage) {
		if (this.stage == stage) return;
		if (this.stage != null) {
			doStageRemoved();
		}
		this.stage = stage;
		if (stage != null) {
			stageAdded();
		}
	}

	/**
	 * Runs doStageAdded once the stage is set; a subclass that must get ready first overrides it.
	 */
	protected void stageAdded() {
		doStageAdded();
	}

	/**
	 * 8 floats, see ColorTransform; null means no tint. Setting it marks the transform invalid, so
	 * the next frame recomputes this object and its children.
	 */
	public float[] getColorTransform() {
		return colorTransform;
	}

	public void setColorTransform(float[] colorTransform) {
		this.colorTransform = colorTransform;
		isColorTransformInvalid = true;
	}

	/**
	 * The own transform combined with the parents' transforms, as the children read it.
	 */
	public float[] getCompositeColorTransform() {
		return compositeColorTransform;
	}

	public void setCompositeColorTransform(float[] compositeColorTransform) {
		this.compositeColorTransform = compositeColorTransform;
	}

	public void updateColorTransform() {
		float[] parentTransform = parent == null ? null : parent.getCompositeColorTransform();
		if (parentTransform == null || colorTransform == null) {
			compositeColorTransform = parentTransform == null ? colorTransform : parentTransform;
		} else {
			compositeColorTransform = ColorTransform.concat(colorTransform, parentTransform, ColorTransform.create());
		}
		isColorTransformInvalid = false;
	}

	public Rectangle getHitRect() {
		return hitRect;
	}

	public void setHitRect(Rectangle hitRect) {
		this.hitRect = hitRect;
	}

	public boolean wantHitTest() {
		return false;
	}

	/**
	 * x and y are local. A point on the edge of the hit rectangle misses.
	 */
	public boolean hitTest(float x, float y) {
		Rectangle rect = hitRect;
		if (rect == null) {
			return false;
		}
		return x > rect.getX() && x < rect.getX() + rect.getWidth() && y > rect.getY() && y < rect.getY() + rect.getHeight();
	}

	protected void doAdded() {
	}

	protected void doStageAdded() {
	}

	protected void doStageRemoved() {
	}
}
