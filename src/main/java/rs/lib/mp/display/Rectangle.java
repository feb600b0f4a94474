/*
 * A rectangle given by corner x, y and a size; only width and height have setters, and
 * DisplayObject.hitTest reads all four, counting edge points as outside.
 */
package rs.lib.mp.display;

public class Rectangle {
	private float x;
	private float y;
	private float width;
	private float height;

	public Rectangle() {
	}

	public Rectangle(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float value) {
		width = value;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float value) {
		height = value;
	}
}
